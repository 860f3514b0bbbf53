/*
 * Wraps one Apache Commons Net FTPClient for the app's file browser. It logs in with a domain,
 * user and password read from the default SharedPreferences, lists remote folders into a
 * FileListManager, and creates, renames, moves and deletes entries. Most operations first probe
 * the control connection with NOOP and call ftpConnect again when the probe fails, because
 * ftpConnect replaces mFTPClient and transfers disconnect when they finish. UI operations run on
 * new threads and report back through filelist. Transfers fill a shared ProgressDetails and keep
 * their streams in fields that cancel() closes from another thread. When main.enterprise is set,
 * remote paths get a /files prefix.
 */
package com.lorlemex.lorlemex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

/**
 * mFTPClient may be null after a failed connect or login, so callers test it again after calling
 * ftpConnect.
 */
public class FTPController extends ListController { 

    /**
     * Starts with an unconnected client so the isConnected checks have an object to call before
     * the first login.
     */
    FTPController() 
    {
    	super();
    	
        // create a new ftp client object
        mFTPClient = new FTPClient();
    }

    /**
     * Raised by ftpAbort and cancel. At the end of a transfer, ftpDownload returns false and
     * clears it, and ftpUpload returns false while it is set.
     */
    public boolean cancelado;
    /**
     * Replaced on every ftpConnect and set to null when the connect or login fails.
     */
    public FTPClient mFTPClient = null;
    /**
     * Progress view that the copy listeners and cancel refresh through actualizaProgreso.
     */
    public ProgressViewController progress=null;

    /**
     * Progress record of the transfer in flight, shared by the copy listeners and cancel.
     */
    ProgressDetails progressdetail;
    /**
     * Kept in fields with source so that cancel can close the running transfer's streams from its
     * own thread.
     */
    OutputStream destination;
    InputStream source;
    
    /**
     * Method to connect to the FTP server using the stored domain, user and password
     *     reply true or false
     */
    public boolean ftpConnect()
    {
    	try 
    	{
    	    // Connection data comes from the default preferences of the list view's activity, and
    	    // absent keys read as empty strings.
    	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LorlemexMainFrameActivity.ftplistview.getActivity());
    	    String domain = prefs.getString("domain","");
    	    String user = prefs.getString("user","");
    	    String pass = prefs.getString("pass","");
    	    
    		// The login screen is shown only when all three values are empty. Any non-empty value
    		// goes on to a connection attempt.
    		if ((domain.length()==0)&&(user.length()==0)&&(pass.length()==0))
    		{
    			// no connection data stored: ask the user to log in
    			main.muestraLogin();
    			return false;
    		}
    		// An empty domain selects a fixed default host. Otherwise the domain is joined with a
    		// dot in front of a fixed suffix.
    		String host = domain.length()==0?"server001.ftp-service.example":domain+".ftp-service.example";
    		
	        // create a new ftp client object
	        mFTPClient = new FTPClient();
	        
	        // Ten-second limits on connecting and on socket reads keep an unresponsive server from
	        // blocking the calling thread indefinitely.
	        mFTPClient.setConnectTimeout(10000);
	        mFTPClient.setDefaultTimeout(10000);
	        // Set before connect so the control channel, and with it the file names in listings,
	        // is decoded as UTF-8.
	        mFTPClient.setControlEncoding("UTF-8");
	        
	        // connect to the server
	        mFTPClient.connect(host,21);
	 
	        // let's check the reply code - are we successful?
	        int reply = mFTPClient.getReplyCode();
	        // A greeting that is not a 2xx completion skips login and falls through to the
	        // disconnect at the end, which returns false.
	        if(FTPReply.isPositiveCompletion(reply)) 
	        {
	            boolean status = mFTPClient.login(user, pass);
	            if (status)
	            {
		        	// islogin records that a login has succeeded, and it is written only when its
		        	// value changes.
		        	boolean islogin = prefs.getBoolean("islogin", false);
		        	if (!islogin)
		        	{
		        	    SharedPreferences.Editor edit = prefs.edit();
		        	    edit.putBoolean("islogin",true);
		        	    edit.commit();
		        	}
		                mFTPClient.setAutodetectUTF8(true);
	            }
		            else
		            {
		        	    // A refused login clears islogin, closes the socket and leaves mFTPClient
		        	    // null, so callers see no connection.
		        	    LorlemexMainFrameActivity.ftplistview.muestraError("User or password error");
		        	    SharedPreferences.Editor edit = prefs.edit();
		        	    edit.putBoolean("islogin",false);
		        	    edit.commit();
		        	   
		                mFTPClient.disconnect();
		                mFTPClient = null;
		            }
	            return status;
	        }
    	}
    	catch(Exception e) 
        {
            // A connect or login exception is shown to the user, and the shared cleanup below
            // still runs.
            e.printStackTrace();

            // handle the error
		    LorlemexMainFrameActivity.ftplistview.muestraError("Could not connect");
            Log.d("FTP", "Error: could not connect to host");
        }
    	
