/*
 * Fragment that inflates the file-list layout and keeps the web host string handed to setHostname.
 */
package com.lorlemex.lorlemex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class webshareActivity extends Fragment
{
	LorlemexMainFrameActivity media;
	public int quality=0;
	String webhost="";


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
	{
		View view=inflater.inflate(R.layout.filelistview, container, false);

	    return view;
	}


	//LLAMADO AL RESULTADO DEL ACTIVITY
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Receives the status posted by setHostname; handleMessage is empty, so messages have no
     * effect.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
        }
	};
	/**
	 * Stores the host and posts a Bundle with status "SUCCESS"; since the handler ignores it,
	 * webhost is the only state this changes.
	 */
	public void setHostname(String hostname)
	{
		webhost=hostname;
		Message msg = new Message ();
        // Setup the bundle that will hold the data for the action to perform
        Bundle bundle = new Bundle ();
        bundle.putString ("status", "SUCCESS");
        msg.obj = bundle;
        handler.sendMessage(msg);

	}
	@Override
    public void onStop()
	{
	     super.onStop();

	     Log.i("webshare","STOP");

	}
	public void selectdefaultAlbum()
	{

	}
}
