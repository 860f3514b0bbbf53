/*
 * Test helpers. start builds LorlemexMainFrameActivity through Robolectric's full lifecycle and
 * keeps its controller. waitFor, dialog and choose drain the main looper so that posted work runs
 * before a check or a tap. rar writes small RAR 4 archives byte by byte for the extraction tests.
 * write, read, list and names hand files and list contents back to the tests.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as Android does and waits for its worker threads. */
class Apps {

	/**
	 * The controller of the most recently started activity.
	 */
	static ActivityController<LorlemexMainFrameActivity> controller;

	static LorlemexMainFrameActivity start() {
		controller = Robolectric.buildActivity(LorlemexMainFrameActivity.class).setup();
		return controller.get();
	}

	static File lorlemex() {
		// The folder the tests fill with files; the local list opens here on start.
		return new File(Environment.getExternalStorageDirectory(), "lorlemex");
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each round runs all work posted to the main looper, then sleeps 20 ms so worker
			// threads can post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Fails with "timed out" when the condition still doesn't hold at the deadline.
		assertTrue("timed out", condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps item of the latest list dialog. */
	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a RAR 4 archive that stores each name with its content; a name ending in / is a
	 * folder; encrypted marks its headers.
	 */
	static void rar(File file, boolean encrypted, String... namesAndContents) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		ByteBuffer main = le(13).put((byte) 0x73).putShort((short) (encrypted ? 0x80 : 0)).putShort((short) 13)
				.putShort((short) 0).putInt(0);
		bloque(out, main);
		// Arguments come in pairs, name then content, so i steps by 2.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			boolean folder = namesAndContents[i].endsWith("/");
			// The trailing slash is dropped from the stored name; the folder flag carries that
			// information instead.
			byte[] name = namesAndContents[i].replaceAll("/$", "").getBytes(StandardCharsets.UTF_8);
			byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
			CRC32 crc = new CRC32();
			crc.update(data);
			// The header holds 32 fixed bytes plus the name and records its own size: "d/z.txt"
			// gives 32 + 7 = 39. The content follows the header directly.
			ByteBuffer head = le(32 + name.length).put((byte) 0x74).putShort((short) (folder ? 0x80E0 : 0x8000))
					.putShort((short) (32 + name.length)).putInt(data.length).putInt(data.length).put((byte) 0)
					.putInt((int) crc.getValue()).putInt(0x21).put((byte) 20).put((byte) 0x30)
					.putShort((short) name.length).putInt(0x20).put(name);
			bloque(out, head);
			out.write(data);
		}
		bloque(out, le(7).put((byte) 0x7B).putShort((short) 0x4000).putShort((short) 7));
		Files.write(file.toPath(), out.toByteArray());
	}

	private static ByteBuffer le(int size) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// Two zero bytes reserved at the start, which bloque overwrites with the header CRC.
		b.putShort((short) 0);
		return b;
	}

	private static void bloque(ByteArrayOutputStream out, ByteBuffer b) throws IOException {
		byte[] bytes = b.array();
		CRC32 crc = new CRC32();
		// The CRC covers every byte after the first two, and only its low 16 bits are stored, low
		// byte first.
		crc.update(bytes, 2, bytes.length - 2);
		bytes[0] = (byte) crc.getValue();
		bytes[1] = (byte) (crc.getValue() >> 8);
		out.write(bytes);
	}

	static void write(File file, String content) throws IOException {
		// Creates missing parent folders, so a path like sub/c.txt can be written directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static ListView list(FileListActivity lista) {
		return (ListView) lista.getView().findViewById(R.id.filelist);
	}

	/** Names shown by a file list, in order. */
	static String names(FileListActivity lista) {
		StringBuilder sb = new StringBuilder();
		// Reads listmanager rather than the ListView, giving the order the list holds, joined by
		// commas.
		for (int i = 0; i < lista.listmanager.size(); i++)
			sb.append(i == 0 ? "" : ",").append(lista.listmanager.get(i).fileName);
		return sb.toString();
	}
}
