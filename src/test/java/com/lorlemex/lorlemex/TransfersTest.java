/*
 * Checks the Transfers tab over FTP, with an Apache FtpServer on port 21 as the remote side. Tests
 * drive downloads and uploads through RemoteBase, then read the queue through main.progress.lista
 * and the rendered rows. They cover the existing-file choices and running two transfers at once
 * with a badge. They also cover cancel, retry, cancel all, clear and the free-space check.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;

/** The Transfers tab, over FTP. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest extends RemoteBase {

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		// The method reference turns the server's stop into the AutoCloseable that RemoteBase
		// closes after each test.
		return Servers.ftp(21, home, bytesPerSecond)::stop;
	}

	String text(int row, int id) {
		ListView list = main.progress.getListView();
		// The row is rendered through the adapter, so the test reads the same text the list shows.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void downloadsAndUploadsByteForByte() throws Exception {
		downloadsAndUploads();
		main.findViewById(R.id.tab_2).performClick();
		assertEquals("a.bin", text(0, R.id.textfilename));
		assertEquals("100%", text(0, R.id.textporcent));
		// 3000 bytes give 3000/1024 = 2.93, shown as 2.9 KB on both sides of the slash.
		assertEquals("2.9 KB/2.9 KB", text(0, R.id.texttam));
		assertEquals(main.getString(R.string.PRGEND), text(0, R.id.textstatus));

		Servers.write(local("up.bin"), Servers.random(700));
		transfer(main.filelistview, 1);
		// up.bin already exists on the server, so the upload asks first; after the option at index
		// 1 the new 700-byte content replaces it, queued as row 2.
		Apps.choose(1);
		state(2, 2);
		assertArrayEquals(Servers.read(local("up.bin")), Servers.read(new File(home, "up.bin")));
	}

	@Test
	public void existingFilesAskToSkipOverwriteResumeOrOverwriteAll() throws Exception {
		start(0);
		byte[] remoteA = Servers.read(new File(home, "a.bin"));
		Servers.write(new File(home, "b.bin"), Servers.random(2000));
		Servers.write(local("a.bin"), "old".getBytes());
		open("test", "u", "p");
		shown("docs,empty,a.bin,b.bin");

		transfer(remote, 2);
		// Index 0 skips: nothing is queued, and the local file keeps its old text.
		Apps.choose(0);
		assertEquals(0, main.progress.lista.size());
		assertEquals("old", Apps.read(local("a.bin")));

		transfer(remote, 2);
		Apps.choose(1);
		state(0, 2);
		assertArrayEquals(remoteA, Servers.read(local("a.bin")));

		Servers.write(local("a.bin"), Arrays.copyOf(remoteA, 1000));
		// Clearing the queue lets the next transfer start again at row 0.
		main.progress.trash();
		transfer(remote, 2);
		Apps.choose(2);
		state(0, 2);
		assertArrayEquals(remoteA, Servers.read(local("a.bin")));

		Servers.write(local("a.bin"), "old".getBytes());
		Servers.write(local("b.bin"), "old".getBytes());
		main.progress.trash();
		shown("docs,empty,a.bin,b.bin");
		remote.listmanager.get(2).isSelected = true;
		remote.listmanager.get(3).isSelected = true;
		remote.downloadSelected();
		// Index 3 answers for both files at once, and rows 1 and 0 are then awaited in turn.
		Apps.choose(3);
		state(1, 2);
		state(0, 2);
		assertArrayEquals(Servers.read(new File(home, "b.bin")), Servers.read(local("b.bin")));
	}

	@Test
	public void queueRunsTwoAtOnceWithBadgeCancelRetryCancelAllAndClear() throws Exception {
		// At 60000 bytes per second each file of about 240 KB takes around four seconds, so the
		// queue is caught while still running.
		start(60000);
		for (String name : new String[] { "x1", "x2", "x3" })
			Servers.write(new File(home, name), Servers.random(240000 + name.charAt(1)));
		Servers.write(new File(home, "y1"), Servers.random(1000));
		open("test", "u", "p");
		shown("docs,empty,a.bin,x1,x2,x3,y1");
		for (int i = 3; i < 6; i++)
			remote.listmanager.get(i).isSelected = true;
		remote.downloadSelected();
		main.findViewById(R.id.tab_2).performClick();
		// Rows 0 and 1 run while row 2 still waits in state 0, which shows two transfers at a
		// time.
		state(0, 1);
		state(1, 1);
		assertEquals(0, main.progress.lista.get(2).estado);
		// a batch that starts with a queued file still queues the rest
		remote.listmanager.get(5).isSelected = true;
		remote.listmanager.get(6).isSelected = true;
		remote.downloadSelected();
		// x3 is already queued, yet y1 still lands as row 3.
		assertEquals("y1", main.progress.lista.get(3).filename);
		Apps.waitFor(() -> main.progress.badge != null && "2".equals(main.progress.badge.getText().toString()));
		assertTrue(main.progress.badge.isShown());

		ListView list = main.progress.getListView();
		shadowOf(list).performItemClick(0);
		Apps.choose(0);
		// Cancelling row 0 frees a slot, so the waiting row 2 starts running.
		state(0, 3);
		state(2, 1);
		assertEquals(main.getString(R.string.TRANSCAN), text(0, R.id.textstatus));

		shadowOf(list).performItemClick(0);
		Apps.choose(0);
		state(0, 2);
		assertArrayEquals(Servers.read(new File(home, "x1")), Servers.read(local("x1")));

		main.onOptionsItemSelected(new RoboMenuItem(4));
		// After menu item 4 every row reaches state 2 or above; menu item 5 then empties the list
		// and hides the badge.
		Apps.waitFor(() -> main.progress.lista.stream().allMatch(p -> p.estado >= 2));
		main.onOptionsItemSelected(new RoboMenuItem(5));
		Apps.waitFor(() -> main.progress.getListView().getCount() == 0);
		assertEquals(View.GONE, main.progress.badge.getVisibility());
	}

	@Test
	public void refusesADownloadLargerThanTheFreeSpace() throws Exception {
		// Registers only one free block out of 100 for external storage, so the 10000-byte
		// download does not fit; it is refused before any local file is made.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		start(0);
		Servers.write(new File(home, "big.bin"), Servers.random(10000));
		open("test", "u", "p");
		shown("docs,empty,a.bin,big.bin");
		transfer(remote, 3);
		state(0, 3);
		error(main.getString(R.string.NOFREESPACE));
		assertTrue(!local("big.bin").exists());
	}
}
