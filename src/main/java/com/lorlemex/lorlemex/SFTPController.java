/*
 * Runs file operations against an SFTP server whose host comes from the stored domain, with
 * credentials read from the default shared preferences. Listing, directory, rename, move, delete
 * and upload share one JSch session in `session`. Most of them call ftpConnect first when that
 * session is down, then open a fresh sftp channel of their own. makeDirectory, renameFile,
 * moveSelected and removeSelected run on background threads and report back through
 * filelist.refresh or muestraError. Downloads open a separate sshj connection per call, and both
 * transfer paths write counts, speed and remaining time into progressdetail before calling
 * progress.actualizaProgreso.
 */
package com.lorlemex.lorlemex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

public class SFTPController extends ListController {

	/**
	 * Both progress callbacks call this directly with no null check, so it must be set before a
	 * transfer reaches its first reported update.
	 */
	public ProgressViewController progress = null;
	/**
	 * Byte offset added to reported counts: a resumed download sets it to the local file's length,
	 * and the upload monitor adds each chunk to it.
	 */
	long prevprogress= 0;
	/**
	 * Kept as fields rather than locals so cancel, running on another thread, can close them while
	 * copyStream is blocked on them.
	 */
	RemoteFile.ReadAheadRemoteFileInputStream remoteInput;
	OutputStream localOutput;
	JSch jsch = new JSch();
	Session session;
	
	/**
	 * Set by cancel and handed back negated to JSch by UploadProgressMonitor.count; ftpUpload
	 * clears it before a put and again after a cancelled one.
	 */
	public boolean cancelado;
	/**
	 * Transfer currently being reported, set at the start of ftpDownload and ftpUpload and read by
	 * the progress callbacks.
	 */
	ProgressDetails progressdetail;
	/**
	 * Channel opened once by moveSelected or removeSelected; moveFile and removeDirectory depend
	 * on it being connected before they are called.
	 */
	ChannelSftp channelshared; 
	
	SFTPController() {
	}
	//connect
	public boolean ftpConnect() {
		try {
        
	    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(main.ftplistview.getActivity());
	    	String domain = sharedPref.getString("domain", "");
	    	String sftpuser = sharedPref.getString("user", "");
	    	String sftppass = sharedPref.getString("pass", "");
	    	String sftpserver="";
			
	    	// The login screen is shown only when all three values are empty; if any one is set, a
	    	// connection is tried with the others left empty.
	    	if ((domain.length() == 0) && (sftpuser.length() == 0) && (sftppass.length() == 0)) {
	    		main.muestraLogin();
	    		return false;
	    	}
	    	
	    	// An empty domain selects the fixed default host; otherwise the domain becomes a
	    	// prefix, so "acme" gives "acme.storage.example".
	    	if (domain.length()==0) {
	    		sftpserver = "main.storage.example"; 
	    	} else {
	    		sftpserver = domain+".storage.example";
	    	}
	    	
	    	session = jsch.getSession(sftpuser, sftpserver, 22);
	    	session.setConfig("StrictHostKeyChecking", "no");
	    	
	    	session.setPassword(sftppass);
	    	// connect throws when authentication fails, so a bad password usually reaches the
	    	// catch and shows "Could not connect" rather than the branch below.
	    	session.connect();
	    	
	    	if (session.isConnected()) {
	    		
        		// Commits only when the flag is not already true, which avoids a preferences write
        		// on every reconnect.
        		if (!sharedPref.getBoolean("islogin", false)) {
        			SharedPreferences.Editor editor = sharedPref.edit();
        			editor.putBoolean("islogin", true);
        			editor.commit();
        		}

				return true;
	    	} else {
	    		main.ftplistview.muestraError("User or password error");
	    		SharedPreferences.Editor editor = sharedPref.edit();
	    		editor.putBoolean("islogin", false);
	    		editor.commit();
	    	}  
		} catch (Exception e) {
			e.printStackTrace();
			main.ftplistview.muestraError("Could not connect");
			Log.d("SFTP", "Error: could not connect to host");
		}
		
		return false;
	}
	
