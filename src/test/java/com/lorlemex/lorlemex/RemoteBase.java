package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** A remote account on a server of this machine, reached through the app's screens. */
abstract class RemoteBase {

	File home;
	AutoCloseable server;
	LorlemexMainFrameActivity main;
	FileListActivity remote;
	boolean secure, webdav;

	/** Starts the server on home for user u, password p, at bytesPerSecond (0: any). */
	abstract AutoCloseable serve(File home, int bytesPerSecond) throws Exception;

	void start(int bytesPerSecond) throws Exception {
		home = Files.createTempDirectory("remote").toFile();
		Servers.write(new File(home, "docs/d.txt"), "d".getBytes());
		new File(home, "empty").mkdir();
		Servers.write(new File(home, "a.bin"), Servers.random(3000));
		server = serve(home, bytesPerSecond);
	}

	@After
	public void stop() throws Exception {
		if (server != null)
			server.close();
	}

	void open(String domain, String user, String pass) {
		Servers.login(domain, user, pass, secure, webdav);
		main = Apps.start();
		remote = main.ftplistview;
		main.findViewById(R.id.tab_1).performClick();
	}

	/** Types the login into the Settings tab that the app shows, then opens the remote list. */
	void logIn() {
		Apps.waitFor(() -> main.settings.isVisible());
		((EditText) main.findViewById(R.id.textdomain)).setText("test");
		((EditText) main.findViewById(R.id.textuser)).setText("u");
		((EditText) main.findViewById(R.id.textpass)).setText("p");
		main.findViewById(R.id.tab_1).performClick();
		shown("docs,empty,a.bin");
	}

	void shown(String names) {
		shown(remote, names);
	}

	static void shown(FileListActivity lista, String names) {
		Apps.waitFor(() -> !lista.cargando && lista.listmanager != null && names.equals(Apps.names(lista))
				&& Apps.list(lista).getCount() == lista.listmanager.size());
	}

	void tap(FileListActivity lista, int position) {
		ListView list = Apps.list(lista);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	void type(String text) {
		AlertDialog dialog = Apps.dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	void error(String message) {
		Apps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	void delete(int position) {
		remote.listmanager.get(position).isSelected = true;
		main.onOptionsItemSelected(new RoboMenuItem(1));
		Apps.choose(0);
		Apps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Download (remote) or Upload (local) from the tapped file's menu. */
	void transfer(FileListActivity lista, int position) {
		tap(lista, position);
		Apps.choose(3);
	}

	File local(String name) {
		return new File(Apps.lorlemex(), name);
	}

	/** Download a.bin into the local folder, then upload up.bin from it, byte for byte. */
	void downloadsAndUploads() throws Exception {
		start(0);
		byte[] up = Servers.random(5000);
		Servers.write(local("up.bin"), up);
		open("test", "u", "p");
		shown("docs,empty,a.bin");
		transfer(remote, 2);
		state(0, 2);
		assertArrayEquals(Servers.read(new File(home, "a.bin")), Servers.read(local("a.bin")));
		shown(main.filelistview, "a.bin,up.bin");
		transfer(main.filelistview, 1);
		state(1, 2);
		assertArrayEquals(up, Servers.read(new File(home, "up.bin")));
	}

	/** Waits until the queue's row has the state and the lists have reloaded after it. */
	void state(int row, int estado) throws InterruptedException {
		Apps.waitFor(() -> main.progress.lista.size() > row && main.progress.lista.get(row).estado == estado);
		Thread.sleep(300);
		Apps.waitFor(() -> !remote.cargando && !main.filelistview.cargando);
	}

	/** Browse, new folder, rename, move and delete, each shown in the list and on the server. */
	void browsesAndChanges() throws Exception {
		start(0);
		open("test", "u", "p");
		shown("docs,empty,a.bin");
		assertEquals(3000, remote.listmanager.get(2).size);
		tap(remote, 0);
		shown("d.txt");
		remote.getView().findViewById(R.id.upfolder).performClick();
		shown("docs,empty,a.bin");

		main.onOptionsItemSelected(new RoboMenuItem(1));
		Apps.choose(2);
		type("made");
		shown("docs,empty,made,a.bin");
		assertTrue(new File(home, "made").isDirectory());

		tap(remote, 3);
		Apps.choose(1);
		type("b.bin");
		shown("docs,empty,made,b.bin");

		tap(remote, 3);
		Apps.choose(2);
		tap(remote, 2);
		shown("");
		main.onOptionsItemSelected(new RoboMenuItem(1));
		Apps.choose(3);
		shown("b.bin");
		assertTrue(new File(home, "made/b.bin").exists());
		remote.getView().findViewById(R.id.upfolder).performClick();
		shown("docs,empty,made");

		tap(remote, 2);
		shown("b.bin");
		delete(0);
		shown("");
		remote.getView().findViewById(R.id.upfolder).performClick();
		shown("docs,empty,made");
		delete(1);
		shown("docs,made");
		assertFalse(new File(home, "empty").exists());
	}
}
