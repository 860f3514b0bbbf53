/*
 * Runs a settings screen that edits stored domain, user and password values, switches between a
 * secure mode and WebDAV mode, and starts or stops an embedded HTTP server and an FTP server on
 * the device. The values are loaded from default shared preferences when the view is built, and
 * reloaded by recarga. They are written back only when the fragment is hidden. The switch
 * listeners share the server and mFtpServer fields with iniciaWeb, iniciaFTP and detieneWebFTP. A
 * null field means that server is not running. Mode and reconnect changes go through the host
 * activity held in main.
 */
package com.lorlemex.lorlemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class SettingsFragment extends Fragment {
	
	private EditText domainEdit;
	
	private LinearLayout 	settingsLayout;
	public LorlemexMainFrameActivity media;

	/**
	 * Set by checkWifiState on each resume: true only when Wi-Fi is not disabled and the
	 * connection reports a non-zero IP address.
	 */
	boolean 	haywifi;
	/**
	 * Host activity whose secure and eswebdav flags, ftplistview and webviewcontroller are updated
	 * from this screen.
	 */
	LorlemexMainFrameActivity main;
	/**
	 * Running web server, or null when stopped; iniciaWeb creates one only while this is null.
	 */
	httpServer 							server;
	FtpServer 							mFtpServer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    View rootView = inflater.inflate(R.layout.settingsview, container, false);
	    settingsLayout = (LinearLayout) rootView.findViewById(R.id.linearsetting);
	    
	    getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    domainEdit = (EditText) rootView.findViewById(R.id.textdomain);
	    
	    
	    // Touching the bare layout hides the keyboard and makes all three fields non-focusable, so
	    // none keeps focus. It returns false so the event continues. Touches reported for any
	    // other view are consumed by returning true.
	    settingsLayout.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            if (v == settingsLayout) {
	            	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(domainEdit.getWindowToken(), 0);
	            	EditText textdomain = (EditText) rootView.findViewById(R.id.textdomain);
	            	textdomain.setFocusable(false);
	            	EditText textuser = (EditText) rootView.findViewById(R.id.textuser);
	            	textuser.setFocusable(false);
	            	EditText textpass = (EditText) rootView.findViewById(R.id.textpass);
	            	textpass.setFocusable(false);
	                return false;
	            }
	            return true;
	        }
	    });
	    
	    ToggleButton webswitch = (ToggleButton) rootView.findViewById(R.id.webswitch);
	    webswitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           
            	if (isChecked) {
            		
            		iniciaWeb();
            		
            	} else {
            		
            		// When iniciaWeb fails it calls setChecked(false) while server is still null,
            		// so this branch is skipped and only the address text is cleared.
            		if (server != null) {
            			
            			server.stop();
            			server = null;            			
            		}
            		
            		TextView textaddress = (TextView) getActivity().findViewById(R.id.textaddress);
            		textaddress.setText("");
            	}  
            }
        });
	    
	    ToggleButton ftpswitch = (ToggleButton) rootView.findViewById(R.id.ftpwitch);
	    ftpswitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           
            	if (isChecked) {
            		
            		iniciaFTP();
            		
            	} else {
            		
            		// iniciaFTP nulls mFtpServer before unchecking the switch on failure, so a
            		// server that failed to start is not stopped here.
            		if (mFtpServer != null) {
            			
            			mFtpServer.stop();
            			mFtpServer = null; 
            		}
            		
            		TextView textaddress = (TextView) getActivity().findViewById(R.id.textftp);
            		textaddress.setText("");
            	}  
            }
        });
	    
	    Button soportecl = (Button) rootView.findViewById(R.id.buttonsupport);
	    soportecl.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
		       
				 sendMail();
			 }
         });
	    
	    Button passforgotcl = (Button) rootView.findViewById(R.id.buttonforgot);
	    passforgotcl.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
	
				 // Opens the password self-service page in whatever app handles ACTION_VIEW.
				 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://auth.vendor.example/selfservice"));
			     startActivity(browserIntent);
			 }
        });
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
	    String domain = settings.getString("domain", "");
	     
	    // An empty stored value leaves the field with the text it got from the layout.
	    if (!domain.equalsIgnoreCase("")) {
	    	
	    	EditText textdomain = (EditText) rootView.findViewById(R.id.textdomain);
	    	textdomain.setText(domain);
	    	
	    } 
	       
	    String user = settings.getString("user", "");
	     
	    if (!user.equalsIgnoreCase("")) {
	    	
	    	EditText textuser = (EditText) rootView.findViewById(R.id.textuser);
	    	textuser.setText(user);
	    }
	    
	    String pass = settings.getString("pass", "");
	     
	    if (!pass.equalsIgnoreCase("")) {
	    	
	    	EditText textpass = (EditText) rootView.findViewById(R.id.textpass);
	    	textpass.setText(pass);
	    } 
	    
	    ToggleButton secureswitch = (ToggleButton) rootView.findViewById(R.id.secureswitch);
	    
	    // Restored before the listener is attached, so setting the saved state does not run the
	    // listener or restart the service. The default of true means secure mode when nothing is
	    // stored.
	    secureswitch.setChecked(settings.getBoolean("essecure", true));
	    
	    secureswitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           
            	// Secure and WebDAV are always stored as opposites. Both flags are committed
            	// before ftplistview's service restarts, and reconecta is then set so the list
            	// reconnects.
            	if (isChecked) {
            		
            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            		
            		main.secure = true;
            		main.eswebdav = false;
            		SharedPreferences.Editor editor = prefs.edit();
            		editor.putBoolean("eswebdav", main.eswebdav);
            		editor.putBoolean("essecure", main.secure);
            		editor.commit();
            		
            		main.ftplistview.iniciaServicio();
            		main.ftplistview.reconecta = true;
            		
            	} else {
            		
            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            		main.secure = false;
            		main.eswebdav = true;
            		SharedPreferences.Editor editor = prefs.edit();
            		editor.putBoolean("essecure", main.secure);
            		editor.putBoolean("eswebdav", main.eswebdav);
            		editor.commit();
            		
            		main.ftplistview.iniciaServicio();
            		main.ftplistview.reconecta = true;
            	}  
            }
        });
	    
	    EditText textdomain = (EditText) rootView.findViewById(R.id.textdomain);
	    // Touching a field makes it focusable again after the layout touch listener turned focus
	    // off. Returning false lets the EditText still handle the touch and open the keyboard.
	    textdomain.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
		        v.setFocusableInTouchMode(true);		        		    
		        return false;
		    }
		});
	    
	    EditText textuser = (EditText) rootView.findViewById(R.id.textuser);
	    textuser.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
		        v.setFocusableInTouchMode(true);		        		    
		        return false;
		    }
		});
	    
	    EditText textpass = (EditText) rootView.findViewById(R.id.textpass);
	    textpass.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
		        v.setFocusableInTouchMode(true);		        		    
		        return false;
		    }
		});
	    
	    
	    
	    return rootView;
		 
	}
	
	/**
	 * Opens a chooser for an email that carries the Android release and app version as a footer
	 * below blank lines left for the user's text.
	 */
	void sendMail() {
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL,	new String[]{"support@vendor.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Lorlemex support");
		emailIntent.setType("plain/text");
		
		String verApp = "";
				
		try {
		
			// If the package lookup fails, the version stays an empty string and the email is
			// still sent.
			verApp = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		
		emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n\n\n-------------------------------\nAndroid: %s\nAPP Version: %s\n-------------------------------\n", Build.VERSION.RELEASE, verApp));
		
		
		startActivity(Intent.createChooser(emailIntent,""));	     
	}
	
	/**
	 * Repopulates the three fields from preferences through the activity's view tree. It does
	 * nothing while the fragment has no activity, and empty stored values leave a field as it is.
	 */
	public void recarga() {
		
		if (getActivity() != null) {
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
		       
		    String domain = settings.getString("domain", "");
		     
		    if (!domain.equalsIgnoreCase("")) {
		    	
		    	EditText textdomain = (EditText) getActivity().findViewById(R.id.textdomain);
		    	textdomain.setText(domain);
		    }
		          
		    String user = settings.getString("user", "");
		     
		    if (!user.equalsIgnoreCase("")) {
		    	
		    	EditText textuser = (EditText) getActivity().findViewById(R.id.textuser);
		    	textuser.setText(user);
		    }
		    
		    String pass = settings.getString("pass", "");
		     
		    if (!pass.equalsIgnoreCase("")) {
		    	
		    	EditText textpass = (EditText) getActivity().findViewById(R.id.textpass);
		    	textpass.setText(pass);
		    }
		}
	}
	
	/**
	 * Builds and starts an FTP server with a single anonymous user that has write access, rooted
	 * at a lorlemex folder on external storage. It then shows the server address in textftp.
	 */
	public void iniciaFTP() {
		
		Properties props=new Properties();
		
		AssetManager am = main.getAssets();
					
		try {
			
			// A missing or unreadable asset is only printed, and server setup continues.
			props.load(am.open("log4j.properties"));
						
		} catch (IOException e) {
				
			e.printStackTrace();
		}
			
		FtpServerFactory serverFactory = new FtpServerFactory();
        
        // The server is created from the factory before its user manager and listener are set.
        // Both are then given to the same factory, and the server is started last.
        mFtpServer = serverFactory.createServer();
        
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        UserManager um = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setPassword("");
        String extpath = Environment.getExternalStorageDirectory().getPath() + "/lorlemex";
        File filepath = new File(extpath);
        
        // mkdir creates only the last folder level, so this relies on the external storage root
        // already existing.
        if (!filepath.exists()) {
        	
        	filepath.mkdir();
        }
        
        user.setHomeDirectory(extpath);
        user.setMaxIdleTime(60000);
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        
        user.setAuthorities(authorities) ;
        	
        try {
            // Every step that can throw FtpException is inside this try, so any failure leaves
            // mFtpServer null and the address line is skipped.
            um.save(user);
            
            ListenerFactory factory = new ListenerFactory();
            factory.setPort(2121);
            
            serverFactory.addListener("default", factory.createListener());
            serverFactory.setUserManager(um);
            
			mFtpServer.start();
		} catch (FtpException e) {
			e.printStackTrace();
			// Cleared before unchecking the switch, so the switch listener does not call stop on
			// the failed server. Its cleared address text is then replaced with Error.
			mFtpServer = null;
			
			ToggleButton ftpswitch = (ToggleButton) getActivity().findViewById(R.id.ftpwitch);
    		ftpswitch.setChecked(false);
    		
    		TextView textftp = (TextView) getActivity().findViewById(R.id.textftp);
    		textftp.setText("Error");
		}
		
		if (mFtpServer != null) {
			
			TextView textaddress = (TextView) getActivity().findViewById(R.id.textftp);
	    
			// The port shown is the same literal 2121 given to the listener above.
			textaddress.setText("ftp://" + getIpAddr() + ":2121");
		}
	}
	
	/**
	 * Starts the HTTP server once, shows its address, or resets the switch and shows Error if
	 * construction throws.
	 */
	public void iniciaWeb() {
		
		// Set before the server is built so its sockets favour IPv4, matching the IPv4 address
		// that getIpAddr prints.
		System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        
		if (server == null) {
			
			try {
				
				server = new httpServer(main);
				TextView textaddress = (TextView) getActivity().findViewById(R.id.textaddress);
				
				// The port 8080 shown here is a fixed string and is not read back from the server
				// object.
				textaddress.setText("http://" + getIpAddr() + ":8080");
				
				
			} catch (IOException ioe) {
			
				ToggleButton webswitch = (ToggleButton) getActivity().findViewById(R.id.webswitch);
	    		// Unchecking runs the switch listener, which clears the address text. Error is
	    		// written afterwards so it is the text that stays.
	    		webswitch.setChecked(false);
	    		
	    		TextView textaddress = (TextView) getActivity().findViewById(R.id.textaddress);
	    		textaddress.setText("Error");
	    		
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * The stored flag depends only on the Wi-Fi state and on whether a non-zero IP address is
	 * reported, not on reachability.
	 */
	public void checkWifiState() {
	    
	    WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

	    WifiInfo wifiInfo = wifi.getConnectionInfo();

	    int ipInt = wifiInfo.getIpAddress();

	    if ( wifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED ) {
	    	
	        //wifi is not disabled, so it counts as available once it has an address
	    	if (ipInt == 0) {
	    		
	    		haywifi = false;
	    		
	    	} else {
	    		
	    		haywifi = true;	    		
	    	}
	    	
	    } else {
	    	
	        haywifi = false;
	    }
	}
	
	/**
	 * WifiInfo packs the IPv4 address with its first octet in the low byte, so the bytes are
	 * printed from low to high. For example, 0x0101A8C0 is printed as 192.168.1.1. With no
	 * connection the value is 0 and the result is 0.0.0.0.
	 */
	public String getIpAddr() {
		
	    WifiManager wifiMgr = (WifiManager) getActivity().getBaseContext().getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	    int ip = wifiInfo.getIpAddress();
	    return String.format(	"%d.%d.%d.%d",
	                            (ip & 0xff),
	                            (ip >> 8 & 0xff),
	                            (ip >> 16 & 0xff),
	                            (ip >> 24 & 0xff));
	}
	
	@Override
	public void onDetach () {
		
		//nada de nada		
		super.onDetach();
		
	}
	
	@Override
	public void onPause () {
		//nada de nada
		super.onPause();
		
	}
	
	@Override
	public void onResume () {
	
        
        // Runs before super.onResume, so haywifi is refreshed each time the fragment comes back.
        checkWifiState();
  
		super.onResume();
	}

	/**
	 * Only the hide transition does work: field values that differ from stored preferences are
	 * committed, and any change flags both views to reconnect.
	 */
	@Override
    public void onHiddenChanged(boolean hidden) {
        
		if (hidden) {
			
			boolean needreconnect = false;
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
		       
		    String domain = settings.getString("domain", "");
		    String user = settings.getString("user", "");
		    String pass = settings.getString("pass", "");
		     
		    //se almacenan los datos
			//1-dominio
			EditText textdomain = (EditText) getActivity().findViewById(R.id.textdomain);
			
			// Compares exact text against the stored value, so a case-only change also counts as a
			// change and triggers a reconnect.
			if (!domain.equals(textdomain.getText().toString())) {
				
				needreconnect = true;
				
				SharedPreferences.Editor editor = settings.edit();		        
		        editor.putString("domain", textdomain.getText().toString());		        
		        editor.commit();	  	
			}
			
			textdomain.setCursorVisible(false);
			
			//2- user
			EditText textuser = (EditText) getActivity().findViewById(R.id.textuser);
			
			if (!user.equals(textuser.getText().toString())) {
				
				needreconnect = true;
				
				SharedPreferences.Editor editor = settings.edit();		        
		        editor.putString("user", textuser.getText().toString());		        
		        editor.commit();	  	
			}
			
			textuser.setCursorVisible(false);
			
			//3- pass
			EditText textpass = (EditText) getActivity().findViewById(R.id.textpass);
			
			if (!pass.equals(textpass.getText().toString())) {
				
				needreconnect = true;
				
				SharedPreferences.Editor editor = settings.edit();		        
		        editor.putString("pass", textpass.getText().toString());		        
		        editor.commit();	  	
			}
			
			//secure
			ToggleButton secureswitch = (ToggleButton) getActivity().findViewById(R.id.secureswitch);
			
			// The switch listener normally keeps main.secure equal to the switch, so this saves
			// and restarts the service only when the two disagree at hide time.
			if (main.secure != secureswitch.isChecked()) {
				
				needreconnect = true;
				
				main.secure = secureswitch.isChecked();
				main.eswebdav = !secureswitch.isChecked();
				
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putBoolean("eswebdav", main.eswebdav);
        		editor.putBoolean("essecure", main.secure);
        		editor.commit();
        		
        		main.ftplistview.iniciaServicio();
        		
			}
			
			textpass.setCursorVisible(false);
			
			
			// A single reconnect flag covers changes to any of the four settings, so each view
			// reconnects at most once per hide.
			if (needreconnect) {
				
				main.webviewcontroller.reconecta = true;
				main.ftplistview.reconecta = true;
				
			}
			
		}
		
    }
	
	/**
	 * Stops both servers and forces their switches off and address texts empty, for use when Web
	 * and Wi-Fi services must be shut down from outside this screen.
	 */
	public void detieneWebFTP() {
		
		//aqui se detiene todo sobre la web y el wifi
		if (server != null) {
			
			// server is cleared before the switch is unchecked, so the listener finds null and
			// does not stop the server a second time.
			server.stop();
			server = null;
			
			//se cambia el switch de manera forzada
			ToggleButton webswitch = (ToggleButton) getActivity().findViewById(R.id.webswitch);
    		webswitch.setChecked(false);
    		
    		TextView textaddress = (TextView) getActivity().findViewById(R.id.textaddress);
    		textaddress.setText("");
		}
		
		if (mFtpServer != null) {
			
			// mFtpServer is left set here, so unchecking the switch below runs the listener, which
			// calls stop again and then clears the field.
			mFtpServer.stop();
			
			TextView textaddress = (TextView) getActivity().findViewById(R.id.textftp);
    		textaddress.setText("");
        	
        	ToggleButton ftpswitch = (ToggleButton) getActivity().findViewById(R.id.ftpwitch);
    		ftpswitch.setChecked(false);
		}
		
	}
}
