package com.lorlemex.lorlemex;

import java.util.List;

/**
 * Lists and changes the files of one place, the device or a remote account, for a FileListActivity.
 */
public abstract class ListController {

	public LorlemexMainFrameActivity main;
	public FileListActivity filelist;
	public String currentDir;

	public abstract FileListManager getFilesList(String path);

	public abstract void makeDirectory(String path);

	public abstract void renameFile(String fullOldPath, String newName);

	public abstract void removeSelected(List<FileDetails> selected);

	public abstract void moveSelected(List<FileDetails> selected, String destDir);
}
