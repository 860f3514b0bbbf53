/*
 * Backs a file list with java.io.File. getFilesList builds one FileDetails per directory entry.
 * Each changing method reduces its work to one success flag and passes it to termina, which shows
 * an error on false and then reloads the list through filelist, so filelist must be set before any
 * change.
 */
package com.lorlemex.lorlemex;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The device's files. Each change refreshes the list, or shows an error when it fails.
 */
public class LocalListController extends ListController {

	@Override
	public FileListManager getFilesList(String path) {
		FileListManager lista = new FileListManager();
		File[] files = new File(path).listFiles();
		// listFiles gives null when the path is not a readable directory, and the list then stays
		// empty.
		if (files == null)
			return lista;
		for (File file : files) {
			FileDetails details = new FileDetails();
			details.filePath = file.getPath();
			details.fileName = file.getName();
			details.size = file.length();
			details.date = new Date(file.lastModified());
			details.isDirectory = file.isDirectory();
			lista.add(details);
		}
		return lista;
	}

	@Override
	public void makeDirectory(String path) {
		termina(new File(path).mkdir());
	}

	@Override
	public void renameFile(String fullOldPath, String newName) {
		File file = new File(fullOldPath);
		termina(file.renameTo(new File(file.getParent(), newName)));
	}

	@Override
	public void removeSelected(List<FileDetails> selected) {
		boolean ok = true;
		for (FileDetails item : selected)
			ok &= borra(new File(item.filePath));
		termina(ok);
	}

	@Override
	public void moveSelected(List<FileDetails> selected, String destDir) {
		boolean ok = true;
		for (FileDetails item : selected) {
			File file = new File(item.filePath);
			ok &= file.renameTo(new File(destDir, file.getName()));
		}
		termina(ok);
	}

	private boolean borra(File file) {
		// Children go first because File.delete fails on a non-empty folder; only the top folder's
		// delete result is returned.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				borra(child);
		return file.delete();
	}

	private void termina(boolean ok) {
		if (!ok)
			filelist.muestraError("Error");
		filelist.refresh();
	}
}
