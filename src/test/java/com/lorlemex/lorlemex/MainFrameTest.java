/*
 * Starts the main activity under Robolectric and checks the first screen and the Settings tab's
 * secure switch. The first test puts one file in the local folder, waits for the local listing to
 * load, then switches to Settings. The second test toggles the switch twice and reads back both
 * the saved preferences and the class of the remote list's controller.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFrameTest {

	@Test
	public void startsWithTabsAndTheLocalFolder() throws Exception {
		// The folder has to exist before the file can be created in it; with only hello.txt
		// inside, the local list settles at exactly one row.
		Apps.lorlemex().mkdirs();
		new FileOutputStream(new File(Apps.lorlemex(), "hello.txt")).close();
		final LorlemexMainFrameActivity main = Apps.start();
		assertTrue(main.findViewById(R.id.tab_1).isShown());
		assertTrue(main.findViewById(R.id.tab_6).isShown());
		// The local listing fills in later, so the test polls until the count reaches 1 instead of
		// reading the adapter straight away.
		Apps.waitFor(() -> Apps.list(main.filelistview).getCount() == 1);
		assertTrue(main.filelistview.isVisible());
		assertFalse(main.ftplistview.isVisible());
		ListView list = Apps.list(main.filelistview);
		TextView title = (TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.filelist_item_entry_title);
		assertEquals("hello.txt", title.getText().toString());

		main.findViewById(R.id.tab_5).performClick();
		assertTrue(main.settings.isVisible());
		assertFalse(main.filelistview.isVisible());
	}

	@Test
	public void secureSwitchChoosesSftpOrWebDav() {
		LorlemexMainFrameActivity main = Apps.start();
		assertTrue(main.ftplistview.listcontroller instanceof SFTPController);
		main.findViewById(R.id.tab_5).performClick();
		// One tap saves essecure false and eswebdav true, swaps in a WebDAV controller and sets
		// reconecta; the second tap below turns secure back on and SFTP back in.
		main.findViewById(R.id.secureswitch).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertFalse(prefs.getBoolean("essecure", true));
		assertTrue(prefs.getBoolean("eswebdav", false));
		assertTrue(main.ftplistview.listcontroller instanceof WebDAVController);
		assertTrue(main.ftplistview.reconecta);
		main.findViewById(R.id.secureswitch).performClick();
		assertTrue(main.secure && !main.eswebdav);
		assertTrue(main.ftplistview.listcontroller instanceof SFTPController);
	}
}
