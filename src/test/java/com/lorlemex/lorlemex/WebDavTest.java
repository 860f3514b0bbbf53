package com.lorlemex.lorlemex;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebDAV against rclone on 127.0.0.1:8000. */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest extends RemoteBase {

	{
		webdav = true;
	}

	@Override
	AutoCloseable serve(File home, int bytesPerSecond) throws Exception {
		return Servers.rclone(home, "--user", "u", "--pass", "p");
	}

	@Test
	public void browsesAndChangesRemoteFiles() throws Exception {
		browsesAndChanges();
	}

	@Test
	public void wrongPasswordShowsItsError() throws Exception {
		start(0);
		open("test", "u", "wrong");
		error("Error");
	}

	@Test
	public void downloadsAndUploadsByteForByte() throws Exception {
		start(0);
		byte[] up = Servers.random(5000);
		Servers.write(new File(Apps.lorlemex(), "up.bin"), up);
		open("test", "u", "p");
		shown("docs,empty,a.bin");
		transfer(remote, 2);
		state(0, 2);
		assertArrayEquals(Servers.read(new File(home, "a.bin")), Servers.read(new File(Apps.lorlemex(), "a.bin")));

		shown(main.filelistview, "a.bin,up.bin");
		transfer(main.filelistview, 1);
		state(1, 2);
		assertArrayEquals(up, Servers.read(new File(home, "up.bin")));
	}
}
