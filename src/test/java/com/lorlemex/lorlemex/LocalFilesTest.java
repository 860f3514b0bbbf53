/*
 * Exercises the local file list on real files under Apps.lorlemex(). Each test starts the app with
 * sub, a.jpg and b.txt in place and waits until the list shows them. Helpers tap rows, open the
 * actions menu and type into text dialogs. The tests cover row contents, sorting, selection,
 * making, renaming, deleting and moving files, opening a file in a viewer and extracting ZIP and
 * RAR archives into new folders.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

	LorlemexMainFrameActivity main;
	FileListActivity local;
	File root;

	@Before
	public void start() throws Exception {
		root = Apps.lorlemex();
		Apps.write(new File(root, "b.txt"), "bbbbbbb");
		// A fixed old modification time, so b.txt and a.jpg differ in date.
		new File(root, "b.txt").setLastModified(1000000000000L);
		Apps.write(new File(root, "a.jpg"), "aaaaa");
		Apps.write(new File(root, "sub/c.txt"), "c");
		main = Apps.start();
		local = main.filelistview;
		// Folders come first, then files by name.
		shown("sub,a.jpg,b.txt");
	}

	private void shown(String names) {
		// Waits until loading is over, the names match and the ListView has one row per entry, so
		// the adapter has caught up with listmanager.
		Apps.waitFor(() -> !local.cargando && local.listmanager != null && names.equals(Apps.names(local))
				&& Apps.list(local).getCount() == local.listmanager.size());
	}

	private View row(int position) {
		ListView list = Apps.list(local);
		return list.getAdapter().getView(position, null, list);
	}

	private void tap(int position) {
		ListView list = Apps.list(local);
		// performItemClick goes through the list's item click listener, as a real tap does.
		list.performItemClick(row(position), position, position);
	}

	private void menu() {
		main.onOptionsItemSelected(new RoboMenuItem(1));
	}

	private void type(String text) {
		AlertDialog dialog = Apps.dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void browsesOpensFoldersAndGoesUp() {
		View file = row(2);
		assertEquals("b.txt", ((TextView) file.findViewById(R.id.filelist_item_entry_title)).getText().toString());
		assertEquals("7 bytes", ((TextView) file.findViewById(R.id.filelist_item_entry_tam)).getText().toString());
		assertFalse(((TextView) file.findViewById(R.id.filelist_item_entry_fecha)).getText().toString().isEmpty());
		// Folders hide their size column.
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.filelist_item_entry_tam).getVisibility());
		assertEquals(R.drawable.file_txt, local.listmanager.get(2).getImageId());

		tap(0);
		shown("c.txt");
		assertEquals(new File(root, "sub").getPath(), ((TextView) local.getView().findViewById(R.id.pathtext)).getText().toString());
		local.getView().findViewById(R.id.upfolder).performClick();
		shown("sub,a.jpg,b.txt");
	}

	@Test
	public void sortsByEachChoiceAndFlipsOnTheSameOne() {
		// Choice 1 sorts by size, and picking the same choice again reverses the order, as the
		// second call shows.
		sort(1, "sub,a.jpg,b.txt");
		sort(1, "b.txt,a.jpg,sub");
		sort(3, "b.txt,a.jpg,sub");
		sort(3, "sub,a.jpg,b.txt");
		sort(2, "sub,b.txt,a.jpg");
		sort(0, "sub,a.jpg,b.txt");

		// sizes that differ by more than 2 GB keep their order
		FileDetails huge = new FileDetails();
		huge.fileName = "huge";
		// 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647); sorted by size it must still
		// come last.
		huge.size = 3000000000L;
		local.listmanager.add(huge);
		sort(1, "sub,a.jpg,b.txt,huge");
	}

	private void sort(int choice, String names) {
		main.onOptionsItemSelected(new RoboMenuItem(2));
		Apps.choose(choice);
		assertEquals(names, Apps.names(local));
	}

	@Test
	public void selectsByCheckboxSelectAllAndTap() {
		((ViewGroup) row(1)).getChildAt(2).performClick();
		assertTrue(local.listmanager.get(1).isSelected);

		// Tapping a file selects only that file, dropping a.jpg, and opens its actions dialog,
		// whose fifth row is FILEOPEN.
		tap(2);
		assertEquals(1, local.listmanager.getSelected().size());
		assertEquals("b.txt", local.listmanager.getSelected().get(0).fileName);
		assertEquals(main.getString(R.string.FILEOPEN), shadowOf(Apps.dialog()).getItems()[4].toString());

		local.listmanager.clearSelected();
		menu();
		// With nothing selected, row 0 selects the two files and leaves the folder sub clear.
		Apps.choose(0);
		assertEquals(2, local.listmanager.getSelected().size());
		assertFalse(local.listmanager.get(0).isSelected);
	}

	@Test
	public void makesRenamesAndDeletesFiles() {
		menu();
		Apps.choose(2);
		// An empty name makes no folder; "new" then appears first among the folders.
		type("");
		menu();
		Apps.choose(2);
		type("new");
		shown("new,sub,a.jpg,b.txt");

		tap(3);
		Apps.choose(1);
		type("");
		tap(3);
		Apps.choose(1);
		type("z.txt");
		shown("new,sub,a.jpg,z.txt");
		// The rename keeps the content: z.txt holds b.txt's seven bytes.
		assertEquals("bbbbbbb", read("z.txt"));

		// Selects sub and z.txt directly in listmanager; deleting sub also removes the c.txt
		// inside it.
		local.listmanager.get(1).isSelected = true;
		local.listmanager.get(3).isSelected = true;
		menu();
		Apps.choose(0);
		Apps.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown("new,a.jpg");
		assertFalse(new File(root, "sub").exists());
	}

	@Test
	public void movesThenPastesInAnotherFolder() {
		// Row 2 is b.txt; actions row 2 marks it for moving, and actions row 3 inside sub puts it
		// there.
		tap(2);
		Apps.choose(2);
		tap(0);
		shown("c.txt");
		menu();
		Apps.choose(3);
		shown("b.txt,c.txt");
		assertFalse(new File(root, "b.txt").exists());
	}

	@Test
	public void extractsZipAndRarIntoNewFolders() throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "photos.zip")))) {
			zip.putNextEntry(new ZipEntry("in/x.txt"));
			zip.write("xx".getBytes());
			// A name with ../ that must not be written outside the extraction folder.
			zip.putNextEntry(new ZipEntry("../evil.txt"));
			zip.write("e".getBytes());
		}
		// An existing photos folder makes the ZIP go into photos1.
		new File(root, "photos").mkdir();
		// "d/" is a folder entry with empty content, and "../evil2.txt" is another name leading
		// out of the folder.
		Apps.rar(new File(root, "music.rar"), false, "d/", "", "d/z.txt", "zz", "y.txt", "yyy", "../evil2.txt", "e");
		Apps.rar(new File(root, "secret.rar"), true, "s.txt", "s");
		local.refresh();
		shown("photos,sub,a.jpg,b.txt,music.rar,photos.zip,secret.rar");

		// Row 5 is photos.zip, and dialog row 4, FILEOPEN, extracts it.
		tap(5);
		Apps.choose(4);
		shown("photos,photos1,sub,a.jpg,b.txt,music.rar,photos.zip,secret.rar");
		assertEquals("xx", read("photos1/in/x.txt"));
		assertFalse(new File(root.getParentFile(), "evil.txt").exists());

		tap(5);
		Apps.choose(4);
		shown("music,photos,photos1,sub,a.jpg,b.txt,music.rar,photos.zip,secret.rar");
		assertEquals("yyy", read("music/y.txt"));
		assertEquals("zz", read("music/d/z.txt"));
		assertFalse(new File(root, "evil2.txt").exists());

		// Row 8 is secret.rar, whose headers are marked encrypted, so extraction stops with the
		// norarpassword message and makes no secret folder.
		tap(8);
		Apps.choose(4);
		Apps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.norarpassword).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(new File(root, "secret").exists());

		// Row 6 is music.rar again; music already exists, so the new folder is music1.
		tap(6);
		Apps.choose(4);
		shown("music,music1,photos,photos1,sub,a.jpg,b.txt,music.rar,photos.zip,secret.rar");
		assertEquals("yyy", read("music1/y.txt"));
	}

	@Test
	public void opensAFileWithAViewerForItsType() {
		// Row 1 is a.jpg.
		tap(1);
		Apps.choose(4);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(root, "a.jpg")), intent.getData());
		assertEquals("image/jpeg", intent.getType());
	}

	private String read(String name) {
		try {
			return Apps.read(new File(root, name));
		} catch (Exception e) {
			// Any read error gives null, so a missing file fails the equals check instead of
			// throwing.
			return null;
		}
	}
}
