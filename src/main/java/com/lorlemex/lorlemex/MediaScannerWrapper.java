package com.lorlemex.lorlemex;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.List;

/**
 * Has the media scanner index received files, so the gallery shows them.
 */
public class MediaScannerWrapper {

	private final Context context;
	private final List<String> paths;

	public MediaScannerWrapper(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	public void scan() {
		MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
	}
}
