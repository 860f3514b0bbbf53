/*
 * Drives the Support tab and the Settings support buttons and checks the intents they start, which
 * Robolectric records instead of opening other apps. tap() opens the Support tab, clicks a row
 * through its adapter and returns the intent that click produced. The help test then builds
 * HelpActivity from that intent, checks the page it loads and checks that Back closes it.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets a freshly started activity.
	 */
	LorlemexMainFrameActivity main = Apps.start();

	SupportFragment support() {
		// The Support fragment is the sixth entry of pantallas.
		return (SupportFragment) main.pantallas[5];
	}

	Intent tap(int position) {
		// The tab is clicked first so the fragment's list is on screen before the row click.
		main.findViewById(R.id.tab_6).performClick();
		ListView list = support().getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void listsSectionsAndEntries() {
		main.findViewById(R.id.tab_6).performClick();
		ListView list = support().getListView();
		assertEquals(7, list.getAdapter().getCount());
		// Rows 0 and 2 are disabled between enabled entries, with 7 rows in all.
		assertFalse(list.getAdapter().isEnabled(0));
		assertTrue(list.getAdapter().isEnabled(1));
		assertFalse(list.getAdapter().isEnabled(2));
		assertEquals(main.getString(R.string.FEEDBACK), ((android.widget.TextView) list.getAdapter().getView(3, null, list)).getText().toString());
	}

	@Test
	public void helpAndAboutOpenTheirPagesAndBackCloses() throws Exception {
		// Rows 1 and 6 open HelpActivity, row 1 with the link from resources and row 6 with
		// about.html; each page must exist in the assets and contain an h1 heading.
		for (int position : new int[] { 1, 6 }) {
			Intent intent = tap(position);
			String link = position == 1 ? main.getString(R.string.helpcommlink) : "about.html";
			assertEquals(link, intent.getStringExtra("link"));
			try (InputStream page = main.getAssets().open(link)) {
				assertTrue(new String(page.readAllBytes()).contains("<h1>"));
			}
			HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
			assertEquals("file:///android_asset/" + link, shadowOf((WebView) help.findViewById(R.id.web_engine)).getLastLoadedUrl());
			// muestraActivity is true while the help page is up and is cleared when Back finishes
			// it.
			assertTrue(main.muestraActivity);
			help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(help.isFinishing());
			assertFalse(main.muestraActivity);
		}
	}

	@Test
	public void feedbackRateAndTellAFriendHandOnToOtherApps() {
		// Row 3 starts a send intent with a support address, the app name as subject and an app
		// version line in the body; row 4 opens the app's store page, and row 5 shares a text
		// naming the package.
		Intent mail = tap(3);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@apps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("lorlemex", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP Version: 1.0"));

		assertEquals("market://details?id=com.lorlemex.lorlemex", tap(4).getDataString());

		Intent share = tap(5);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("id=com.lorlemex.lorlemex"));
	}

	@Test
	public void settingsSupportMailAndPasswordPage() {
		main.findViewById(R.id.tab_5).performClick();
		main.findViewById(R.id.buttonsupport).performClick();
		// The support button wraps its mail intent in a chooser, so the mail is read from the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The forgot-password button opens a web page through a view intent.
		main.findViewById(R.id.buttonforgot).performClick();
		assertEquals("http://auth.vendor.example/selfservice", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
