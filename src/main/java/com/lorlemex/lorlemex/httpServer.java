/*
 * Runs an embedded HTTP server on port 8080 for the external-storage "lorlemex" folder and the
 * app's web assets. serve dispatches by method and path. "/" returns the index page with the
 * device name filled in. A GET whose path lies in the folder returns a JSON listing or the raw
 * file, and any other GET is served from assets. POST /delete/ removes a file. Any other POST
 * moves an uploaded temp file into the folder the app is showing and records its path. creaZip
 * zips the selected images, resized or not, reporting to an attached progress view.
 */
package com.lorlemex.lorlemex;

import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class httpServer extends NanoHTTPD
{

    int currentfile=0,totalfile=0;
	/**
	 * Absolute paths of stored uploads, in the order they arrived.
	 */
	List<String> upload=new ArrayList<String>();
	LorlemexMainFrameActivity main;
    File rutaTmp;
	public ProgressView progress; 
    LocalListController locallist;

	public httpServer(LorlemexMainFrameActivity main)
			throws IOException {
		super(8080, main.rutatmp,main.rutatmp.getAbsolutePath());
	
		this.main = main;
		
		locallist=new LocalListController();

		rutaTmp=main.rutatmp;
		if (!rutaTmp.exists())
			rutaTmp.mkdirs();
	}

	public Response serve(String uri, String method, Properties header,
			Properties parms, Properties files) {
		System.out.println(method + " '" + uri + "' "+parms.get("cantidad"));
		if (uri.equals("/")) {
			return this.muestraIndex();
		} else if (method.equals("GET") && uri.startsWith("/")) {

			String ruta = "";
			// The URI's first seven characters are dropped and the rest is treated as a file path,
			// e.g. "/local//sdcard/x" gives "/sdcard/x". URIs of seven characters or fewer list
			// the lorlemex folder.
			if (uri.length()>7)
				ruta=uri.substring(7);
			else
				ruta = Environment.getExternalStorageDirectory().getPath()+"/lorlemex";
			File archivo = new File(ruta);
			// Paths outside the folder, or paths that do not exist, fall through to the asset
			// lookup.
			if (enCarpeta(archivo) && archivo.isDirectory())
				return this.getFilelist(ruta);
			else if (enCarpeta(archivo) && archivo.exists())
			{
				return this.getLocalFile(ruta);
			}
			else
				return this.getarchivo(uri);
		} else if (method.equals("POST") && uri.startsWith("/delete/")) {
			return this.delete(uri);
		} else if (method.equals("POST")) {
			return this.upload(parms, files);
		} else {
			return this.getarchivo(uri);
		}
	}

	private Response delete(String uri) {
		// The eight characters of "/delete/" are dropped to get the path. A failure still answers
		// 200 with the body "ERROR", so clients must check the body.
		String filename=uri.substring(8);
		File f =	new File(filename);
		
		if (enCarpeta(f) && f.exists() && f.delete()) 
		{
			return new Response("200 OK", "text/html", "OK");
		}
		else
		{
			return new Response("200 OK", "text/html", "ERROR");
		}
	}

	/**
	 * The asset name is the URI without its leading slash, and the MIME type comes from the
	 * extension, e.g. "/js/app.js" opens "js/app.js" with extension "js". The result is null for
	 * "/" or for a missing asset.
	 */
	private Response getarchivo(String uri) {
		Response res = null;
		try {
			if (uri.length() > 1) {
				InputStream ims = this.main.getAssets().open(
						uri.substring(1, uri.length()));
				String ext = uri.substring(uri.lastIndexOf('.') + 1,
						uri.length()).toLowerCase();
				String tipoMime = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(ext);
				res = new Response("200 OK", tipoMime, ims);
			}
		} catch (IOException e) {
			Log.e("message: ", e.getMessage());
		}

		return res;
	}

	/** True for the shared lorlemex folder and what lies in it. */
	private boolean enCarpeta(File f) {
		try {
			return FileListActivity.isInsideFolder(new File(Environment.getExternalStorageDirectory(), "lorlemex"), f);
		} catch (IOException e) {
			return false;
		}
	}

	private Response upload(final Properties parms, Properties files) {

        // "Filedata" maps to the temp file holding the upload body. Without it, the method returns
        // a null response.
        String temppath = files.getProperty("Filedata");

        if (temppath==null) {
        	Log.i("WEB","ERROR NULL files");
        	return null;
        }
        File temp =new File(temppath);
        
		int cantidad = 0;
		// The file list is refreshed only when cantidad equals 1.
		if (parms.get("cantidad")!=null)		{
			cantidad = Integer.parseInt( parms.get("cantidad").toString());
		}

		String filename = parms.getProperty("Filename");		
		// the name alone, so that the file stays in the shown folder
		File f2 = new File(main.filelistview.path, new File(filename).getName());		
		String ext="";
		// ext stays empty when the name has no dot or ends with one.
		if (filename.lastIndexOf('.')>=0 && filename.lastIndexOf('.')+1<filename.length())
			ext = filename.substring(filename.lastIndexOf('.') + 1,
				filename.length()).toLowerCase();
		
		// pick a free name by appending a counter
		if (f2.exists()) {
			// For example, if "a.jpg" exists, "a 1.jpg", then "a 2.jpg" and so on are tried until
			// a name is free.
			String name=f2.getName();
			String name2=f2.getName();
			
			if (ext.length()>0)
				name2=name.substring(0,name.lastIndexOf("."));
			int id=1;
			while (f2.exists()) { 
				f2=new File(main.filelistview.path,name2+" "+id+"."+ext.toLowerCase());
				id++;
			}
		}

        // The temp file is moved into place. If the rename fails, the answer is "ERROR" and
        // nothing is recorded.
        if (!temp.renameTo(f2))
        	return new Response("200 OK", "text/html", "ERROR");
    	upload.add(f2.getAbsolutePath());
    	
		if (cantidad==1) {
			 main.filelistview.refresh();
		}

		return new Response("200 OK", "text/html", "OK");

	}


	/**
	 * Each step divides by 1024 and switches unit at 1023, e.g. 1536 gives "1.5 KB" and 1023 gives
	 * "1.0 KB". The int overload below follows the same steps.
	 */
	private String stringFromFileSize(long theSize) {
		float floatSize = theSize;

		if (theSize < 1023) {
			return String.format("%d bytes", theSize);
		}
		floatSize = floatSize / 1024;

		if (floatSize < 1023) {
			return String.format("%1.1f KB", floatSize);
		}
		floatSize = floatSize / 1024;

		if (floatSize < 1023) {
			return String.format("%1.1f MB", floatSize);
		}
		floatSize = floatSize / 1024;

		return String.format("%1.1f GB", floatSize);
	}

	private String escapeJson(String value) {
		if (value == null)
			return null;
		// Backslashes are escaped first so the backslashes added for quotes are not doubled. No
		// other characters are escaped.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private Response getFilelist(String ruta) {
		if (ruta.length() == 0)
			ruta = Environment.getExternalStorageDirectory()
					.getPath()+"/lorlemex";

		String datos="";
		// The JSON is built by concatenation. Every entry ends with a comma, and the last one is
		// cut before closing.
		datos += String.format("{\"currentDir\":\"%s\",\"files\":[",escapeJson(ruta));
		
		FileListManager lista = this.locallist.getFilesList(ruta);
		        
		lista.ordena(0,true);
		for (int i=0; i<lista.size();i++)
		{
			FileDetails file=lista.get(i);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(main.getApplicationContext());
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(main.getApplicationContext());
			
			String fecha="";
			if (file.date!=null) {
				fecha=dateFormat.format(file.date)+" "+timeFormat.format(file.date);
			}
			
			String type="FILE";
			if (file.isDirectory)
				type="FOLDER";
			
		// id is the entry's index in the sorted listing. Dates use the device's locale formats.
		datos += String
				.format("{\"name\":\"%s\",\"tam\":\"%s\",\"date\":\"%s\",\"type\":\"%s\",\"path\":\"%s\",\"id\":%d},",escapeJson(file.fileName),
						stringFromFileSize(file.size), fecha,type,escapeJson(file.filePath),i);			
		}
		
		if (lista.size() > 0) {
			datos = datos.substring(0, datos.length() - 1);
			datos += "]}";
		} else
			datos += "]}";
		return new Response("200 OK", "text/html", datos);
	}

	/**
	 * Returns null when the file cannot be opened, and the caller passes that null on as the
	 * response.
	 */
	private Response getLocalFile(String filepath) {

		FileInputStream fis = null;
		Response resp=null;
		if (filepath!=null) {
			try {
				fis = new FileInputStream(filepath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			if (fis!=null) 
				resp=new Response("200 OK", "application/octet-stream", fis);
		}
		return resp;

	}

	private Response muestraIndex() {
		String html = null;

		try {
			InputStream ims = this.main.getAssets().open("index.html");
			// The whole asset is read in one read sized by available(). The "%%deviceName%%"
			// placeholder is then replaced with Build.DEVICE.
			byte[] buffer = new byte[ims.available()];
			ims.read(buffer);

			html = new String(buffer);
			ims.close();

		} catch (IOException e) {
			return null;
		}

		html = html.replace("%%deviceName%%", Build.DEVICE);

		return new Response("200 OK", "text/html", html);

	}

	private String stringFromFileSize(int theSize) {

		float floatSize = theSize;

		if (theSize < 1023) {
			return String.format("%d bytes", theSize);
		}

		floatSize = floatSize / 1024;
		if (floatSize < 1023) {
			return String.format("%1.1f KB", floatSize);
		}

		floatSize = floatSize / 1024;
		if (floatSize < 1023) {
			return String.format("%1.1f MB", floatSize);
		}

		floatSize = floatSize / 1024;

		return String.format("%1.1f GB", floatSize);
	}


	/**
	 * The progress display is started on the UI thread. With small, each image is resized to width
	 * 960 into the temp folder; otherwise the originals are used. Either way the result is zipped
	 * to photos-med.zip in the temp folder. The percentage is set before each image, e.g. the
	 * third of four shows 50.
	 */
	public Response creaZip(boolean small) {
		
		Response resp=null;
		float width=960;
		
		String ficheros[] = new String[main.selectedImages.size()];
		ImageResize resize=new ImageResize(rutaTmp);
		main.runOnUiThread(new Runnable(){
			public void run() {
				main.muestraProgresoWeb();
			}
		});

		try {
			// The pause comes before this.progress is read. The field stays null-checked
			// throughout because it may still be unset.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (this.progress!=null)
		this.progress.setTexto(this.progress.getResources().getString(R.string.SAVINGZIP));
		
		if (small) 
		{
		for (int i=0;i<main.selectedImages.size();i++) {
			if (this.progress!=null)
			this.progress.setTextonum(i+1, main.selectedImages.size());
			int cont = (int) (((float) i / main.selectedImages.size()) * 100);
			if (this.progress!=null)
			this.progress.actualizaProgreso(cont);
			String filename=main.selectedImages.get(i);
			File newFile=resize.resize(filename,width);
			ficheros[i]=newFile.getAbsolutePath();
		}
		}
		else
		{
		for (int i=0;i<main.selectedImages.size();i++) {
			if (this.progress!=null)
				this.progress.setTextonum(i+1, main.selectedImages.size());
			int cont = (int) (((float) i / main.selectedImages.size()) * 100);
			if (this.progress!=null)
			this.progress.actualizaProgreso(cont);
			String filename=main.selectedImages.get(i);
			ficheros[i]=filename;
			
		}

		}
		if (this.progress!=null)
		this.progress.setTexto(this.progress.getResources().getString(R.string.ZIPPING));
		File f = new File(rutaTmp,"/photos-med.zip");
		CompressZip zip=new CompressZip(ficheros, f.getAbsolutePath(),this.progress);
		
		zip.zip(small);
		
		FileInputStream fis=null;
		try {
			fis = new FileInputStream(f);
			resp = new Response("200 OK", "application/octet-stream", fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
        System.out.println("TERMINA");
        if (this.progress!=null)
        	this.progress.cierraProgreso();
        // The field is cleared so the next zip does not report to a closed view.
        this.progress=null;

		return resp;
	}


}
