/*
 * Builds the main screen. onCreate creates six fragments, points them back at this activity, adds
 * them all to R.id.content in one transaction and links each tab view to muestraTab, which hides
 * every other fragment and shows the chosen one. onPostCreate then opens the local tab, reads the
 * Wi-Fi state from the settings and, with Wi-Fi, starts the transfer services on a new thread. The
 * options menu is rebuilt for the tab held in actual, and its items call into the lists, the
 * transfer queue or the web view. Objects for ProgressView are passed through IntentHelper keys.
 */
package com.lorlemex.lorlemex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: a bar of tabs over the remote list, the transfers, the local list, the web portal,
 * the settings and the support screens. Every screen is added once and only shown or hidden.
 */
public class LorlemexMainFrameActivity extends FragmentActivity {

	/**
	 * Static: each onCreate replaces them, and any code can reach them through the class.
	 */
	public static FileListActivity ftplistview;
	public static FileListActivity filelistview;
	public static webshareActivity webview;

	public ProgressViewController progress;
	public WebViewController webviewcontroller;
	public transfercontroller transfer;
	SettingsFragment settings;

	public boolean secure;
	public boolean eswebdav;
	public boolean enterprise;
	public boolean haywifi;
	public boolean muestraActivity;
	public File rutatmp;
	public List<String> selectedImages = new ArrayList<String>();

	/**
	 * Same order as pantallas, so index i names the tab view of fragment i; the sixth, support,
	 * has no TAB_ constant.
	 */
	private static final int[] TABS = { R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4,
			R.id.tab_5, R.id.tab_6 };
	private static final int TAB_REMOTE = 0, TAB_TRANSFERS = 1, TAB_LOCAL = 2, TAB_WEB = 3,
			TAB_SETTINGS = 4;
	/**
	 * onOptionsItemSelected switches on these ids, and the tests press items by these numbers, for
	 * example 1 for actions and 3 for refresh.
	 */
	private static final int MENU_ACTIONS = 1, MENU_SORT = 2, MENU_REFRESH = 3,
			MENU_CANCELALL = 4, MENU_CLEAR = 5, MENU_BACK = 6, MENU_FORWARD = 7, MENU_SEND = 8;
	Fragment[] pantallas;
	/**
	 * Stays -1 until the first tab is shown, which lets onPostCreate run its start-up only once.
	 */
	private int actual = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		secure = prefs.getBoolean("essecure", true);
		eswebdav = prefs.getBoolean("eswebdav", false);
		// Scratch folder under the app's external cache; mkdirs leaves an existing folder as it
		// is.
		rutatmp = new File(getExternalCacheDir(), "tmp");
		rutatmp.mkdirs();

		progress = new ProgressViewController();
		progress.main = this;
		progress.media = this;
		webviewcontroller = new WebViewController();
		webviewcontroller.main = this;
		webviewcontroller.progress = progress;
		// tipo 1 marks the remote list and tipo 0 the local one; the value reaches each fragment
		// through its arguments Bundle.
		ftplistview = lista(1);
		filelistview = lista(0);
		settings = new SettingsFragment();
		settings.main = this;
		settings.media = this;
		SupportFragment support = new SupportFragment();
		support.media = this;
		webview = new webshareActivity();
		webview.media = this;