    	// a refused greeting or a failed connect leaves no socket open
    	try {
    		if (mFTPClient != null)
    			mFTPClient.disconnect();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	// Null marks the failure for callers such as getFilesList, which test mFTPClient after
    	// calling ftpConnect.
    	mFTPClient = null;
        return false;
    }

	/**
	 * Probes the link with a NOOP, and any exception, including one from a null client, means not
	 * connected. The reply code is only logged, so a negative reply still counts as connected.
	 */
	private boolean isConnected() 
	{
		try
		{
			int reply = mFTPClient.sendCommand(FTPCmd.NOOP);
			Log.d("FTP","reply:"+reply);
		}
		catch (Exception e)
		{
			Log.d("FTP","no conectado.");
			return false;
		}

		return true;
	}
    
    /**
     * Method to disconnect from the FTP server
     * @return true or false
     */
    public boolean ftpDisconnect() {
        try {
        	// A null client counts as already disconnected and returns true. Logout is sent before
        	// the socket is closed.
        	if(mFTPClient != null)
        	{
	            mFTPClient.logout();
	            mFTPClient.disconnect();
        	}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FTP", "Error occurred while disconnecting from ftp server.");
        }
         
        return false;
    }
  
    /**
     * Method to cancel current file operation
     * @return true or false
     */
    public boolean ftpAbort() {
    	// The flag is set before ABOR so the transfer reports failure even if abort() throws and
    	// this method returns false.
    	cancelado=true;
        try {
	        return mFTPClient.abort();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * Method to get current working directory
     * @return current working directory or null if error
     */
    public String ftpGetCurrentWorkingDirectory() {
        String workingDir = null;
        try {
            workingDir = mFTPClient.printWorkingDirectory();
        } catch(Exception e) {
            Log.d("FTP", "Error: could not get current working directory.");
        }
         
        return workingDir;
    }
  
    /**
     * Method to change current directory on server
     * @param dir the directory to change to*/
    public boolean changeDirectory(String dir) {
        try {
            return mFTPClient.changeWorkingDirectory(dir);
        } catch (Exception e) {
            Log.d("FTP", "Error: could not change directory to " + dir);
        }
         
        return false;
    }
 
    /**
     * Method to list all files in a directory
     * @param directoryPath the directory to be listed
     * @return list of files
     */
    public FileListManager getFilesList(String directoryPath) {
        // A new list is returned in every case. With no connection it is empty, and after an
        // exception it holds the entries read so far.
        FileListManager fileArrayList = new FileListManager();
         
        try
        {
        	// Reconnects only when the NOOP probe fails. ftpConnect can leave mFTPClient null,
        	// hence the two checks that follow.
        	if (!isConnected())
        		ftpConnect();
        	if (mFTPClient==null)
        		return fileArrayList;
        	if (!mFTPClient.isConnected())
        		return fileArrayList;
        	
        	// Passive mode makes the client open the data connection. It is set before each
        	// listing because a client newly created by ftpConnect starts in active mode.
        	mFTPClient.enterLocalPassiveMode();
            FTPFile[] fileArray;
            
            // Enterprise accounts are listed under /files, but filePath below keeps the unprefixed
            // path, so removeFile, removeDirectory and the renames add /files again.
            if (!main.enterprise)
            	fileArray = mFTPClient.listFiles(directoryPath);
            else
            	fileArray = mFTPClient.listFiles("/files"+directoryPath);
            
            for (int x=0; x < fileArray.length; x++)
            {
            		String currentFileName = fileArray[x].getName();
            		boolean currentFileIsFile = fileArray[x].isFile();
            		// Skips entries named Rumpus_Thumbs and any name starting with .DS_Store.
            		if ((currentFileName.equals("Rumpus_Thumbs"))||(currentFileName.startsWith(".DS_Store")))
            			continue;
            		
                    FileDetails fileDetails = new FileDetails();
                    // A null or root directory gives "/name". Otherwise one slash joins the two,
                    // e.g. "/docs" and "a.txt" give "/docs/a.txt".
                    if (directoryPath!=null)
                    {
                        if (!directoryPath.equals("/"))
                        	fileDetails.filePath = directoryPath+"/"+ fileArray[x].getName();
                        else
                        	fileDetails.filePath = "/"+ fileArray[x].getName();
                    }
                    else
                    	fileDetails.filePath = "/"+ fileArray[x].getName();
                    fileDetails.fileName = fileArray[x].getName();
                    fileDetails.size = fileArray[x].getSize();
                    // Anything that is not a plain file, such as a symbolic link, is flagged as a
                    // directory.
                    fileDetails.isDirectory = !currentFileIsFile;
                    // The timestamp is copied as a Date. If an entry has none, the exception stops
                    // the loop and the entries already added are returned.
                    fileDetails.date = fileArray[x].getTimestamp().getTime();

                    fileArrayList.add(fileDetails);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return fileArrayList; 
    }
  
    /**
     * Method to create a new directory on FTP server:
     *     parameters: path - path of new directory
     */
    public void makeDirectory(final String path) {
    	
    	// The network calls run on a new thread, and the result reaches the user only through
    	// filelist.
    	Thread thread = new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    	    	try 
    	    	{
	    	    	String new_dir_path = path;
		        	if (!isConnected())
		        		ftpConnect();
		        	if (mFTPClient==null)
		        		filelist.muestraError("Could not create the folder");
		        	if (!mFTPClient.isConnected())
		        		filelist.muestraError("Could not create the folder");
		            if (main.enterprise)
		            {
		                new_dir_path = "/files" + new_dir_path;
		            }
		            // After a successful MKD, a SITE chmod 777 is sent, its reply is not checked,
		            // and the list is refreshed to show the new folder.
		            boolean res = mFTPClient.makeDirectory(new_dir_path);
		            if (res)
		            {
			            mFTPClient.sendSiteCommand("chmod 777 " + new_dir_path);
			            filelist.refresh();
		            }
		            else
		            	filelist.muestraError("Error");
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
	    	}
        });
    	thread.start();
    }
  
    /**
     * Method to delete a directory on FTP server:
     *     parameters: dirPath - path of directory
     */
    public boolean removeDirectory(String dirPath) {
        try {
            if (main.enterprise)
            {
                dirPath = "/files" + dirPath;
            }
            return mFTPClient.removeDirectory(dirPath);
        } catch (Exception e) {
            Log.d("FTP", "Error: could not remove directory named " + dirPath);
        }
         
        return false;
    }
 
    /**
     * Method to delete a file on FTP server:
     *     parameters: filePath - path of file
     */
    public boolean removeFile(String filePath) {
        try {
        	if (main.enterprise)
        	{
        		filePath = "/files"+filePath;
        	}
            return mFTPClient.deleteFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
         
        return false;
    }
      
    /**
     * Method to rename a file:
     *     parameters: oldFilePath - path of file to be renamed
     *                    newFileName - new name of file
     */
    public void renameFile(final String oldFilePath,final String newFileName) {
        
    	// Runs on a new thread. The new name stays in the old file's folder.
    	Thread thread = new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    	        try
    	        {
    	        	if (!isConnected())
    	        		ftpConnect();
    	        	if ((mFTPClient==null) || (!mFTPClient.isConnected()))
	        			filelist.muestraError("Error");
    	        	else
    	        	{
    	        		// The parent folder is found with java.io.File path rules, so renaming
    	        		// "/docs/a.txt" to "b.txt" targets "/docs/b.txt".
    	        		File f = new File(oldFilePath);
	    	            String parent = f.getParent();
	    	            if (parent==null)
	    	            	parent="/";
	    	            
	    	            boolean result;
	    	            if (!main.enterprise)
	    	            	result = mFTPClient.rename(oldFilePath, parent+"/"+newFileName);
	    	            else
	    	            	result = mFTPClient.rename("/files/"+oldFilePath, "/files/"+parent+"/"+newFileName);
	    	            // A failure shows an error, and a success reloads the list to show the new
	    	            // name.
	    	            if (!result)
	    	            	filelist.muestraError("Error");
	    	            else
	    	            	filelist.refresh();
    	        	}
    	        } catch (Exception e) {
    	            e.printStackTrace();
    	            Log.d("FTP", "Could not rename file: " + oldFilePath + " to: " + newFileName);
    	        }
    		}
    	});
    	thread.start();
    }
      
