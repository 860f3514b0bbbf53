package com.lorlemex.lorlemex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** The remote servers the tests run on this machine, and the login the app keeps. */
class Servers {

	/** Saves the Settings login; "test" is the domain that the hosts file points here. */
	static void login(String domain, String user, String pass, boolean secure, boolean webdav) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the login is stored before the next activity reads it;
		// islogin is true only when a domain is given, so "" gives false.
		prefs.edit().putString("domain", domain).putString("user", user).putString("pass", pass)
				.putBoolean("essecure", secure).putBoolean("eswebdav", webdav)
				.putBoolean("islogin", domain.length() > 0).commit();
	}

	/** Apache FtpServer on 127.0.0.1:port for user u, password p, at bytesPerSecond (0: any). */
	static FtpServer ftp(int port, File home, int bytesPerSecond) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		listener.setServerAddress("127.0.0.1");
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		// The same limit covers downloads and uploads; 0 leaves them unlimited.
		authorities.add(new TransferRatePermission(bytesPerSecond, bytesPerSecond));
		user.setAuthorities(authorities);
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/** rclone's WebDAV server on 127.0.0.1:8000 with the options; GET honours Range. */
	static AutoCloseable rclone(File home, String... options) throws Exception {
		List<String> command = new ArrayList<String>(List.of("rclone", "serve", "webdav", home.getAbsolutePath(),
				"--addr", "127.0.0.1:8000"));
		command.addAll(List.of(options));
		Process process = new ProcessBuilder(command).inheritIO().start();
		// Polls the port every 100 ms for up to 20 seconds; the first successful connect ends the
		// loop, and after the deadline the last connect failure is rethrown.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", 8000)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
		// Closing kills the process and waits for it to exit, so it is gone before close returns.
		return () -> {
			process.destroy();
			process.waitFor();
		};
	}

	static byte[] random(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable: every call with 3000 returns the
		// same bytes, and different sizes give different data.
		new Random(size).nextBytes(data);
		return data;
	}

	static File write(File file, byte[] data) throws Exception {
		// Creates any missing parent folders, so a path like docs/d.txt is written in one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}
}
