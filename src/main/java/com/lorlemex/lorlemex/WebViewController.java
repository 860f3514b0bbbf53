/*
 * Hosts a WebView that opens a file-server site and turns the site's downloads into tracked
 * background transfers. onCreateView sets up the browser and sends page file inputs to a system
 * content picker, whose answer comes back through onActivityResult. It also registers each
 * download as a ProgressDetails record with the progress view and then hands it to downloadFile.
 * downloadFile streams on its own thread and writes state into that shared record, which the
 * progress view reads; it can also resume a partial file. cargaPagina picks the start page from
 * stored preferences, and onHiddenChanged loads that page again when reconecta was set.
 */
package com.lorlemex.lorlemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class WebViewController extends Fragment {

	/**
	 * When true, the next time the fragment becomes visible the start page is loaded again and the
	 * flag is cleared.
	 */
	public boolean reconecta;

	ProgressViewController progress;
	public LorlemexMainFrameActivity main;
	WebView browser;

	/**
	 * Callback of the page's pending file input. openFileChooser sets it, and onActivityResult
	 * answers it once.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Free space on external storage in KB, set by getFreespace. A value of 0 or less turns off
	 * the size check in downloadFile.
	 */
	double freespace;
	Fragment fragment;

	public WebViewController() {

		super();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the file-picker request is handled, and with no pending callback there is nothing
		// to answer.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled pick or a missing intent still answers with null, so the page's input is
			// released. Clearing the field afterwards keeps a later result from reaching the same
			// callback twice.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.webbrowser, container, false);

		browser = (WebView) v.findViewById(R.id.web_browser);

		// Wide viewport together with overview mode makes pages start zoomed out to the screen
		// width.
		WebSettings webSettings = browser.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		getFreespace();
		fragment = this;

		// Returning false lets the WebView itself load every link instead of passing it to another
		// app.
		browser.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

		});
		

		// All three openFileChooser overloads behave the same way: they store the callback and
		// open a chooser for any content type, ignoring acceptType and capture.
		browser.setWebChromeClient(new WebChromeClient() {

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback uploadMsg,
					String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);

			}

		});
		browser.getSettings().setBuiltInZoomControls(true);
		
		browser.setDownloadListener(new DownloadListener() {
		     @Override
		     public void onDownloadStart(String url, String userAgent,
		         String contentDisposition, String mimeType,
		         long tam) {
		         // estado starts at 0; downloadFile later sets 1 while bytes arrive, 2 when
		         // complete and 3 on failure or cancel. tam is the length the WebView reported.
		         ProgressDetails progress = new ProgressDetails();
					progress.estado = 0;
					progress.tipo = 2;
					progress.tam=tam;
					if (url.indexOf(".net:8000/Download") <= 0) {
						int pos = url.lastIndexOf("?savectype");
						if (pos >= 0)
							url = url.substring(0, pos);
					}
					Log.d("lorlemex", "añade: " + url);
					String filename = url;
					try {
						filename = URLDecoder.decode(url, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					int pos = filename.lastIndexOf("/");
					if (pos >= 0) {
						filename = filename.substring(pos + 1);
					}
					progress.filename = filename;
					
					// URLs that kept the suffix have it removed from the file name here as well.
					int lastindex = progress.filename.lastIndexOf("?savectype");
					if (lastindex >= 0)
						progress.filename = progress.filename.substring(0,
								lastindex);
					// The file is saved into the folder the app's file list is currently showing.
					progress.rutaLocal = main.filelistview.path + "/"
							+ progress.filename;
					progress.url = url;
					
					// The record is registered before the transfer starts, so the progress view
					// lists it at once.
					WebViewController.this.progress.addProgresoWeb(progress,fragment);
					downloadFile(progress);
		         
		     }
		 });


		
		cargaPagina();

		return v;

	}

	/**
	 * Available blocks times block size gives bytes, and dividing by 1024 gives KB, e.g. 1000
	 * blocks of 4096 bytes is 4,096,000 bytes, which is 4000 KB.
	 */
	public void getFreespace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double sdFreeSpace = (double) stat.getAvailableBlocks()
				* stat.getBlockSize();
		this.freespace=sdFreeSpace/1024;		
	}
	
	

	
