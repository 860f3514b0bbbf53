package com.lorlemex.lorlemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as Android does and waits for its worker threads. */
class Apps {

	static ActivityController<LorlemexMainFrameActivity> controller;

	static LorlemexMainFrameActivity start() {
		controller = Robolectric.buildActivity(LorlemexMainFrameActivity.class).setup();
		return controller.get();
	}

	static File lorlemex() {
		return new File(Environment.getExternalStorageDirectory(), "lorlemex");
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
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

	static ListView list(FileListActivity lista) {
		return (ListView) lista.getView().findViewById(R.id.filelist);
	}

	/** Names shown by a file list, in order. */
	static String names(FileListActivity lista) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lista.listmanager.size(); i++)
			sb.append(i == 0 ? "" : ",").append(lista.listmanager.get(i).fileName);
		return sb.toString();
	}
}
