package com.lorlemex.lorlemex;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebDAV against rclone on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest extends RemoteBase {

	{
		webdav = true;
	}

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		return Servers.rclone(home, "--user", "u", "--pass", "p");
	}

	@Test
	public void browsesAndChangesRemoteFiles() throws Exception {
		browsesAndChanges();
	}

	@Test
	public void wrongPasswordShowsItsError() throws Exception {
		start(0);
		open("test", "u", "wrong");
		error("Error");
	}

	@Test
	public void startsWithNoLoginOnSettingsThenListsTheAccount() throws Exception {
		start(0);
		Servers.login("", "", "", false, true);
		main = Apps.start();
		remote = main.ftplistview;
		logIn();
	}

	@Test
	public void downloadsAndUploadsByteForByte() throws Exception {
		downloadsAndUploads();
	}
}