	//connected
	private boolean isConnected() {
		// With no session yet, the call throws and the catch returns false, so callers treat a
		// never-connected controller as disconnected.
		try {
			return session.isConnected();
		} catch (Exception e) {
			Log.d("SFTP", "no conectado.");
			return false;
		}
	}
	
	//disconnect
	public boolean ftpDisconnect() {
		
		try {
			// The null check makes repeated calls harmless; clearing the field makes isConnected
			// return false, so the next operation reconnects.
			if (session!=null) {
				session.disconnect();
				session = null;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("SFTP", "Error occurred while disconnecting from ftp server.");
		}
    
		return false;
	}

	//current dir
  	public String ftpGetCurrentWorkingDirectory() {
		
  		// Stays null when there is no session or the channel cannot be opened.
  		String workingdir=null;
		try {
			Channel ch = session.openChannel("sftp");
     		ch.connect();
     		ChannelSftp channel = (ChannelSftp) ch;
     		workingdir = channel.pwd();
		} catch (Exception e) {
			Log.d("SFTP", "Error: could not get current working directory.");
		}
		
		return workingdir;
	}

	
	//change dir
	public boolean changeDirectory(String directory_path) {
		
		try {
			Channel ch = session.openChannel("sftp");
	 		ch.connect();
	 		ChannelSftp channel = (ChannelSftp) ch;
			// The new directory belongs to this channel alone, and the channel is exited right
			// after. A true result therefore only means the path could be entered; later
			// operations open channels that start from their own default directory.
			channel.cd(directory_path);
			channel.exit();
		
			return true;
		} catch (Exception e) {
			Log.d("SFTP", "Error: could not change directory to " + directory_path);
		} 

		return false;
	}
	
	
  	@Override
  	public FileListManager getFilesList(String path) {
		
		Vector<ChannelSftp.LsEntry> files;
		FileListManager filelist = new FileListManager();
		
		try {
			
			if (! isConnected())
				ftpConnect();
			
			// A failed reconnect yields an empty list, never null.
			if ((session == null) || (!session.isConnected())){
				return filelist;
			}
		 		
			Channel ch = session.openChannel("sftp");
     		ch.connect();
     		ChannelSftp channel = (ChannelSftp) ch;
     		//enterprise accounts keep their files under /files
     		if (! main.enterprise) {
	     		// Only the non-enterprise branch maps an empty path to "/"; the enterprise branch
	     		// lists "/files/" plus the path, so "docs" lists "/files/docs".
	     		if ((path == null) || (path.length() ==0)) {
	     			path = "/";
	     		}
	     		files = channel.ls(path);
     		} else {
			files = channel.ls("/files/"+path);
     		}
     		channel.exit();
     		
			for (ChannelSftp.LsEntry entry : files) {

				String file_path = entry.getFilename();
				
				//get attrs
				SftpATTRS attrs = entry.getAttrs();
				boolean isdir = attrs.isDir();
				boolean isfile = !isdir;
				
				if (file_path.equals("Rumpus_Thumbs"))
					continue;
				
	    		// startsWith also drops names that merely begin with ".DS_Store".
	    		if ((file_path.startsWith(".DS_Store")) || (file_path.equals(".")) || (file_path.equals("..")))
	    			continue;
	    		
	    		FileDetails file = new FileDetails();
	    		// filePath is kept without the "/files" prefix, which the other operations add
	    		// back. At the root it is the bare name ("a.txt"), or "/a.txt" for enterprise.
	    		// Elsewhere it is joined to the listed path, so "docs" and "a.txt" give
	    		// "docs/a.txt".
	    		if (path==null || path.equals("/")) {
	    			if (! main.enterprise) {
						file.filePath = file_path;
					} else {
						file.filePath = "/"+file_path;
					}
	    		} else {
	    			file.filePath = path + "/" + file_path;
	    		}
	    		file.fileName = file_path;
	    		// intValue keeps only the low 32 bits, so sizes above 2147483647 bytes come out
	    		// wrong, often negative.
	    		file.size = ((Long)attrs.getSize()).intValue();
	    		file.isDirectory = !isfile;
				// MTime is in seconds; the long cast keeps the multiplication by 1000 from
				// overflowing int.
				file.date = new Date((long)attrs.getMTime()*1000);
				
				if (isfile) {
					Log.i("SFTP", "File : " + file_path);
				} else {
					Log.i("SFTP", "Directory : " + file_path);
				}
				
				filelist.add(file);
			}	
		
		} catch (Exception e) {
			// Any failure is swallowed and the entries collected so far are returned.
			e.printStackTrace();
		} 
		return filelist;
	}
	
  
	@Override
	public void makeDirectory(final String new_dir_path) {
 		
		// The caller returns before the directory exists; the outcome arrives only through
		// filelist.refresh or muestraError.
		Thread t = new Thread(new Runnable() {
     	     public void run()
     	     {
     	    	String ruta=new_dir_path;
				
     	    	try {
					
					if (!main.enterprise) {
						ruta=new_dir_path;
					} else {
						// Expects a leading slash: "/docs/new" becomes "/files/docs/new".
						ruta="/files"+new_dir_path;
					}
					
					if (! isConnected())
						ftpConnect();
					
					// A failed reconnect ends the thread with no error shown.
					if ((session == null) || (!session.isConnected())){
						return;
					}
        			
					Channel ch = session.openChannel("sftp");
					ch.connect();
					ChannelSftp channel = (ChannelSftp) ch;
					channel.mkdir(ruta);
					channel.exit();
					filelist.refresh();
				} catch (Exception e) {
					e.printStackTrace();
					filelist.muestraError("Error");
				}
				
     	     }
     		});
     		
     		t.start();  
	 }
	
	 
	/**
	 * Called only after removeSelected has stored a connected channel in channelshared; any
	 * exception yields false.
	 */
	public boolean removeDirectory(String path) {
		
		boolean result = false;
		try {
			if (main.enterprise) {
				path="/files"+path;
			}
			channelshared.rmdir(path);
			result = true;
		} catch (Exception e) {
			Log.d("FTP", "Error: could not remove directory named " + path);
		}
		return result;
	}
	
	
	
	/**
	 * Unlike removeDirectory, this opens its own channel per file and does not reconnect. With no
	 * session, the call throws and false is returned.
	 */
	public boolean removeFile(String filePath) {
		try {
			boolean result = false;
			
			Channel ch = session.openChannel("sftp");
     		ch.connect();
     		ChannelSftp channel = (ChannelSftp) ch;
     		if (channel.isConnected())  {
     			if (!main.enterprise) {
     				channel.rm(filePath);
     			} else {
     				channel.rm("/files"+filePath);
     			}
     			result=true;
     		}
     		channel.exit();

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	@Override
	public void renameFile(final String fromfile, final String tofile) {
		
		Thread t = new Thread(new Runnable() {
     	     public void run()
     	     {
     	    	try {
					
					if (! isConnected())
						ftpConnect();
					
					if ((session == null) || (!session.isConnected())){
						filelist.muestraError("Error");
						return;
					}
					
					File fromfileobj = new File(fromfile);
					
					// tofile is a bare name placed in fromfile's parent directory, so "docs/a.txt"
					// renamed to "b.txt" becomes "docs/b.txt".
					String path = fromfileobj.getParent();
					if (path==null) {
						path = "/";
					}
					
     	    		Channel ch = session.openChannel("sftp");
     	    		ch.connect();
     	    		ChannelSftp channel = (ChannelSftp) ch;
     	    		
     	    		if (!main.enterprise) {
     	    			channel.rename(fromfile, path+"/"+tofile);
     	    		} else {
     	    			channel.rename("/files/"+fromfile, "/files/"+path+"/"+tofile);
     	    		}
     	    		channel.exit();
     	    		
     	    		filelist.refresh();
     	    	} catch (Exception e) {
     	    		e.printStackTrace();
     	    		filelist.muestraError("Error");
    	    		Log.d("FTP", "Could not rename file: " + fromfile + " to: " +tofile);
    	    	}
     	     }
     		});
     		
     	t.start();  
	}
  	 
	
	/**
	 * Keeps the file's name and moves it into todir by renaming on channelshared, so "docs/a.txt"
	 * into "archive" becomes "archive/a.txt".
	 */
	public Boolean moveFile(String fromfile, String todir) {

		try {
			File file = new File(fromfile);
				
			if (! main.enterprise) {
				channelshared.rename(fromfile, todir+"/"+file.getName());
			} else {
			channelshared.rename("/files/"+fromfile, "/files/"+todir+"/"+file.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("FTP", "Could not move file: " + fromfile + " to: " +todir);
			return false;
		}

		return true;
	}
	
	
	@Override
	public void moveSelected(final List<FileDetails> selected, final String todir) {
		
		Thread t = new Thread(new Runnable() {
     	     public void run()
     	     {
     	    	// True once at least one item succeeds, so the error is shown only when every item
     	    	// failed or the list was empty.
     	    	boolean operationok=false;
	    		
     	    	try {
					
					if (! isConnected())
						ftpConnect();
					
					if ((session == null) || (!session.isConnected())){
						return;
					}
        			
					Channel ch = session.openChannel("sftp");
					ch.connect();
					ChannelSftp channel = (ChannelSftp) ch;
     	    		// Stored so moveFile can reuse this one channel for every item instead of
     	    		// opening one per file.
     	    		channelshared = channel;

     	    		for (FileDetails file : selected) {
     	    			if (moveFile(file.filePath, todir))
     	    				operationok = true;
     	    			
     	    		}
     	    		channelshared.exit();
     	    		
     	    		if (!operationok) {
     	    			filelist.muestraError("Error");
     	    		} else {
     	    			filelist.refresh();
     	    		}

     	    	
     	    	} catch (Exception e) {
     	    		filelist.refresh();
    				filelist.muestraError("Error");
    				e.printStackTrace();
     	    	}
     	     }
     		});
     		
     		t.start();  
	}
	
	 @Override
	 public void removeSelected(final List<FileDetails> selected) {
			
			Thread t = new Thread(new Runnable() {
	     	     public void run()
	     	     {
	     	    	boolean operationok=false;
		    		
	     	    	try {
						
						if (! isConnected())
							ftpConnect();
						
						if ((session == null) || (!session.isConnected())){
							filelist.muestraError("Error");
							return;
						}
	        			
						Channel ch = session.openChannel("sftp");
						ch.connect();
						ChannelSftp channel = (ChannelSftp) ch;
	     	    		// removeDirectory uses this channel; removeFile still opens its own for
	     	    		// each file.
	     	    		channelshared = channel;

	     	    		for (FileDetails file : selected) {
	     	    			if (file.isDirectory) {
	     	    				if (removeDirectory(file.filePath)) {
	     	    					operationok = true;
	     	    				}
	     	    			} else {
	     	    				if (removeFile(file.filePath)) {
	     	    					operationok = true;
	     	    				}
	     	    			}
	     	    			
	     	    		}

	     	    		channelshared.exit();
	     	    		
	     	    		if (!operationok) {
	     	    			filelist.muestraError("Error");
	     	    		} else {
	     	    			filelist.refresh();
	     	    		}
	     	    	} catch (Exception e) {
	     	    		channelshared.exit();
	     	    		filelist.refresh();
	    				filelist.muestraError("Error");
	    				e.printStackTrace();
	     	    	}
	     	     }
	     		});
	     		
	     		t.start();  
		}
	
	/**
	 * Closing the streams makes copyStream in ftpDownload throw an IOException, so the download
	 * ends and returns false. An upload stops instead when its monitor next returns the flag set
	 * below.
	 */
	public void cancel() {
		try {
			// Only a download opens these streams.
			if (remoteInput != null) {
				remoteInput.close();
				localOutput.close();
			}
        } catch(IOException exception){
			exception.printStackTrace();
        }
        
		cancelado = true;
	}
    	
    /**
     * Runs synchronously on the caller's thread using its own sshj client, not `session`. It
     * returns false when credentials are missing or an IOException occurs.
     */
    public boolean ftpDownload(final ProgressDetails download) {
     
        progressdetail =  download;
        SSHClient ssh = null;

        try {
        	
            ssh = new SSHClient(new SpongyCastleAndroidConfig());
            
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(main.ftplistview.getActivity());
            ssh.addHostKeyVerifier(new PromiscuousVerifier());
            
            String domain = sharedPref.getString("domain", "");
	    	String sftpuser = sharedPref.getString("user", "");
	    	String sftppass = sharedPref.getString("pass", "");
	    	String sftpserver="";
	    	
	    	if ((domain.length() == 0) && (sftpuser.length() == 0) && (sftppass.length()== 0)) {
	    		main.muestraLogin();
	    		return false;
	    	}
	    	
	    	if (domain.length()==0) {
	    		sftpserver = "main.storage.example";
	    	} else {
	    		sftpserver = domain+".storage.example";
	    	}

            ssh.connect(sftpserver);
    		ssh.authPassword(sftpuser, sftppass);
        	
        	final RemoteFile remoteFile = ssh.newSFTPClient().open(download.rutaRemota);
            final File localFile = new File(download.rutaLocal);
        	
            
            //resume: append to the existing local file
            if ((localFile.exists()) && (download.accion!=0)) {
            	// Resume when the local file exists and accion is nonzero. A 4096-byte local file
            	// starts the remote read at offset 4096, opens the local file for appending, and
            	// makes reported counts include those 4096 bytes.
            	prevprogress = localFile.length(); 
            	remoteInput = remoteFile.new ReadAheadRemoteFileInputStream(64, localFile.length());
            	localOutput = new FileOutputStream(download.rutaLocal, true);
         	} else {
         		remoteInput = remoteFile.new ReadAheadRemoteFileInputStream(64);
         		localOutput = new FileOutputStream(download.rutaLocal);
         	}
        	
            // The total size is passed as -1 (unknown), and the listener is called after each
            // buffer written.
            Util.copyStream(remoteInput, localOutput, 16*1024+2, -1, new CopyStreamAdapter() {
               @Override
               public void bytesTransferred(long bytes, int bytesTransferred, long streamSize) {
            	 
    			  // bytes counts only this stream, so the resume offset is added to express
    			  // progress against the whole file.
    			  bytes=bytes+prevprogress;
            	   
    			  // Throttles updates to every 10240 bytes beyond the last reported progreso, plus
    			  // the final one. With progreso at 20000, the next update needs more than 30240.
    			  if ((((bytes-10240) > download.progreso) || (bytes >= progressdetail.tam))) {

                		progressdetail.estado=1;
                		// 51200 of 102400 bytes gives 50.
                		progressdetail.porcent= (int) ((float)(bytes)/download.tam*100.0);
                    	progressdetail.progreso = bytes;
                    	
                    	if (progressdetail.inicial!=null) {
                    		// Speed and remaining time are recomputed at most once per second-long
                    		// window. 204800 bytes in 2 s gives 100 KB/s, and 1024000 bytes left
                    		// at that speed gives 10 s.
                    		double operationTime = (new Date().getTime() - progressdetail.inicial.getTime()) / 1000.0;
                    		if (operationTime>=1.0) {
                    			progressdetail.vel=(bytes-progressdetail.transferido)/1024.0/operationTime;
                    			progressdetail.falta= (int)((double)(progressdetail.tam-bytes)/1024.0/progressdetail.vel);
                    			progressdetail.inicial = new Date();
                    			progressdetail.transferido=bytes;
                    		}
                       	} else {
                    		// The first update only opens the timing window.
                    		progressdetail.inicial = new Date();
                    		progressdetail.transferido=bytes;
                    	}
                    	
                    	progress.actualizaProgreso();
                    }
            	   
               }
            });
            
            remoteInput.close();
            localOutput.close();
        }
        catch (final IOException e) {
        	e.printStackTrace();
        	Log.d("FTP", "download failed");
        	return false;
        }
        finally {
        	try {
        		// the SSH connection, its SFTP channel and the local file end with the download
        		if (localOutput != null)
        			localOutput.close();
        		// Runs on success and failure alike, closing the SSH connection along with its
        		// SFTP use.
        		ssh.disconnect();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        return true;
    }

    /**
     * JSch calls count with each chunk's byte count during a put, and a false return aborts the
     * transfer.
     */
    public class UploadProgressMonitor implements SftpProgressMonitor{

        ProgressDetails upload;

        public UploadProgressMonitor(ProgressDetails upload) {
            this.upload = upload;
        }

        public boolean count(long c) {

            // Running total that includes this chunk; both branches below add c to prevprogress,
            // so the total keeps growing even when no update is reported.
            final long t_count = prevprogress+c;

            // Same 10240-byte throttle and final-update rule as the download listener.
            if (((t_count-10240) > upload.progreso) || (t_count >= progressdetail.tam)) {
            	
            	prevprogress+=c;
                progressdetail.estado=1;
                progressdetail.porcent= (int) ((float)(t_count)/upload.tam*100.0);
                progressdetail.progreso = t_count;
            	
                if (progressdetail.inicial!=null) {
                    double operationTime = (new Date().getTime() - progressdetail.inicial.getTime()) / 1000.0;
                    if (operationTime>=1.0) {
                    	progressdetail.vel=(t_count-progressdetail.transferido)/1024.0/operationTime;
                    	progressdetail.falta=(int)((double)(progressdetail.tam-t_count)/1024.0/progressdetail.vel);
                    	progressdetail.inicial = new Date();
                    	progressdetail.transferido=t_count;
                    }
            	} else {
                    progressdetail.inicial = new Date();
                    progressdetail.transferido=t_count;
            	}
            	
            	progress.actualizaProgreso();
            }
            else
                prevprogress+=c;
            
            return !cancelado;
            
        }

        public void end() {
            System.out.println("\nFINISHED!");
        }

        public void init(int op, String src, String dest, long max) {
            System.out.println("STARTING: " + op + " " + src + " -> " + dest + " total: " + max);
        }
    }

    
    
    /**
     * Resumes only when the current listing already holds a file with this name and accion is
     * nonzero. ChannelSftp.RESUME then continues from the remote file's current size.
     */
    public boolean ftpUpload(final ProgressDetails _progressdetail) {

    	progressdetail = _progressdetail;
		try {
			
			if (! isConnected())
				ftpConnect();
			
			if ((session == null) || (!session.isConnected())){
				return false;
			}
			
	   		// Cleared before the put so that a cancel from an earlier transfer does not stop this
	   		// one at its first chunk.
	   		cancelado=false;
	   		Channel ch = session.openChannel("sftp");
	   		ch.connect();
	   		ChannelSftp channel = (ChannelSftp) ch;

	   		if ((main.ftplistview.listmanager.existe(_progressdetail.filename)!=null) && (_progressdetail.accion!=0)) {

	   			if (!main.enterprise) {
		   			channel.put(_progressdetail.rutaLocal, _progressdetail.rutaRemota, new UploadProgressMonitor(_progressdetail), ChannelSftp.RESUME);
	   			} else {
	   			channel.put(_progressdetail.rutaLocal, "/files/"+_progressdetail.rutaRemota, new UploadProgressMonitor(_progressdetail), ChannelSftp.RESUME);
	   			}
		   		} else {
	   			if (!main.enterprise) {
		   			channel.put(_progressdetail.rutaLocal, _progressdetail.rutaRemota, new UploadProgressMonitor(_progressdetail));
	   			} else {
	   			channel.put(_progressdetail.rutaLocal, "/files/"+_progressdetail.rutaRemota, new UploadProgressMonitor(_progressdetail));
	   		}
	   	 
	   		}
	   		// the upload's own session ends with it, and its channel with that
	   		ftpDisconnect();
	
   		// A put stopped through cancel reports false and leaves the flag cleared for the next
   		// transfer.
   		if (cancelado) {
   		cancelado=false;
   		return false;
   		}
   		
   		return true;
	
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("FTP", "upload failed exception");
			ftpDisconnect();
			// A failure after progress reached 100 percent, such as one while finishing, still
			// counts as success.
			if (progressdetail.porcent>=100)
				return true;
			return false;
		}
    	
    }
    
}
