/*
 * Drives the gallery picker from start to end. A test ContentProvider registered under the media
 * authority answers MediaStore queries from the static images and videos tables. The remote list's
 * actions menu opens GalleryListActivity, where the test opens an album, toggles items and clears
 * the selection while checking the counts label. The picker's result is then fed back to the main
 * activity, which queues uploads that must reach the FTP home with the same bytes. RemoteBase
 * supplies start, open, shown, state and home.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The gallery picker; the media store is a provider of this test, the upload runs over FTP. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends RemoteBase {

	/**
	 * Rows of id, bucket name and path, set by the test before the provider is registered; query
	 * reads them on every call.
	 */
	static String[][] images, videos;

	/** MediaStore's images and videos: id, bucket and path; a path selection is a LIKE prefix. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The URI path tells a video query from an image one.
			for (String[] row : uri.getPath().contains("video") ? videos : images) {
				// With selection arguments, only rows whose path starts with args[0] minus its %
				// signs pass: "/tmp/Camera%" keeps both Camera photos.
				if (args != null && !row[2].startsWith(args[0].replace("%", "")))
					continue;
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? row[0]
							: projection[i].equals(MediaStore.MediaColumns.DATA) ? row[2] : row[1];
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		return Servers.ftp(21, home, bytesPerSecond)::stop;
	}

	GalleryListActivity gallery;

	/** The grid's item; its image and mark get the position as their id. */
	ViewGroup item(int position) {
		// getView builds a fresh item view, so clicks reach its listeners without the grid laying
		// it out.
		GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		return (ViewGroup) grid.getAdapter().getView(position, null, grid);
	}

	String label() {
		return ((TextView) gallery.findViewById(R.id.textgal)).getText().toString();
	}

	@Test
	public void picksPhotosAndVideosFromAlbumsAndUploadsThem() throws Exception {
		File camera = Files.createTempDirectory("Camera").toFile();
		File other = Files.createTempDirectory("Other").toFile();
		for (String name : new String[] { "p1.jpg", "p2.jpg", "v1.mp4" })
			Servers.write(new File(camera, name), Servers.random(1000 + name.charAt(1)));
		images = new String[][] { { "1", "Camera", camera + "/p1.jpg" }, { "2", "Camera", camera + "/p2.jpg" },
				{ "3", "Other", other + "/o.jpg" }, { "5", null, "/r.jpg" } };
		videos = new String[][] { { "4", "Camera", camera + "/v1.mp4" } };
		Robolectric.setupContentProvider(Media.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(0);
		open("test", "u", "p");
		shown("docs,empty,a.bin");

		// Item 1 opens the actions dialog, and its row 1 starts the gallery for a result.
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
		Apps.choose(1);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		gallery = Robolectric.buildActivity(GalleryListActivity.class, request.intent).setup().get();
		ListAdapter albums = ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getAdapter();
		assertEquals(3, albums.getCount());
		assertEquals("Other", ((TextView) item(1).findViewById(R.id.ttitle)).getText().toString());

		// Clicking the image of album 0 opens Camera: two photos and one video.
		item(0).getChildAt(0).performClick();
		assertEquals(3, ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getAdapter().getCount());
		// Only the video, at position 2, shows the video marker.
		assertEquals(View.VISIBLE, item(2).findViewById(R.id.videoview).getVisibility());
		assertEquals(View.INVISIBLE, item(0).findViewById(R.id.videoview).getVisibility());
		item(0).getChildAt(0).performClick();
		item(2).getChildAt(0).performClick();
		assertEquals("1 images and 1 videos selected", label());
		// Clicking the mark of photo 0 deselects it, leaving just the video.
		item(0).getChildAt(1).performClick();
		assertEquals("0 images and 1 videos selected", label());
		gallery.findViewById(R.id.bgallclear).performClick();
		assertEquals("0 images and 0 videos selected", label());
		item(1).getChildAt(0).performClick();
		item(2).getChildAt(0).performClick();

		// After one press the grid still shows three items and the selection stays; the second
		// press ends the picker with RESULT_OK.
		gallery.findViewById(R.id.selectBtn).performClick();
		assertEquals(3, ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getAdapter().getCount());
		assertEquals("1 images and 1 videos selected", label());
		gallery.findViewById(R.id.selectBtn).performClick();
		Intent result = shadowOf(gallery).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		// Rows 0 and 1 are the two uploads; 2 is the ended estado of ProgressDetails.
		state(0, 2);
		state(1, 2);
		assertArrayEquals(Servers.read(new File(camera, "p2.jpg")), Servers.read(new File(home, "p2.jpg")));
		assertArrayEquals(Servers.read(new File(camera, "v1.mp4")), Servers.read(new File(home, "v1.mp4")));
	}
}
