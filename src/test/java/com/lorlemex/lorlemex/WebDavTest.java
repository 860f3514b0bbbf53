/*
 * Runs RemoteBase's shared browsing and transfer scenarios with webdav set, against an rclone
 * server that wants user u and password p. It adds cases for a wrong password, for starting with
 * an empty login and then logging in, and for cancelling a download slowed by a bandwidth limit.
 */
package com.lorlemex.lorlemex;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebDAV against rclone on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest extends RemoteBase {

	{
		// An instance initializer sets this before any test method runs.
		webdav = true;
	}

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		// The limit is given to rclone in whole kilobytes: 400000 bytes/s gives 400000 / 1024 =
		// 390, so "390k". Zero or less gives "off".
		return Servers.rclone(home, "--user", "u", "--pass", "p", "--bwlimit",
				bytesPerSecond > 0 ? bytesPerSecond / 1024 + "k" : "off");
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
	public void cancelsARunningDownload() throws Exception {
		// At 390k the 1,200,000-byte file takes about three seconds, which leaves time to cancel
		// it while it runs.
		start(400000);
		Servers.write(new File(home, "big.bin"), Servers.random(1200000));
		open("test", "u", "p");
		shown("docs,empty,a.bin,big.bin");
		transfer(remote, 3);
		// Waits until the first progress row has moved, so the cancel hits a running transfer.
		Apps.waitFor(() -> main.progress.lista.get(0).porcent > 0);
		main.findViewById(R.id.tab_2).performClick();
		shadowOf(main.progress.getListView()).performItemClick(0);
		Apps.choose(0);
		// WebPortalTest reaches state 3 after the same cancel steps.
		state(0, 3);
	}

	@Test
	public void downloadsAndUploadsByteForByte() throws Exception {
		downloadsAndUploads();
	}
}
