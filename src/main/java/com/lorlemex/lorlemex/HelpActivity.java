/*
 * Shows a help page in a WebView, taken from the "link" extra of the starting intent. On back, it
 * clears the main activity's muestraActivity flag before closing.
 */
package com.lorlemex.lorlemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

public class HelpActivity extends Activity  
{ 
	LorlemexMainFrameActivity media=null;
	boolean saliendo=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		
		// The main activity object comes from IntentHelper so the back handler can reset its flag.
		media=(LorlemexMainFrameActivity) IntentHelper.getObjectForKey("media");
		WebView engine = (WebView) findViewById(R.id.web_engine);
		
		Intent intent=getIntent();
    	Bundle datos = intent.getExtras();
    	String link=datos.getString("link");
					
    	if (!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://"))
    	{
    		engine.loadUrl("file:///android_asset/"+link);
    	} else 
    	{
    		engine.loadUrl(link);
    	}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Log.d("transfer", "BACK");
			saliendo=true;
			media.muestraActivity=false;
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() 
	{
		Log.d("SelectedImages","RESUME");
	    super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


}