		// The order must match TABS and the TAB_ constants, since muestraTab indexes both arrays
		// with one number.
		pantallas = new Fragment[] { ftplistview, progress, filelistview, webviewcontroller,
				settings, support };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment pantalla : pantallas)
			ft.add(R.id.content, pantalla);
		ft.commit();
		// Runs the add at once, so every fragment is attached before a tab click or onPostCreate
		// hides or shows it.
		getSupportFragmentManager().executePendingTransactions();

		for (int i = 0; i < TABS.length; i++) {
			// A final copy of i, because the anonymous listener can capture only final locals.
			final int tab = i;
			findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					muestraTab(tab);
				}
			});
		}
	}

	private FileListActivity lista(int tipo) {
		FileListActivity lista = new FileListActivity();
		lista.main = this;
		Bundle args = new Bundle();
		args.putInt("tipo", tipo);
		lista.setArguments(args);
		return lista;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The views exist from here on, which the settings need when they are hidden.
		if (actual < 0) {
			// Runs only on the first onPostCreate, while actual is still -1.
			muestraTab(TAB_LOCAL);
			settings.checkWifiState();
			haywifi = settings.haywifi;
			// Created even without Wi-Fi, so muestraEnvio and onDestroy find a controller either
			// way.
			transfer = new transfercontroller(this);
			if (haywifi)
				new Thread(new Runnable() {
					@Override
					public void run() {
						transfer.iniciaServicios();
					}
				}).start();
		}
	}

	/**
	 * Only fragments that are not already hidden get hidden, and each tab view's selected state
	 * follows the same index; the transaction runs at once, and invalidateOptionsMenu makes
	 * onCreateOptionsMenu rebuild the menu for the new tab.
	 */
	void muestraTab(int tab) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < pantallas.length; i++) {
			findViewById(TABS[i]).setSelected(i == tab);
			if (i != tab && !pantallas[i].isHidden())
				ft.hide(pantallas[i]);
		}
		ft.show(pantallas[tab]);
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
		actual = tab;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both lists get actions, sort and refresh; only the local one can also send to a device.
		if (actual == TAB_REMOTE || actual == TAB_LOCAL) {
			menu.add(0, MENU_ACTIONS, 0, R.string.ACTIONS);
			menu.add(0, MENU_SORT, 0, R.string.SORTBY);
			menu.add(0, MENU_REFRESH, 0, R.string.REFRESH);
			if (actual == TAB_LOCAL)
				menu.add(0, MENU_SEND, 0, R.string.SENDTODEVICE);
		} else if (actual == TAB_TRANSFERS) {
			menu.add(0, MENU_CANCELALL, 0, R.string.CANCELALL);
			menu.add(0, MENU_CLEAR, 0, R.string.CLEARFINISHED);
		} else if (actual == TAB_WEB) {
			menu.add(0, MENU_BACK, 0, R.string.BACK);
			menu.add(0, MENU_FORWARD, 0, R.string.FORWARD);
			menu.add(0, MENU_REFRESH, 0, R.string.REFRESH);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On any tab but the remote one, list items act on the local list.
		FileListActivity lista = actual == TAB_REMOTE ? ftplistview : filelistview;
		switch (item.getItemId()) {
		case MENU_ACTIONS:
			lista.muestraAccion();
			return true;
		case MENU_SORT:
			lista.muestraOrdena();
			return true;
		case MENU_REFRESH:
			// Refresh is shared by the web tab and the lists, so the current tab picks its target.
			if (actual == TAB_WEB)
				webviewcontroller.refresh();
			else
				lista.refresh();
			return true;
		case MENU_CANCELALL:
			progress.cancelall();
			return true;
		case MENU_CLEAR:
			progress.trash();
			return true;
		case MENU_BACK:
			webviewcontroller.goback();
			return true;
		case MENU_FORWARD:
			webviewcontroller.goForward();
			return true;
		case MENU_SEND:
			muestraEnvio();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Sends the files selected in the local list to the device chosen from those found. */
	private void muestraEnvio() {
		selectedImages.clear();
		// Collects the paths of the selected local files; with none selected no dialog opens.
		for (FileDetails file : filelistview.listmanager.getSelected())
			selectedImages.add(file.filePath);
		if (selectedImages.isEmpty())
			return;
		// The chosen row index is used as the index into transfer.listService, so rows must follow
		// the same order as the found devices.
		new AlertDialog.Builder(this).setItems(transfer.servicios.toArray(new CharSequence[0]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// While none is found the only row is the SEARCHING or LNOWIFI text.
						if (which < transfer.listService.size())
							transfer.sendfiles(selectedImages, which, webview.quality);
					}
				}).show();
	}

	/** Posted, so that the tab is never shown from inside a running fragment transaction. */
	public void muestraLogin() {
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				muestraTab(TAB_SETTINGS);
			}
		});
	}

	public void muestraProgresoTransfer() {
		// IntentHelper removes an object when it is read, so each start stores it again before the
		// activity opens.
		IntentHelper.addObjectForKey(transfer, "transfer");
		muestraProgreso();
	}

	public void muestraProgresoWeb() {
		IntentHelper.addObjectForKey(settings.server, "httpserver");
		muestraProgreso();
	}

	private void muestraProgreso() {
		IntentHelper.addObjectForKey(this, "media");
		// Stays true until terminaProgreso clears it.
		muestraActivity = true;
		startActivity(new Intent(this, ProgressView.class));
	}

	/** The send has ended: the transfer no longer sends. */
	public void terminaProgreso() {
		transfer.envia = false;
		muestraActivity = false;
	}

	/** The folder where received media is stored: the one the local list shows. */
	public LibraryElem getSelected() {
		// The name is the last part of the local list's current path: /sdcard/DCIM gives DCIM.
		return new LibraryElem(new File(filelistview.path).getName(), filelistview.path);
	}

	@Override
	protected void onDestroy() {
		// Both stop calls come before super.onDestroy.
		transfer.detieneServicio();
		settings.detieneWebFTP();
		super.onDestroy();
	}
}