    /**
     * Method to move a file from FTP server
     *     parameter: ftpFilePath - full path to the file on server to be moved
     *                     newFilePath - path of the destination file
     */
    public Boolean moveFile(String ftpFromFilePath, String ftpToFilePath) {
        // Moving is a rename that keeps the file name, e.g. "/docs/a.txt" moved to "/archive"
        // becomes "/archive/a.txt". It runs on the caller's thread and needs an open connection.
        Boolean success = false;
         
        try {
            boolean result=false;
        	File f = new File(ftpFromFilePath);
        	if (!main.enterprise)
        		result = mFTPClient.rename(ftpFromFilePath,ftpToFilePath +"/"+f.getName());
        	else
        		result = mFTPClient.rename("/files/"+ftpFromFilePath,"/files/"+ftpToFilePath +"/"+f.getName());
            if (result) {
                success = true;
            } else {
                // Logs the server's last reply code to show why the rename was refused.
                Log.d("FTP", "Could not move file: " + ftpFromFilePath + " to: " + ftpToFilePath + " reply: "+mFTPClient.getReplyCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FTP", "Could not move file: " + ftpFromFilePath + " to: " + ftpToFilePath);
        }
         
        return success;
    }

    public void moveSelected(final List<FileDetails> selected,final String movto)
    {
    	// Unlike removeSelected, this does not reconnect, so without a live connection it only
    	// shows an error.
    	Thread thread = new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    	    	boolean ok=true;
    	    	try
            	{
            		if ( (mFTPClient==null) || (!mFTPClient.isConnected()))
            			ok=false;
            		else
            		{
    	                // A failed move does not stop the loop. The remaining entries are still
    	                // moved, and a single error is shown at the end.
    	                for (FileDetails item:selected)
    	                {
    	                	if (!moveFile(item.filePath,movto))
    	                		ok=false;
    	                }
            		}
	            	if (!ok)
	            		filelist.muestraError("Error");
	            	else
	            		filelist.refresh();
            	}
            	catch(Exception e) 
            	{
                    e.printStackTrace();
            	}
    		}
    	});
    	thread.start();
    }
    
    public void removeSelected(final List<FileDetails> selected)
    {
    	// Deletes each selected entry on a new thread, using removeDirectory for directories and
    	// removeFile otherwise. The list is refreshed only when every deletion succeeds, and no
    	// message is shown otherwise.
    	Thread thread = new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    	    	try
            	{
                    boolean ok=true;

                    if (!isConnected())
                    	ftpConnect();
            		if ( (mFTPClient==null) || (!mFTPClient.isConnected()))
        			{
        				ok=false;
        			}
        			else
        			{
		                for (FileDetails item:selected)
		                {
		                	if (!item.isDirectory)
		                	{
			                	if (!removeFile(item.filePath))
			                		ok=false;
		                	}
		                	else
		                	{
		                		if (!removeDirectory(item.filePath))
			                		ok=false;
		                	}
		                }
		    	        if (ok)
		    	        	filelist.refresh();
        			}
            	}
            	catch(Exception e) 
            	{
                    e.printStackTrace();
            	}
    		}
    	});
    	thread.start();
    }
    
    /**
     * Aborts the running transfer, closes its streams and marks the progress as cancelled
     */
    public void cancel() 
    {
    	// ftpDownload and ftpUpload end as cancelled by this flag, whatever the server does.
    	cancelado=true;
        // Runs the abort on its own thread because the transfer thread is blocked in copyStream on
        // the same client.
        Thread thread = new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{

	            try 
	            {
	            	// abor() sends the ABOR command and abort() asks the client to abort. If
	            	// either throws, the closes below are skipped and only the progress reset
	            	// runs.
	            	mFTPClient.abor();
	            	mFTPClient.abort();

	            	// Closing the shared streams makes the copy loop in ftpDownload or ftpUpload
	            	// end with an exception, so the transfer thread leaves through its catch
	            	// block.
	            	if (destination!=null)
	            	{
	            		destination.close();
	            		destination=null;
	            	}
	            	if (source!=null)
	            		source.close();
	            	
	     	        mFTPClient.disconnect();
	            } catch (Exception e) {
	                e.printStackTrace();
	            	
	            	progressdetail.estado=3;
	                progressdetail.vel=0;
	                progressdetail.falta=0;
	                progress.actualizaProgreso();
	                progress.iniciaProgreso();
	            }
	            finally
	            {
	            	// estado 3 marks the transfer as cancelled. Speed and remaining time are
	            	// zeroed, then the view is updated and restarted.
	            	progressdetail.estado=3;
	                progressdetail.vel=0;
	                progressdetail.falta=0;
	                progress.actualizaProgreso();
	                progress.iniciaProgreso();
	            }
    		}
    	});
    	thread.start();
    }
  
    /**
     * Method to download a file from FTP server
     *     parameter: progressdetail - remote and local paths of the file and its transfer progress
     */
    long prevprogress=0;
    /**
     * Downloads rutaRemota into rutaLocal on the calling thread, resuming when the local file
     * exists and accion is non-zero. The prevprogress field holds the resume offset so that the
     * listener's totals cover the whole file.
     */
    public boolean ftpDownload(ProgressDetails progressdetail) {
        try {
        	// Stored first so that cancel() can update this record.
        	this.progressdetail = progressdetail;
        	// Checks the socket state rather than probing with NOOP. A previous transfer leaves
        	// the client disconnected, so this is where it reconnects.
        	if (!mFTPClient.isConnected())
        		ftpConnect();
        	
        	if (mFTPClient==null)
    			return false;
    		if (!mFTPClient.isConnected())
    			return false;
        	
            // Binary type, stream mode, passive data connections and a 4096-byte buffer are set on
            // each call because ftpConnect creates a client with default settings.
            mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
            mFTPClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            mFTPClient.enterLocalPassiveMode();
            mFTPClient.setBufferSize(4096);

            File f = new File(progressdetail.rutaLocal);
            
            // On resume, REST is set to the local length and the file is opened for appending,
            // e.g. a 1000-byte partial file asks the server to start at byte 1000 and writes after
            // it.
            if ((f.exists())&&(progressdetail.accion!=0))
            {
            	mFTPClient.setRestartOffset(f.length());
            	prevprogress=f.length();

                if (!main.enterprise)
                	source = new BufferedInputStream(mFTPClient.retrieveFileStream(progressdetail.rutaRemota),mFTPClient.getBufferSize());
                else
                	source = new BufferedInputStream(mFTPClient.retrieveFileStream("/files/"+progressdetail.rutaRemota),mFTPClient.getBufferSize());
                
                destination = new FileOutputStream(progressdetail.rutaLocal, true);
            }
            else 
            {
                if (!main.enterprise)
                	source = new BufferedInputStream(mFTPClient.retrieveFileStream(progressdetail.rutaRemota),mFTPClient.getBufferSize());
                else
                	source = new BufferedInputStream(mFTPClient.retrieveFileStream("/files/"+progressdetail.rutaRemota),mFTPClient.getBufferSize());
                
            	destination = new FileOutputStream(progressdetail.rutaLocal);
            }
            // Copies until end of stream with size unknown (-1), and the listener runs on this
            // thread after each block.
            Util.copyStream(source, destination, mFTPClient.getBufferSize(),-1,
            	    new CopyStreamAdapter() {
            	        public void bytesTransferred(long totalBytesTransferred,
            	                int bytesTransferred, long streamSize) {
            	        	// Adds the resume offset, so a copy count of 500 after resuming at
            	        	// 1000 is reported as 1500.
            	        	totalBytesTransferred = prevprogress + totalBytesTransferred;
            	        	// Updates at most once per 10240 bytes past the last reported
            	        	// progreso, plus at the end. With progreso 20000, a total of 30000 is
            	        	// skipped and 30241 is reported.
            	        	if ((totalBytesTransferred-10240>progressdetail.progreso)||(totalBytesTransferred>=FTPController.this.progressdetail.tam))
            	        	{
		                        FTPController.this.progressdetail.estado=1;	
		                        // Percentage of tam, e.g. 512000 of 1024000 bytes gives 50.
		                        FTPController.this.progressdetail.porcent=(int)(((float)totalBytesTransferred/progressdetail.tam)*100.0);
		                        FTPController.this.progressdetail.progreso=totalBytesTransferred;
		                        
		                        if (FTPController.this.progressdetail.inicial!=null)
		                        {
		                        	// Speed and time left are recomputed at most once a second
		                        	// from the bytes since the last sample. For example, 204800
		                        	// bytes in 2 s gives vel 100 KB/s, and 1024000 bytes left then
		                        	// gives falta 10 seconds.
		                        	double secs =(new Date().getTime()-FTPController.this.progressdetail.inicial.getTime())/1000.0;
		                        	if (secs>=1.0)
		                        	{
		                        		FTPController.this.progressdetail.vel = ((double)((totalBytesTransferred - FTPController.this.progressdetail.transferido))/1024.0f)/secs;
		                                FTPController.this.progressdetail.falta = (int)((((double)(FTPController.this.progressdetail.tam-totalBytesTransferred)/1024.0f))/ FTPController.this.progressdetail.vel);
		                                FTPController.this.progressdetail.inicial= new Date();
		                                FTPController.this.progressdetail.transferido=totalBytesTransferred;
		                        	}
		                        }
		                        else
		                        {
		                        	// The first report only starts the sampling window.
		                        	FTPController.this.progressdetail.inicial= new Date();
		                        	FTPController.this.progressdetail.transferido=totalBytesTransferred;
		                        }
		                        progress.actualizaProgreso();
            	        	}
            	        }
            	});

            // Reads the server's final transfer reply, then drops the connection so the next call
            // reconnects.
            mFTPClient.completePendingCommand();
            mFTPClient.disconnect();
            source.close();
            destination.close();
            
            // A set cancelado turns a completed copy into a failure, and it is cleared for the
            // next transfer.
            if (cancelado)
            {
            	cancelado=false;
            	return false;
            }
            else
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FTP", "download failed");
            // the local file and the data connection end with the failed download
            Util.closeQuietly(destination);
            Util.closeQuietly(source);
        }
         
        return false;
    }
    
    /**
     * Method to upload a file to FTP server
     *     parameter: progressdetail - local and remote paths of the file and its transfer progress
     */
    public boolean ftpUpload(ProgressDetails progressdetail) {
    	// Uploads rutaLocal to rutaRemota on the calling thread. The record is stored before the
    	// try block so cancel() can update it even if setup fails.
    	this.progressdetail = progressdetail;
        try {
        	if (!mFTPClient.isConnected())
        		ftpConnect();
        	
        	if (mFTPClient==null)
    			return false;
    		if (!mFTPClient.isConnected())
    			return false;
        	
        	mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
            mFTPClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            mFTPClient.enterLocalPassiveMode();
            mFTPClient.setBufferSize(4096);

            source = new FileInputStream(progressdetail.rutaLocal);
            // Resume is decided from the current list view. It happens only when an entry with the
            // same file name is listed and accion is non-zero, and the listed size becomes the
            // offset.
            FileDetails fd = LorlemexMainFrameActivity.ftplistview.listmanager.existe(progressdetail.filename);

            boolean resume=false;
            if (fd!=null)
            	resume = progressdetail.accion!=0;

            OutputStream out;
            if (resume)
            {
            	// The local stream skips the bytes the server already has, and the rest is sent
            	// with APPE. For example, a listed size of 4096 sends from byte 4096 onward.
            	mFTPClient.setRestartOffset(fd.size);
            	
            	source.skip(fd.size);
            	prevprogress=fd.size;
            	
                if (!main.enterprise)
                	out = mFTPClient.appendFileStream(progressdetail.rutaRemota);
                else
                	out = mFTPClient.appendFileStream("/files/"+progressdetail.rutaRemota);

                destination = new BufferedOutputStream(out, mFTPClient.getBufferSize());
            }
            else
            {
                if (!main.enterprise)
                	out = mFTPClient.storeFileStream(progressdetail.rutaRemota);
                else
                	out = mFTPClient.storeFileStream("/files/"+progressdetail.rutaRemota);
            	
                destination = new BufferedOutputStream(out, mFTPClient.getBufferSize());
            }

            // Same listener as in ftpDownload: the resume offset is added, updates come in
            // 10240-byte steps, and speed is sampled once a second.
            Util.copyStream(source, destination, mFTPClient.getBufferSize(),-1,
        	    new CopyStreamAdapter() {
        	        public void bytesTransferred(long totalBytesTransferred,
        	                int bytesTransferred, long streamSize) {
        	        	totalBytesTransferred = prevprogress + totalBytesTransferred;

        	        	if ((totalBytesTransferred-10240>progressdetail.progreso)||(totalBytesTransferred>=FTPController.this.progressdetail.tam))
        	        	{
	                        FTPController.this.progressdetail.estado=1;	
	                        FTPController.this.progressdetail.porcent=(int)(((float)totalBytesTransferred/progressdetail.tam)*100.0);
	                        FTPController.this.progressdetail.progreso=totalBytesTransferred;
	                        
	                        if (FTPController.this.progressdetail.inicial!=null)
	                        {
	                        	double secs =(new Date().getTime()-FTPController.this.progressdetail.inicial.getTime())/1000.0;
	                        	if (secs>=1.0)
	                        	{
	                        		FTPController.this.progressdetail.vel = ((double)((totalBytesTransferred - FTPController.this.progressdetail.transferido))/1024.0f)/secs;
	                                FTPController.this.progressdetail.falta = (int)((((double)(FTPController.this.progressdetail.tam-totalBytesTransferred)/1024.0f))/ FTPController.this.progressdetail.vel);
	                                FTPController.this.progressdetail.inicial= new Date();
	                                FTPController.this.progressdetail.transferido=totalBytesTransferred;
	                        	}
	                        }
	                        else
	                        {
	                        	FTPController.this.progressdetail.inicial= new Date();
	                        	FTPController.this.progressdetail.transferido=totalBytesTransferred;
	                        }
	                        progress.actualizaProgreso();
        	        	}
        	        }
        	    });
          
            
            // All streams are closed before completePendingCommand because the server sends its
            // final reply only after the data connection ends.
            destination.close();
            out.close(); 
            source.close();
            
            boolean result = mFTPClient.completePendingCommand();
            
            if (result) {
                Log.d("FTP", "upload DONE");
            }
            else
            {
                Log.d("FTP", "upload failed");
            }
            // Logs out and disconnects after each upload, so the next transfer reconnects.
            mFTPClient.logout();
            mFTPClient.disconnect();
            
            // A cancelled upload reports false even if the server accepted the data.
            return result && !cancelado;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("FTP", "upload failed exception");
            Util.closeQuietly(source);
            Util.closeQuietly(destination);
            // After an exception, the upload still counts as done if the listener had already
            // reached 100 percent.
            return (progressdetail.porcent>=100);
        }
    }
}
