/*
 * Browses, changes and transfers files on a WebDAV server through the Sardine client, filling the
 * app's file list and progress views. webDavinit must succeed first, because it sets domain, user
 * and pass from the shared preferences. Each later call opens a client with those credentials and
 * forms URLs as domain plus the path, with spaces turned into %20. Rename, mkdir, delete and move
 * run on their own threads and refresh the list when done. Downloads copy through commons-net
 * Util.copyStream and uploads read through SizeInputStream, both updating progressdetail.
 */
package com.lorlemex.lorlemex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import de.aflx.sardine.DavResource;
import de.aflx.sardine.Sardine;
import de.aflx.sardine.SardineFactory;
import de.aflx.sardine.impl.io.ConsumingInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

public class WebDAVController extends ListController {

	/**
	 * View told to redraw each time a transfer step is recorded.
	 */
	public ProgressViewController progress=null;
	/**
	 * Record of the running transfer; both transfer paths write its percentage, speed and
	 * remaining time.
	 */
	ProgressDetails progressdetail;
	SizeInputStream sizeinput;
	/**
	 * Set by cancel; ftpDownload reads it after the copy and clears it.
	 */
	public boolean cancelado;
	
	String domain;
	String user;
	String pass;
	
	/**
	 * When no setting is stored, it loads fixed defaults, shows the login view and returns false.
	 * Otherwise it builds the server address and returns true.
	 */
	public boolean webDavinit(){
		//obtenemos datos de conexion de Settings
    	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(main.getApplicationContext());
		domain=myPrefs.getString("domain", "");
		user=myPrefs.getString("user", "");
		pass=myPrefs.getString("pass", "");
		if(domain.length()==0 && user.length()==0 && pass.length()==0){
			domain="https://server001.files.example/remote.php/webdav";
			user="YOUR_USER";
			pass="YOUR_PASSWORD";
			main.muestraLogin();
			return false;
		}
		// An empty domain with the other settings present uses the fixed default address; a
		// non-empty one is used as a name inside an http host with port 8000.
		if(domain.length()==0)domain="https://server001.files.example/remote.php/webdav";
		else domain="http://"+domain+".files.example"+":8000";
		return true;
	}
	
