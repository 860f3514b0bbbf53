/*
 * Decodes an image file, scales it to the given width while keeping its aspect ratio, and writes
 * the result as a JPEG at quality 85 into the folder given at construction.
 */
package com.lorlemex.lorlemex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes scaled JPEG copies of images into a temporary folder, under their own names.
 */
public class ImageResize {

	private final File rutaTmp;

	public ImageResize(File rutaTmp) {
		this.rutaTmp = rutaTmp;
	}

	public File resize(String path, float width) {
		Bitmap original = BitmapFactory.decodeFile(path);
		// Height follows the width's ratio: a 4000x3000 image at width 800 gives round(3000 * 800
		// / 4000) = 600.
		int height = Math.round(original.getHeight() * width / original.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(original, (int) width, height, true);
		File destino = new File(rutaTmp, new File(path).getName());
		try (FileOutputStream out = new FileOutputStream(destino)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return destino;
	}
}