/**
 * Returns right away. The new thread updates the fields of progressdetail and calls
 * progress.actualizaProgreso, so the progress view must be set before this is called.
 */
public void downloadFile(final ProgressDetails progressdetail) 
{
	Log.d("lorlemex","va a iniciar "+progressdetail.url);
		
		final WebViewController that=this;
		Thread thread=new Thread(new Runnable() {
	        public void run() {
	    		try {
	    			String url=progressdetail.url;
	    			URL u = new URL(progressdetail.url);
	    			Log.d("lorlemex","inicia: "+url);
        			
        			CookieManager cookieManager = CookieManager.getInstance();
        			
        			// The WebView's cookie for this host is sent so the request carries the same
        			// session as the browsed page.
        			String cookie = cookieManager.getCookie(u.getHost());
        			
					HttpURLConnection c = (HttpURLConnection) u.openConnection();

	    			c.setRequestProperty("Cookie", cookie);
					
					FileOutputStream f;
					long resume = 0;
					// resume: append to an existing local file and request only the remaining bytes
					if (progressdetail.accion == 1) {
						File file = new File(progressdetail.rutaLocal);
						if (file.exists()) {
							c.setRequestProperty("Range", "bytes="+file.length()+"-");
							resume = file.length();
							f = new FileOutputStream(progressdetail.rutaLocal,true);
						} else {
							f = new FileOutputStream(progressdetail.rutaLocal);
						}
					}
					else {
						f = new FileOutputStream(progressdetail.rutaLocal);
					}
					
					c.setDoOutput(false);
					c.connect(); 
					// a server that ignores the range sends the whole file: it is written from the start
					if (resume > 0 && c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						f.getChannel().truncate(0);
						resume = 0;
					}
					
					// might be -1: server did not report the length
					int fileLength = c.getContentLength();
					// Bytes divided by 1024.0 are compared with free KB, e.g. 5,000,000 bytes is
					// about 4882.8 KB, which is more than 4000 KB, so the download stops. A length
					// of -1 always passes.
					if (freespace>0 && fileLength/1024.0>freespace) {
						// This runs on the download thread, so the dialog is posted to the UI
						// thread.
						that.getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								new AlertDialog.Builder(that.getActivity())
								.setTitle("Error").setMessage(R.string.NOFREESPACE)
								.setNeutralButton(getText(R.string.CLOSE), null)
								.show();
								
							}
						});
						f.close();
						c.disconnect();
						return;
						}

					// download the file
			        InputStream is = new BufferedInputStream(c.getInputStream(), 8192);
			        byte[] buffer = new byte[1024];
			        long totalsize = 0;
			        int count = 0 ;
			        while ((count = is.read(buffer)) != -1) {
			        	totalsize += count;
			            f.write(buffer, 0, count);
			            // Updates are throttled: the record changes only once more than 10240
			            // bytes have arrived past the last reported progreso, or once the total
			            // reaches tam. Resumed bytes count toward every figure.
			            if ((totalsize+resume)-10240>progressdetail.progreso || (totalsize+resume)>=progressdetail.tam) {
			            	progressdetail.estado=1;
			            	// For example, 512,000 of 1,024,000 bytes gives 50.
			            	progressdetail.porcent=(int)(((float)(totalsize+resume)/progressdetail.tam)*100.0);
			            	progressdetail.progreso=(totalsize+resume);
			            	if (progressdetail.inicial!=null) {
			            		// Speed is recomputed at most once per second as KB since the last
			            		// sample divided by seconds. For example, 204,800 bytes in 2 s
			            		// gives 100 KB/s, and with 1,024,000 bytes left, falta is 1000 KB
			            		// / 100 = 10 seconds.
			            		double tiempo=(new Date().getTime()-progressdetail.inicial.getTime())/(double)1000;
			            		if (tiempo>=1) {
			            			long transferido=(totalsize+resume)-progressdetail.transferido;
			            			
			            			progressdetail.vel=transferido/(double)1024/tiempo;
			            			progressdetail.falta=(int)(((double)(progressdetail.tam - (totalsize+resume)) / (double) 1024) / progressdetail.vel);
			            			progressdetail.inicial=new Date();
			            			progressdetail.transferido=(totalsize+resume);
			            			
			            		}
			            	}
			            	else {
			            		// The first update only records a baseline time and byte count for
			            		// the speed calculation.
			            		progressdetail.inicial=new Date();
			            		progressdetail.transferido=(totalsize+resume);
			            	}
			            	progress.actualizaProgreso();
			            }
			            
			            
			            // cancela is checked after each chunk of up to 1024 bytes, so a cancel
			            // takes effect within one read.
			            if (progressdetail.cancela) {
			            	progressdetail.estado=3;
			            	progressdetail.vel=0;
			            	progress.actualizaProgreso();
			            	c.disconnect();
			            	break;
			            }
			        }
			        // Completion is judged against tam, not the end of the stream, so a stream
			        // that ends short counts as failed.
			        if ((totalsize+resume)>=progressdetail.tam) {
		            	progressdetail.estado=2;
		            	progressdetail.porcent=100;
		            	Log.d("lorlemex","termina: "+url);
		            }
			        else {
		            	progressdetail.estado=3;
		            	progressdetail.vel=0;
			        }

					// The file list is refreshed so the new file shows up whatever the outcome.
					LorlemexMainFrameActivity.filelistview.refresh();
					progress.actualizaProgreso();

					f.flush();
					Log.e("FTP", "count: " + count);
					f.close();
					is.close();

				} catch (Exception e) {
	    			// Any exception, including a bad URL or a connection failure, marks the record
	    			// as failed with zero speed.
	    			progressdetail.estado=3;
	    			progressdetail.vel=0;
					e.printStackTrace();
					Log.e("lorlemex","error:"+e.getMessage());
				}
	        }
		});
		thread.start();
	}
	
	public void goback() {
		browser.goBack();
	}

	public void goForward() {
		browser.goForward();
	}


	public void refresh()
	{
		browser.reload();
	}
	
    @Override public void onHiddenChanged(boolean hidden) {
        if (!hidden && reconecta) {
        		cargaPagina();
            	reconecta = false;
        }
    }

	/**
	 * In enterprise mode this loads the stored domain's page, or the default server when there is
	 * no domain. Otherwise, with a domain, user and password all stored, it posts URL-encoded
	 * login fields so the WebView starts with a logged-in session. Any missing piece falls back to
	 * a plain page load.
	 */
	private void cargaPagina() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String domain=sharedPref.getString("domain", "");
		
		if (main.enterprise)
		{
			if (domain.length()>0) {
				
				browser.loadUrl("http://"+domain+".files.example:8000/");
			}
			else
				browser.loadUrl("http://server001.files.example:8000/");
		}
		else
		{
			if (domain.length()>0) {
				String user=sharedPref.getString("user", "");
				String pass=sharedPref.getString("pass", "");
				if (user.length()>0 && pass.length()>0) {
					String postdata=null;
						try {
							postdata = "RumpusLoginUserName="+URLEncoder.encode(user, "UTF-8")+"&RumpusLoginPassword="+URLEncoder.encode(pass, "UTF-8")+"&RumpusDestURL=";
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					if (postdata!=null)
						browser.postUrl("http://"+domain+".files.example:8000/Rumpus.clogin", postdata.getBytes());
					else
						browser.loadUrl("http://"+domain+".files.example:8000/");
				}
				else
					browser.loadUrl("http://"+domain+".files.example:8000/");
			}
			else
				browser.loadUrl("http://server001.files.example:8000/");
		}
		
	}
	
	
}