	/**
	 * Lists one remote folder. The loop starts at 1, skipping the first resource returned, and
	 * drops folders named webdav or Rumpus_Thumbs and files starting with .DS_Store. If the
	 * listing fails, it shows an error and returns whatever was collected so far.
	 */
	@Override
	public FileListManager getFilesList(String home) {
		FileListManager tmp=new FileListManager();
		Sardine sardine = SardineFactory.begin(user, pass);
        List<DavResource> resources=null;
        try {
        	resources=sardine.list(domain+home.replace(" ","%20"));
			//inicia datos de conexion
			SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(main.ftplistview.getActivity());
			// A successful listing marks the login as working, and the flag is written only once.
			boolean islogin=myPrefs.getBoolean("islogin", false);
			if(!islogin){
				SharedPreferences.Editor editor = myPrefs.edit();
		        editor.putBoolean("islogin",true);
		        editor.commit();
			}
			for(int num=1;num<resources.size();num++){
				boolean isdir=resources.get(num).isDirectory();
				String filename=resources.get(num).getName();
				if((isdir && !filename.equals("webdav") && !filename.equals("Rumpus_Thumbs")) || (!isdir && !filename.startsWith(".DS_Store"))){
					FileDetails tmpdetail=new FileDetails();
					// At the root the path becomes "/name", otherwise home + "/" + name; for
					// example, home "/docs" and "a.txt" give "/docs/a.txt".
					if(home==null || home.equals("/"))tmpdetail.filePath="/"+ resources.get(num).getName();
					else tmpdetail.filePath=home+"/"+filename;
				tmpdetail.fileName=resources.get(num).getName();
				tmpdetail.size=resources.get(num).getContentLength();
				tmpdetail.isDirectory=isdir;
				tmpdetail.date=resources.get(num).getModified();
				tmp.add(tmpdetail); 
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			filelist.muestraError("Error");
		}
        if(resources!=null){
        for (DavResource resource : resources) {
            System.out.println(resource);
		}
        }
		return tmp;
	}

	/**
	 * Keeps the file in its folder: orig "/a/b.txt" with dest "c.txt" moves to "/a/c.txt".
	 */
	@Override
	public void renameFile(final String orig, final String dest) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Sardine sardine=SardineFactory.begin(user, pass);
					String destino=new File(new File(orig).getParent(), dest).getPath();
					// Only spaces are escaped in both URLs.
					sardine.move(domain+orig.replace(" ","%20"), domain+destino.replace(" ","%20"));
					filelist.refresh();
				}catch (IOException e) {filelist.muestraError("Error"); e.printStackTrace();}
			}
		}).start();
	}

	/**
	 * Creates the folder at domain + "/" + the path on a background thread, then refreshes the
	 * list.
	 */
	@Override
	public void makeDirectory(final String newDirPath) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Sardine sardine=SardineFactory.begin(user, pass);
					sardine.createDirectory(domain+"/"+newDirPath.replace(" ","%20"));
					filelist.refresh();
				}catch (IOException e) {filelist.muestraError("Error"); e.printStackTrace();}
			}
		}).start();
	}
	
	/**
	 * Deletes the selected paths in order; an error stops the loop and skips the refresh, and
	 * deletions already done stay done.
	 */
	@Override
	public void removeSelected(final List<FileDetails> selected) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Sardine sardine=SardineFactory.begin(user, pass);
				try {
					for(FileDetails item : selected){
						sardine.delete(domain+item.filePath.replace(" ","%20"));
					}
					filelist.refresh();
				} catch (IOException e) {filelist.muestraError("Error");e.printStackTrace();}
			}
		}).start();
	}
	
	/**
	 * Moves each item into dest under its own name, so "/a/x.jpg" with dest "/b" becomes
	 * "/b/x.jpg"; a failure stops the remaining moves.
	 */
	@Override
	public void moveSelected(final List<FileDetails> detailfile, final String dest) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Sardine sardine=SardineFactory.begin(user, pass);
				try {
					for(FileDetails item : detailfile){
						String destino=new File(dest, item.fileName).getPath();
						sardine.move(domain+item.filePath.replace(" ","%20"), domain+destino.replace(" ","%20"));
					}
					filelist.refresh();
				} catch (IOException e) {filelist.muestraError("Error");e.printStackTrace();}
			}
		}).start();
	}

	/**
	 * Streams of the current transfer, kept in fields so that cancel can close them from another
	 * thread.
	 */
	InputStream source=null;
	OutputStream destination=null;

	/** Ends the running transfer by closing its streams; it then ends as cancelled. */
	public void cancel(){
		cancelado=true;
		Util.closeQuietly(source);
		Util.closeQuietly(destination);
	}

	/**
	 * Bytes counted before the current read; ftpUpload resets it and ftpupdateUpload adds to it.
	 */
	long prevprogress=0;
	/**
	 * Downloads rutaRemota to rutaLocal. It returns true after a full copy, and false on any
	 * exception (including streams closed by cancel) or when cancelado was set.
	 */
	public boolean ftpDownload(final ProgressDetails detail){
		try {
			progressdetail=detail;
			Sardine sardine=SardineFactory.begin(user, pass);
			String ruta=detail.rutaRemota.replace(" ","%20");
			// One leading slash is removed because a '/' is added after domain.
			if(ruta.startsWith("/"))ruta=ruta.substring(1,ruta.length());
			ConsumingInputStream stream=sardine.get(domain+"/"+ruta);
			source = new BufferedInputStream(stream, 32000);
			destination = new FileOutputStream(detail.rutaLocal);
	         // Copies with a 32000-byte buffer and a stream size of -1 (unknown); progress comes
	         // only through the listener.
	         Util.copyStream(source, destination, 32000, -1, new CopyStreamAdapter() {
	
	            @Override
	            public void bytesTransferred(long totalBytesTransferred,
	                    int bytesTransferred, long streamSize) {
	            	long totalprogress=prevprogress+totalBytesTransferred;
	        		// Records progress only after more than 10240 new bytes or at completion; with
	        		// progreso 0, the first update comes at 10241 bytes.
	        		if((totalprogress-10240>detail.progreso || totalprogress>=progressdetail.tam)){
	        			progressdetail.estado=1;
	        			progressdetail.porcent=(int) (((float)totalprogress/detail.tam)*100.0);
	        			progressdetail.progreso=totalprogress;
	        			// The first recorded step only starts the timing window; later steps
	        			// compute speed once a second has passed.
	        			if(progressdetail.inicial!=null){
	        				double tiempo=(double)(new Date().getTime()-progressdetail.inicial.getTime());//miliseconds
	        				tiempo=tiempo/1000;
	        				// Example: 512000 bytes in 2 s give 250 KB/s, and with 1024000 bytes
	        				// left, falta is 1000/250 = 4 seconds.
	        				if(tiempo>=1){
	        					progressdetail.vel=(double)(totalprogress-progressdetail.transferido)/1024/tiempo;
	        					progressdetail.falta=(int) (((double)(progressdetail.tam-totalprogress)/1024)/progressdetail.vel);
	        					progressdetail.inicial=new Date();
	        					progressdetail.transferido=totalprogress;
	        				}
	        			}
	        			else {progressdetail.inicial=new Date();progressdetail.transferido=totalprogress;}
	        			progress.actualizaProgreso();
	        		}
	                Log.d("FTP", String.format("%s %.2fMB/%.2fMB\r",
	                		detail.rutaLocal,
	                		(float)(totalBytesTransferred/1024.),
	                		(float)(detail.tam/1024)));
	            }
	         });
	         // cancelado is cleared here so the next transfer starts uncancelled.
	         if(cancelado){
	        	 cancelado=false;
	        	 return false;
	        }
			return true;
		} catch (Exception e) {e.printStackTrace();
			Log.d("FTP", "download failed "+e.getMessage());
			return false;
		} finally {
			// the connection and the local file end with the download
			Util.closeQuietly(source);
			Util.closeQuietly(destination);
		}
	}
	
	/**
	 * Uploads rutaLocal to the remote path. The put runs only when the name is missing from the
	 * current listing or accion is 0; otherwise nothing is sent and true is returned.
	 */
	public boolean ftpUpload(ProgressDetails detail){			
		progressdetail=detail;
		try {
			source = new FileInputStream(detail.rutaLocal);
			File f=new File(detail.rutaLocal);
			// Reset because ftpupdateUpload adds every read to it.
			prevprogress=0;
			sizeinput=new SizeInputStream(source,(int)f.length());
			Sardine sardine=SardineFactory.begin(user, pass);
			if(main.ftplistview.listmanager.existe(detail.filename)==null || detail.accion==0){
				// All leading slashes are removed before the single '/' is added.
				String ruta=detail.rutaRemota.replace(" ","%20");
				while(ruta.startsWith("/"))ruta=ruta.substring(1,ruta.length());
				sardine.put(domain+"/"+ruta, sizeinput);
			}
	        return true;
		} catch (Exception e) {e.printStackTrace(); Log.d("FTP", "upload failed exception");}
		finally {Util.closeQuietly(source);}
		// After an exception, an upload that had already reached 100 percent still counts as done.
		if(progressdetail.porcent>=100)return true;	
		return false;
	}

	/**
	 * Called by SizeInputStream after each read with the count read. The count is added to
	 * prevprogress every time, but progressdetail and the view change only under the same
	 * 10240-byte rule used for downloads.
	 */
	public void ftpupdateUpload(int byte2read){
		long totalprogress=prevprogress+byte2read;
		if((totalprogress-10240>progressdetail.progreso || totalprogress>=progressdetail.tam)){
			progressdetail.estado=1;
			progressdetail.porcent=(int) (((float)totalprogress/progressdetail.tam)*100.0);
			progressdetail.progreso=totalprogress;
			Log.d("ftp","actualiza subida: "+progressdetail.porcent);
			if(progressdetail.inicial!=null){
				double tiempo=(double)(new Date().getTime()-progressdetail.inicial.getTime());//miliseconds
				tiempo=tiempo/1000;
				if(tiempo>=1){
					progressdetail.vel=(double)(totalprogress-progressdetail.transferido)/1024/tiempo;
					progressdetail.falta=(int) (((double)(progressdetail.tam-totalprogress)/1024)/progressdetail.vel);
					progressdetail.inicial=new Date();
					progressdetail.transferido=totalprogress;
				}
			}
			else {progressdetail.inicial=new Date();progressdetail.transferido=totalprogress;}
			progress.actualizaProgreso();
		}	
		prevprogress=totalprogress;
	}
	
	
	
	 /**
	  * Wraps the upload stream so that each read reports its byte count to ftpupdateUpload;
	  * available returns the given file size minus the bytes read so far.
	  */
	 class SizeInputStream extends InputStream { 
		private InputStream in = null;
		private int size = 0;
		private int leidos = 0; 
		public SizeInputStream(InputStream _in, int filesize) { 
		this.in = _in; 
		this.size = filesize; 
		} 
		@Override
		public int available() { 
		return size - leidos; 
		} 
		@Override
		public int read() throws IOException { 
		int data = in.read(); 
		if (data != -1) { leidos++; } 
		// Single-byte reads report 1, or 0 at the end of the stream.
		ftpupdateUpload(data != -1 ? 1 : 0);
		return data; 
		} 
		@Override
		public int read(byte [] buffer) throws IOException { 
		int size = in.read(buffer); 
		leidos += size; 
		ftpupdateUpload(size);
		return size; 
		} 
		@Override
		public int read(byte [] buffer, int offset, int length) throws IOException { 
		int size = in.read(buffer, offset, length); 
		leidos += size; 
		ftpupdateUpload(size);
		return size; 
		} 
	} 
	
}
