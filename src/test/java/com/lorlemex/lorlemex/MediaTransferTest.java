/*
 * Runs two copies of the main activity in one JVM, one receiving and one sending, and checks that
 * they find each other over mDNS and move files between them. start() fakes each device's wifi
 * address before that activity is built. It then waits for the receiver's server and mDNS to come
 * up, and for the sender to list exactly one peer. progressView() turns the intents each side asks
 * Android to start into running ProgressView screens. stop() shuts down whatever mDNS service a
 * test got running.
 */
package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Two devices in one run: the receiver's wifi address is 127.0.0.2, the sender's 127.0.0.1, and
 * mDNS goes over loopback (.ci/run turns multicast on for lo).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTransferTest {

	/**
	 * Set by start(); either can still be null if a test fails before building it, which stop()
	 * allows for.
	 */
	LorlemexMainFrameActivity receiver, sender;
	File root = Apps.lorlemex();

	/**
	 * Points the shadow WifiManager's connection info at the given address; the activity built
	 * next sees it as its own wifi address.
	 */
	static void wifi(String address) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
	}

	@After
	public void stop() {
		// An entry that is null, or whose jmdns never came up, has no service to stop.
		for (LorlemexMainFrameActivity main : new LorlemexMainFrameActivity[] { receiver, sender })
			if (main != null && main.transfer.jmdns != null)
				main.transfer.detieneServicio();
	}

	void start() throws Exception {
		wifi("127.0.0.2");
		receiver = Apps.start();
		Apps.waitFor(() -> receiver.transfer.serverc != null && receiver.transfer.jmdns != null);
		wifi("127.0.0.1");
		sender = Robolectric.buildActivity(LorlemexMainFrameActivity.class).setup().get();
		// One entry means the sender sees the receiver but not its own service.
		Apps.waitFor(() -> sender.transfer.listService.size() == 1);
	}

	/** Starts the ProgressView that main asked Android for, as Android would. */
	static ProgressView progressView(LorlemexMainFrameActivity main) {
		// Robolectric records started activities instead of launching them, so the test waits for
		// the intent and builds the ProgressView from it.
		Apps.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ProgressView.class, intent).setup().get();
	}

	@Test
	public void findsThePeerOnceAndNotItself() throws Exception {
		start();
		assertEquals(List.of("robolectric"), sender.transfer.servicios);
		assertEquals("127.0.0.2", sender.transfer.listService.get(0).getInetAddresses()[0].getHostAddress());
		receiver.transfer.jmdns.unregisterAllServices();
		Apps.waitFor(() -> sender.transfer.listService.isEmpty());
		// Once the peer is gone its entry is dropped, and the visible names fall back to the
		// single SEARCHING text.
		assertEquals(List.of(receiver.getString(R.string.SEARCHING)), sender.transfer.servicios);
	}

	@Test
	public void sendsFilesThatLandByteForByteInTheLocalFolder() throws Exception {
		byte[] photo = Servers.random(50000), video = Servers.random(70000);
		Servers.write(new File(root, "photo.jpg"), photo);
		Servers.write(new File(root, "clip.mp4"), video);
		start();
		// The peer's text record is resolved after discovery, so the test waits until it carries
		// v11 before sending.
		Apps.waitFor(() -> sender.transfer.listService.get(0).getNiceTextString().contains("v11"));
		// Both devices share one local folder here: the sender's files land beside themselves.
		RemoteBase.shown(sender.filelistview, "clip.mp4,photo.jpg");
		sender.filelistview.listmanager.get(0).isSelected = true;
		sender.filelistview.listmanager.get(1).isSelected = true;
		// Menu item 8 acts on the two selected files; the first entry of the choice dialog that
		// follows is then picked.
		sender.onOptionsItemSelected(new RoboMenuItem(8));
		Apps.choose(0);
		ProgressView sending = progressView(sender);
		ProgressView receiving = progressView(receiver);
		Apps.waitFor(() -> receiving.isFinishing() && sending.isFinishing());
		// Both names already exist in the shared folder, so the receiver saves the copies as
		// "photo 1.jpg" and "clip 1.mp4".
		assertArrayEquals(photo, Servers.read(new File(root, "photo 1.jpg")));
		assertArrayEquals(video, Servers.read(new File(root, "clip 1.mp4")));
		// Only the two received files go to the media scanner, not the originals beside them.
		assertEquals(Set.of(root + "/photo 1.jpg", root + "/clip 1.mp4"), ShadowMediaScannerConnection.getSavedPaths());
		Apps.waitFor(() -> ShadowToast.showedToast(receiver.getString(R.string.TRANSFERCOMPLETE))
				&& ShadowToast.showedToast(receiver.getString(R.string.ENDRECMSG)));
	}

	@Test
	public void oldFormatFilesGetNumberedNames() throws Exception {
		start();
		File out = java.nio.file.Files.createTempDirectory("send").toFile();
		byte[] photo = Servers.random(30000);
		Servers.write(new File(out, "any.jpg"), photo);
		Servers.write(new File(root, "Image_001.jpg"), "taken".getBytes());
		ServiceInfo peer = sender.transfer.listService.get(0);
		// Creates a second entry for the same peer port, but with a v10 text record, so the sender
		// talks to the receiver in the older format.
		ServiceInfo old = ServiceInfo.create(peer.getType(), "old", peer.getPort(), "v10");
		// addAddress is not public on ServiceInfo, so reflection gives the entry the peer's IPv4
		// address.
		Method address = old.getClass().getDeclaredMethod("addAddress", Inet4Address.class);
		address.setAccessible(true);
		address.invoke(old, peer.getInet4Addresses()[0]);
		sender.transfer.listService.add(old);
		// "old" sits at index 1 of listService, after the real peer.
		sender.transfer.sendfiles(List.of(out + "/any.jpg"), 1, 0);
		ProgressView sending = progressView(sender);
		ProgressView receiving = progressView(receiver);
		Apps.waitFor(() -> receiving.isFinishing() && sending.isFinishing());
		// Image_001.jpg already exists, so the older format stores the photo under the next
		// number, Image_002.jpg, instead of its own name any.jpg.
		assertArrayEquals(photo, Servers.read(new File(root, "Image_002.jpg")));
	}

	@Test
	public void aSenderThatDropsShowsTheTransferError() throws Exception {
		start();
		// The socket connects and closes without sending anything, so the receiver's transfer
		// fails and its alert shows TRANSFERERROR filled with -1.
		new Socket("127.0.0.2", sender.transfer.listService.get(0).getPort()).close();
		Apps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(String.format(receiver.getString(R.string.TRANSFERERROR), -1),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
