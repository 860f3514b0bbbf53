package com.lorlemex.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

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
		main.onOptionsItemSelected(new RoboMenuItem(3));
		Apps.waitFor(() -> main.settings.isVisible());
		((EditText) main.findViewById(R.id.textdomain)).setText("test");
		((EditText) main.findViewById(R.id.textuser)).setText("u");
		((EditText) main.findViewById(R.id.textpass)).setText("p");
		main.findViewById(R.id.tab_1).performClick();
		shown("docs,empty,a.bin");
		assertEquals("test", PreferenceManager.getDefaultSharedPreferences(main).getString("domain", ""));
	}

	@Test
	public void wrongPasswordAndUnreachableHostShowTheirErrors() throws Exception {
		start(0);
		open("test", "u", "wrong");
		error("User or password error");
		Servers.login("nohost", "u", "p", false, false);
		remote.refresh();
		error("Could not connect");
	}

	@Test
	public void browsesAndChangesRemoteFiles() throws Exception {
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
