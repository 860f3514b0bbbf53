package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.session.helpers.AbstractConnectionService;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SFTP against Apache MINA SSHD on 127.0.0.1:22. */
@RunWith(RobolectricTestRunner.class)
public class SftpTest extends RemoteBase {

	SshServer sshd;

	{
		// The instance initializer runs for every test instance, so open() always saves essecure
		// true.
		secure = true;
	}

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		// The app puts BouncyCastle first for sshj; the server in this JVM then works with it too.
		new SpongyCastleAndroidConfig();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Key exchange is limited to the single dhgex256 group-exchange algorithm.
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				Collections.singletonList(BuiltinDHFactories.dhgex256), ServerBuilder.DH2KEX));
		sshd.setPort(22);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, pass, session) -> "u".equals(user) && "p".equals(pass));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// The listener is added only when a rate is given, so the division below never runs with
		// 0.
		if (bytesPerSecond > 0)
			sftp.addSftpEventListener(new SftpEventListener() {
				@Override
				public void reading(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
						byte[] data, int dataOffset, int dataLen) throws IOException {
					try {
						// The sleep grows with the chunk: at 400000 bytes per second a 32768-byte
						// read waits 1000*32768/400000 = 81 ms. The 1000L keeps the product in
						// long arithmetic.
						Thread.sleep(1000L * dataLen / bytesPerSecond);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}

				@Override
				public void writing(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
						byte[] data, int dataOffset, int dataLen) throws IOException {
					// Uploads are slowed exactly as downloads are.
					reading(session, remoteHandle, localHandle, offset, data, dataOffset, dataLen);
				}
			});
		sshd.setSubsystemFactories(Collections.singletonList(sftp));
		// Each session sees home as its root, so remote paths map onto files under home.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		return sshd::stop;
	}

	@Test
	public void browsesAndChangesRemoteFiles() throws Exception {
		browsesAndChanges();
		onlyTheListingsSessionStaysOpen();
	}

	/** Each rename, move, delete, download and upload ends its SFTP channel or SSH connection. */
	void onlyTheListingsSessionStaysOpen() {
		// Passes once exactly one session remains and it has no open channels.
		Apps.waitFor(() -> sshd.getActiveSessions().size() == 1 && sshd.getActiveSessions().get(0)
				.getService(AbstractConnectionService.class).getChannels().isEmpty());
	}

	@Test
	public void wrongPasswordShowsItsError() throws Exception {
		start(0);
		open("test", "u", "wrong");
		error("Could not connect");
	}

	@Test
	public void downloadsAndUploadsByteForByteAndResumes() throws Exception {
		start(0);
		byte[] a = Servers.read(new File(home, "a.bin"));
		byte[] up = Servers.random(5000);
		Servers.write(local("up.bin"), up);
		// Local a.bin holds the first 1000 bytes of the remote file, so the download raises the
		// existing-file question; after the option at index 2 the local file must equal the remote
		// one.
		Servers.write(local("a.bin"), Arrays.copyOf(a, 1000));
		open("test", "u", "p");
		shown("docs,empty,a.bin");
		transfer(remote, 2);
		Apps.choose(2);
		state(0, 2);
		assertArrayEquals(a, Servers.read(local("a.bin")));

		shown(main.filelistview, "a.bin,up.bin");
		transfer(main.filelistview, 1);
		state(1, 2);
		assertArrayEquals(up, Servers.read(new File(home, "up.bin")));

		// Cutting the remote copy to 2000 bytes and refreshing sets up a resumed upload of the
		// remaining 3000 bytes as row 2 of the queue.
		Servers.write(new File(home, "up.bin"), Arrays.copyOf(up, 2000));
		remote.refresh();
		shown("docs,empty,a.bin,up.bin");
		transfer(main.filelistview, 1);
		Apps.choose(2);
		state(2, 2);
		assertArrayEquals(up, Servers.read(new File(home, "up.bin")));
		onlyTheListingsSessionStaysOpen();
	}

	@Test
	public void cancelsADownloadAndRetryResumesIt() throws Exception {
		cancelsAndRetryResumes(true);
	}

	@Test
	public void cancelsAnUploadAndRetryResumesIt() throws Exception {
		cancelsAndRetryResumes(false);
	}

	/** Cancels big.bin's download or upload from the Transfers tab; Retry resumes it byte for byte. */
	void cancelsAndRetryResumes(boolean download) throws Exception {
		// At 400000 bytes per second the 1200000-byte file takes about three seconds, long enough
		// to cancel after the first progress.
		start(400000);
		byte[] big = Servers.random(1200000);
		File from = download ? new File(home, "big.bin") : local("big.bin");
		File to = download ? local("big.bin") : new File(home, "big.bin");
		Servers.write(from, big);
		open("test", "u", "p");
		shown(download ? "docs,empty,a.bin,big.bin" : "docs,empty,a.bin");
		shown(main.filelistview, download ? "" : "big.bin");
		transfer(download ? remote : main.filelistview, download ? 3 : 0);
		Apps.waitFor(() -> main.progress.lista.get(0).porcent > 0);
		main.findViewById(R.id.tab_2).performClick();
		// Tapping the row and taking the first choice cancels it; once the row reaches state 3,
		// the partial file must be an exact prefix of big.bin.
		shadowOf(main.progress.getListView()).performItemClick(0);
		Apps.choose(0);
		state(0, 3);
		long partial = to.length();
		assertArrayEquals(Arrays.copyOf(big, (int) partial), Servers.read(to));
		// After a cancelled upload the partial big.bin is on the server as well, so both cases
		// list it.
		shown("docs,empty,a.bin,big.bin");

		// The same tap and choice on the cancelled row retries it, and the row reaches state 2
		// with the full content.
		shadowOf(main.progress.getListView()).performItemClick(0);
		Apps.choose(0);
		state(0, 2);
		assertArrayEquals(big, Servers.read(to));
		// Shows that the cancel stopped before the end, so the complete file came from the retry.
		org.junit.Assert.assertTrue(partial < big.length);
	}
}
