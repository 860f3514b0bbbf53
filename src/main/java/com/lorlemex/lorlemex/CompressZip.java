/*
 * Packs a list of file paths into one zip archive at fast compression, reporting per-file progress
 * to an optional ProgressView and optionally deleting each source once it is written. Each file is
 * streamed through one shared buffer into an entry named by its base name. Paths that do not exist
 * are skipped but still counted in the progress.
 */
package com.lorlemex.lorlemex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressZip {
    private String[] _files;
    private String _zipFile;
    private ProgressView progress;

    private static final int  BUFFER = 20048;

    public CompressZip(String[] files, String zipFile, ProgressView progress) {
        this.progress = progress;
        _files = files;
        _zipFile = zipFile;
    }

    public void zip(boolean delSrc){
        try  {
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Level 1 is the fastest deflate setting, trading archive size for speed.
            out.setLevel(1);
            byte data[] = new byte[BUFFER];

            for(int i = 0; i < _files.length; i++) {
                if (progress != null)
                    progress.setTextonum(i+1, _files.length);
                // This is the percent done before file i: with 4 files, i=2 gives 50, so the loop
                // never reports 100.
                int p = (int) ((i/(float)_files.length)*100);
                if (progress != null)
                    progress.actualizaProgreso(p);

                File src=new File(_files[i]);
                if (src.exists()) {
                    FileInputStream fi = new FileInputStream(_files[i]);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                    // entry named after the file name only, without its directory
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    // Two paths with the same base name give a duplicate entry. Its ZipException
                    // lands in the catch below and stops the remaining files.
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                    // The source is deleted only after its whole content has been copied into the
                    // entry.
                    if (delSrc)
                        src.delete();
                }
            }

            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
