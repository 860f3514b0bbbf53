/*
 * Opens the Settings tab and flips its web share and FTP switches, then talks to the resulting
 * servers over real sockets: HTTP on 8080 and FTP on 2121. The web share tests cover the page,
 * JSON listings, file download, multipart upload and delete, and keep every path inside the
 * Apps.lorlemex() folder. Other tests cover a port already in use, a zip of the selected photos
 * scaled to half width, and anonymous FTP. After each test, stop turns both servers off through
 * detieneWebFTP, so later tests can bind the same ports again.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The web share and FTP servers that the Settings switches start on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebShareTest {

	LorlemexMainFrameActivity main;
	/**
	 * JUnit makes a new instance for each test, so this is read again each time.
	 */
	File root = Apps.lorlemex();

	@After
	public void stop() {
		main.settings.detieneWebFTP();
	}

	void start() {
		main = Apps.start();
		main.findViewById(R.id.tab_5).performClick();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The connection is not opened here. That happens on the first getResponseCode, getInputStream
	 * or getOutputStream.
	 */
	static HttpURLConnection http(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	static byte[] body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void webShareServesPageListingFilesUploadAndDelete() throws Exception {
		Apps.write(new File(root, "docs/d.txt"), "ddd");
		start();
		main.findViewById(R.id.webswitch).performClick();
		assertEquals("http://0.0.0.0:8080", text(R.id.textaddress));

		String page = new String(body(http("GET", "/")));
		assertTrue(page.contains("Lorlemex on robolectric"));
		// The page template's device name placeholder must be replaced, here by Robolectric's
		// device name.
		assertFalse(page.contains("%%deviceName%%"));

		// /browse takes an absolute path and answers JSON. /list must give the same answer as
		// browsing the root.
		String list = new String(body(http("GET", "/browse" + root.getPath())));
		assertTrue(list, list.contains("\"name\":\"docs\"") && list.contains("\"type\":\"FOLDER\",\"path\":\"" + root.getPath() + "/docs\""));
		assertEquals(new String(body(http("GET", "/list"))), list);
		list = new String(body(http("GET", "/browse" + root.getPath() + "/docs")));
		// tam is a readable size, so the 3-byte file shows "3 bytes".
		assertTrue(list, list.contains("{\"name\":\"d.txt\",\"tam\":\"3 bytes\""));
		assertTrue(list, list.contains("\"type\":\"FILE\",\"path\":\"" + root.getPath() + "/docs/d.txt\""));
		// Browsing a file path returns the file's content instead of a listing.
		assertEquals("ddd", new String(body(http("GET", "/browse" + root.getPath() + "/docs/d.txt"))));
		assertTrue(new String(body(http("GET", "/about.html"))).contains("<h1>Lorlemex</h1>"));

		byte[] data = Servers.random(4000);
		// A second upload with the same name does not overwrite the first. It gets " 1" before the
		// extension, so "up.bin" then "up 1.bin".
		for (int i = 0; i < 2; i++)
			assertEquals("OK", upload("up.bin", data));
		RemoteBase.shown(main.filelistview, "docs,up 1.bin,up.bin");
		assertArrayEquals(data, Servers.read(new File(root, "up 1.bin")));

		// Delete answers "OK" when it removes the file and "ERROR" when the file is already gone.
		assertEquals("OK", new String(body(http("POST", "/delete/" + root.getPath() + "/up.bin"))));
		assertFalse(new File(root, "up.bin").exists());
		assertEquals("ERROR", new String(body(http("POST", "/delete/" + root.getPath() + "/up.bin"))));

		// nothing outside the folder is listed, sent, deleted or written
		File outside = Servers.write(new File(root.getParentFile(), "out.txt"), "out".getBytes());
		// "../" in a browse path and the root's own parent both give 404.
		assertEquals(404, http("GET", "/browse" + root.getPath() + "/../out.txt").getResponseCode());
		assertEquals(404, http("GET", "/browse" + root.getParent()).getResponseCode());
		assertEquals("ERROR", new String(body(http("POST", "/delete/" + outside.getPath()))));
		assertTrue(outside.exists());
		// The upload is accepted, but the "../" is dropped, so the file lands in the root as
		// out.bin.
		assertEquals("OK", upload("../out.bin", data));
		assertArrayEquals(data, Servers.read(new File(root, "out.bin")));

		// Turning the switch off clears the address and closes the port, so a new connection is
		// refused.
		main.findViewById(R.id.webswitch).performClick();
		assertEquals("", text(R.id.textaddress));
		try {
			body(http("GET", "/"));
			org.junit.Assert.fail();
		} catch (ConnectException expected) {
		}
	}

	/**
	 * Builds the multipart body by hand with boundary XyZ: a Filename field, a cantidad field of
	 * 1, and a Filedata part carrying the bytes. The closing "--XyZ--" ends the body. Closing the
	 * output stream before reading sends the request, and the returned text is the server's
	 * answer.
	 */
	String upload(String name, byte[] data) throws Exception {
		HttpURLConnection c = http("POST", "/upload");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name
					+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"cantidad\"\r\n\r\n1\r\n"
					+ "--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
			out.write(data);
			out.write("\r\n--XyZ--\r\n".getBytes());
		}
		return new String(body(c));
	}

	@Test
	public void busyPortShowsErrorAndTurnsTheSwitchOff() throws Exception {
		// Holding 8080 makes the server fail to start. Try-with-resources frees the port again
		// afterwards.
		try (ServerSocket busy = new ServerSocket(8080)) {
			start();
			main.findViewById(R.id.webswitch).performClick();
			assertEquals("Error", text(R.id.textaddress));
			assertFalse(((ToggleButton) main.findViewById(R.id.webswitch)).isChecked());
		}
	}

	@Test
	public void zipsTheSelectedImagesScaledDown() throws Exception {
		start();
		for (String name : new String[] { "p1.jpg", "p2.jpg" }) {
			// Each 1920 by 1080 photo should come back 960 wide, half its width.
			ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, name));
			main.selectedImages.add(new File(root, name).getPath());
		}
		main.findViewById(R.id.webswitch).performClick();
		// ProgressView gets the running server through IntentHelper under the key "httpserver".
		IntentHelper.addObjectForKey(main.settings.server, "httpserver");
		ProgressView view = Robolectric.buildActivity(ProgressView.class).setup().get();

		// the second zip runs with no progress screen
		for (int run = 0; run < 2; run++) {
			// Each run must leave the progress view finishing. On the second run the view is
			// already finished, so that zip runs with no progress screen.
			NanoHTTPD.Response res = main.settings.server.creaZip(true);
			assertEquals("200 OK", res.status);
			assertTrue(view.isFinishing());
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (InputStream in = new java.io.FileInputStream(new File(main.rutatmp, "photos-med.zip"))) {
				in.transferTo(zipped);
			}
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped.toByteArray()))) {
				// Entries must come in the order the photos were selected.
				for (String name : new String[] { "p1.jpg", "p2.jpg" }) {
					ZipEntry entry = zip.getNextEntry();
					assertEquals(name, entry.getName());
					assertEquals(960, ImageIO.read(zip).getWidth());
				}
			}
		}
		// The scaled copies in rutatmp are removed, and the originals stay in the root.
		assertFalse(new File(main.rutatmp, "p1.jpg").exists());
		assertTrue(new File(root, "p1.jpg").exists());
	}

	@Test
	public void ftpServerServesTheFolderToAnonymous() throws Exception {
		Apps.write(new File(root, "d.txt"), "ddd");
		start();
		main.findViewById(R.id.ftpwitch).performClick();
		assertEquals("ftp://0.0.0.0:2121", text(R.id.textftp));
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", 2121);
		// Anonymous login takes an empty password.
		assertTrue(ftp.login("anonymous", ""));
		// Passive mode makes the client open the data connection. Binary type keeps the stored and
		// fetched bytes unchanged.
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		assertEquals("d.txt", ftp.listFiles()[0].getName());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("d.txt", got));
		assertEquals("ddd", got.toString());
		byte[] data = Servers.random(3000);
		assertTrue(ftp.storeFile("up.bin", new ByteArrayInputStream(data)));
		assertArrayEquals(data, Servers.read(new File(root, "up.bin")));
		ftp.disconnect();

		// Turning the switch off closes 2121, so a new connection is refused.
		main.findViewById(R.id.ftpwitch).performClick();
		assertEquals("", text(R.id.textftp));
		try {
			new FTPClient().connect("127.0.0.1", 2121);
			org.junit.Assert.fail();
		} catch (ConnectException expected) {
		}
	}
}
