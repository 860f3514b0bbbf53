/*
 * Runs the shared remote-list tests of RemoteBase against an FTP server on port 21, plus checks of
 * the settings login, a wrong password and an unreachable host.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FtpTest extends RemoteBase {

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		return Servers.ftp(21, home, bytesPerSecond)::stop;
	}

	@Test
	public void settingsLoginIsSavedWhenLeftAndTheListReconnects() throws Exception {
		start(0);
		open("", "", "");
		// Item 3 is MENU_REFRESH on the remote tab.
		main.onOptionsItemSelected(new RoboMenuItem(3));
		logIn();
		assertEquals("test", PreferenceManager.getDefaultSharedPreferences(main).getString("domain", ""));
	}

	@Test
	public void wrongPasswordAndUnreachableHostShowTheirErrors() throws Exception {
		start(0);
		open("test", "u", "wrong");
		error("User or password error");
		// Saves a login for the host "nohost", then refreshes so the list must report a failed
		// connection.
		Servers.login("nohost", "u", "p", false, false);
		remote.refresh();
		error("Could not connect");
	}

	@Test
	public void browsesAndChangesRemoteFiles() throws Exception {
		browsesAndChanges();
	}
}
