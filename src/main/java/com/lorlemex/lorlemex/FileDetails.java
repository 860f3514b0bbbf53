/*
 * Holds one remote listing entry built by FTPController.getFilesList, with its path, name, size,
 * date and a selection flag, and maps its extension to a drawable icon. getImageId relies on
 * getExtension, which reads fileName, so fileName must be set before either method is called.
 */
package com.lorlemex.lorlemex;

import java.util.Date;
import java.util.Locale;

public class FileDetails {

    public boolean isDirectory;
    public boolean isSelected;
    public String filePath;
    public String fileName;
    public long size;
    public Date date;
    
    public String getExtension()
    {
    	String res = "";
    	
    	// Uses the last dot and needs it after the first character, so "a.tar.gz" gives "gz",
    	// while "README" and ".profile" give an empty extension.
    	int index = this.fileName.lastIndexOf('.');
    	if (index>0)
    	{
    		res = this.fileName.substring(index+1);
    	}
    	
    	return res;
    }
    
    public int getImageId()
    {
    	int res = R.drawable.file_unknown;
    	
    	// Uppercasing with Locale.ROOT makes the match ignore case the same way in every device
    	// locale, e.g. "photo.JpG" maps to the JPG icon.
    	String ext = getExtension().toUpperCase(Locale.ROOT);
    	
	    // Directories get the folder icon whatever their name. Unlisted extensions, including an
	    // empty one, keep file_unknown.
	    if (isDirectory)
	    {
	    	  res = R.drawable.folder;
	    }
	    else if (ext.equals("AVI"))
    	      res = R.drawable.file_avi;
        else if (ext.equals("3GP"))
    	      res = R.drawable.file_3gp;
        else if (ext.equals("MKV"))
    	      res = R.drawable.file_mkv;
        else if (ext.equals("MP4"))
    	      res = R.drawable.file_mp4;
        else if (ext.equals("MOV"))
    	      res = R.drawable.file_mov;
        else if (ext.equals("MP3"))
    	      res = R.drawable.file_mp3;
        else if ((ext.equals("AAC"))||(ext.equals("M4A"))||(ext.equals("M4P")))
    	      res = R.drawable.file_aac;
        else if (ext.equals("TXT"))
    	      res = R.drawable.file_txt;
        else if (ext.equals("WMA"))
    	      res = R.drawable.file_wma;
        else if (ext.equals("ZIP"))
    	      res = R.drawable.file_zip;
        else if (ext.equals("RAR"))
    	      res = R.drawable.file_rar;
        else if (ext.equals("PDF"))
    	      res = R.drawable.file_pdf;
        else if ((ext.equals("PPT"))||(ext.equals("PPS")))
    	      res = R.drawable.file_ppt;
        else if ((ext.equals("PPTX"))||(ext.equals("PPSX")))
    	      res = R.drawable.file_pptx;
        else if ((ext.equals("XLS")))
          res = R.drawable.file_xls;
        else if ((ext.equals("XLSX")))
          res = R.drawable.file_xlsx;
        else if ((ext.equals("DOC")))
          res = R.drawable.file_doc;
        else if ((ext.equals("DOCX")))
          res = R.drawable.file_docx;
        else if ((ext.equals("PNG")))
          res = R.drawable.file_png;
        else if ((ext.equals("RTF")))
          res = R.drawable.file_rtf;
        
        else if ((ext.equals("JPG")))
              res = R.drawable.file_jpg;
        else if ((ext.equals("JPEG")))
		      res = R.drawable.file_jpg;
        else if ((ext.equals("BMP")))
              res = R.drawable.file_bmp;
        else if ((ext.equals("PCX")))
        	  res = R.drawable.file_pcx;
        
        else if ((ext.equals("C")))
      	  	  res = R.drawable.file_text;
    	
    	return res;
    }
}
