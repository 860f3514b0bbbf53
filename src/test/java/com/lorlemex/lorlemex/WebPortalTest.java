package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** The web portal tab; Android's WebView is Robolectric's, the downloads go over real HTTP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPortalTest.ShadowPostingWebView.class)
public class WebPortalTest {

	/** Records postUrl, which Robolectric's WebView leaves out. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * Both stay null until the page posts a login.
		 */
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			// The form text is plain ASCII once URL-encoded, so the default charset gives it back
			// unchanged.
			postedData = new String(data);
		}
	}

	LorlemexMainFrameActivity main;
	AutoCloseable server;
	File home;

	@After
	public void stop() throws Exception {
		// Tests that start no server leave this null.
		if (server != null)
			server.close();
	}

	ShadowPostingWebView web() {
		// The cast holds only because @Config installs this shadow for WebView.
		return (ShadowPostingWebView) shadowOf(main.webviewcontroller.browser);
	}

	@Test
	public void loadsOrLogsInAndReloadsAfterSettingsChange() {
		// With an empty user and password, opening tab 4 loads the host's root by GET.
		Servers.login("test", "", "", false, false);
		main = Apps.start();
		main.findViewById(R.id.tab_4).performClick();
		assertEquals("http://test.files.example:8000/", web().getLastLoadedUrl());

		// The user and password typed on tab 5 are read when tab 4 opens again, and a login is
		// then posted.
		main.findViewById(R.id.tab_5).performClick();
		((EditText) main.findViewById(R.id.textuser)).setText("a b");
		((EditText) main.findViewById(R.id.textpass)).setText("p&q");
		main.findViewById(R.id.tab_4).performClick();
		assertEquals("http://test.files.example:8000/Rumpus.clogin", web().postedUrl);
		// The form is URL-encoded: the space in "a b" becomes '+', the '&' in "p&q" becomes %26,
		// and RumpusDestURL is left empty.
		assertEquals("RumpusLoginUserName=a+b&RumpusLoginPassword=p%26q&RumpusDestURL=", web().postedData);

		// In enterprise mode, with reconecta set, reopening tab 4 loads the new host's root by
		// GET, even though a user and password are now stored.
		main.enterprise = true;
		Servers.login("other", "a b", "p&q", false, false);
		main.webviewcontroller.reconecta = true;
		main.findViewById(R.id.tab_1).performClick();
		main.findViewById(R.id.tab_4).performClick();
		assertEquals("http://other.files.example:8000/", web().getLastLoadedUrl());

		// Two history entries let both goBack and goForward take effect. Menu items 6, 7 and 3
		// each must make exactly one back, forward and reload call.
		web().pushEntryToHistory("http://test.files.example:8000/");
		web().pushEntryToHistory("http://other.files.example:8000/");
		main.onOptionsItemSelected(new RoboMenuItem(6));
		main.onOptionsItemSelected(new RoboMenuItem(7));
		main.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(1, web().getGoBackInvocations());
		assertEquals(1, web().getGoForwardInvocations());
		assertEquals(1, web().getReloadInvocations());
	}

	/**
	 * Sets home and server for stop. It also returns the served bytes so the tests can compare
	 * them with the local file.
	 */
	byte[] serve(String bwlimit) throws Exception {
		home = Files.createTempDirectory("portal").toFile();
		byte[] data = Servers.random(600000);
		Servers.write(new File(home, "big file.bin"), data);
		server = Servers.rclone(home, "--bwlimit", bwlimit);
		Servers.login("test", "", "", false, false);
		main = Apps.start();
		return data;
	}

	@Test
	public void pageDownloadsQueueWithCancelAndResume() throws Exception {
		// At 150k, 600,000 bytes take about 600000 / 153600 ≈ 3.9 s, so there is time to see more
		// than 10 % done and cancel.
		byte[] data = serve("150k");
		File local = new File(Apps.lorlemex(), "big file.bin");
		web().getDownloadListener().onDownloadStart("http://test.files.example:8000/big%20file.bin", "", "",
				"application/octet-stream", data.length);
		ProgressDetails row = main.progress.lista.get(0);
		// A download started from the page gets tipo 2. The filename is the URL path decoded, with
		// %20 turned back into a space.
		assertEquals(2, row.tipo);
		assertEquals("big file.bin", row.filename);
		Apps.waitFor(() -> row.estado == 1 && row.porcent > 10);
		main.findViewById(R.id.tab_2).performClick();
		shadowOf(main.progress.getListView()).performItemClick(0);
		Apps.choose(0);
		// State 3 follows the cancel. The part already written must be an exact prefix of the
		// served bytes.
		Apps.waitFor(() -> row.estado == 3);
		long partial = local.length();
		assertTrue(partial < data.length);
		assertArrayEquals(Arrays.copyOf(data, (int) partial), Servers.read(local));

		// Tapping the row again and taking the first option resumes it. It ends in state 2 with
		// the whole file.
		shadowOf(main.progress.getListView()).performItemClick(0);
		Apps.choose(0);
		Apps.waitFor(() -> row.estado == 2);
		assertArrayEquals(data, Servers.read(local));
	}

	@Test
	public void downloadFileFromUrlDownloadsResumesAndCancels() throws Exception {
		// The local file is seeded with the first 1000 bytes. With accion 1 the download must
		// finish as the exact 600,000 bytes.
		byte[] data = serve("300k");
		File local = new File(Apps.lorlemex(), "d.bin");
		Servers.write(local, Arrays.copyOf(data, 1000));
		ProgressDetails row = download(local, 1);
		Apps.waitFor(() -> row.estado == 2);
		assertArrayEquals(data, Servers.read(local));

		// The file was complete before this run, so ending shorter shows that accion 0 starts the
		// file over rather than keeping it.
		ProgressDetails cancelled = download(local, 0);
		Apps.waitFor(() -> cancelled.progreso > 20000);
		cancelled.cancela = true;
		Apps.waitFor(() -> cancelled.estado == 3);
		assertTrue(local.length() < data.length);
	}

	@Test
	public void resumingFromAServerThatIgnoresTheRangeWritesTheFileAfresh() throws Exception {
		byte[] data = Servers.random(600000);
		// This server ignores any Range header and always answers 200 with the full body. Resuming
		// from 1000 bytes must therefore end with exactly the served bytes, not 1000 + 600000.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		whole.createContext("/", x -> {
			x.sendResponseHeaders(200, data.length);
			x.getResponseBody().write(data);
			x.close();
		});
		whole.start();
		// The lambda lets stop shut this server down like the rclone ones, with no delay.
		server = () -> whole.stop(0);
		Servers.login("test", "", "", false, false);
		main = Apps.start();
		File local = new File(Apps.lorlemex(), "d.bin");
		Servers.write(local, Arrays.copyOf(data, 1000));
		ProgressDetails row = download(local, 1);
		Apps.waitFor(() -> row.estado == 2);
		assertArrayEquals(data, Servers.read(local));

		// Repeats the check through the web view controller's downloadFile. The "/" context
		// answers every path, so the file name in the URL does not matter here.
		Servers.write(local, Arrays.copyOf(data, 1000));
		ProgressDetails page = new ProgressDetails();
		page.url = "http://test.files.example:8000/big%20file.bin";
		page.rutaLocal = local.getPath();
		page.tam = data.length;
		page.accion = 1;
		main.webviewcontroller.downloadFile(page);
		Apps.waitFor(() -> page.estado == 2);
		assertArrayEquals(data, Servers.read(local));
	}

	/**
	 * Builds the task by hand, as the activity would, and returns its row so the caller can poll
	 * estado and progreso. tam matches the 600,000 bytes that serve writes.
	 */
	ProgressDetails download(File local, int accion) {
		DownloadFileFromURL task = new DownloadFileFromURL();
		task.main = main;
		task.progress = main.progress;
		task.progressdetail = new ProgressDetails();
		task.progressdetail.rutaLocal = local.getPath();
		task.progressdetail.tam = 600000;
		task.progressdetail.accion = accion;
		task.execute("http://test.files.example:8000/big%20file.bin");
		return task.progressdetail;
	}

	@Test
	public void fileChooserHandsThePickedUriToThePage() throws Exception {
		main = Apps.start();
		WebChromeClient chrome = web().getWebChromeClient();
		AtomicReference<Uri> picked = new AtomicReference<Uri>();
		ValueCallback<Uri> callback = picked::set;
		// getMethod finds openFileChooser only if the app's chrome client declares it public with
		// this single ValueCallback parameter.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
		// The started activity is a chooser whose EXTRA_INTENT holds the real GET_CONTENT request.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		Uri uri = Uri.parse("content://media/1");
		// Feeding the result back to the activity must pass the picked Uri on to the page's
		// callback.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(uri, picked.get());
	}
}
