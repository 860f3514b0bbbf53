/*
 * Shows a list of help and about entries and performs an action when one is tapped. A tap is
 * matched to its action by comparing the entry's title with string resources, so titles act as
 * identifiers. Help and About open HelpActivity through cargaAyuda with a link in the extras.
 * Feedback, rating and sharing hand off to email, store and share intents.
 */
package com.lorlemex.lorlemex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorlemex.lorlemex.item.EntryAdapter;
import com.lorlemex.lorlemex.item.EntryItem;
import com.lorlemex.lorlemex.item.Item;
import com.lorlemex.lorlemex.item.SectionItem;

import java.util.ArrayList;
import java.util.Locale;

public class SupportFragment extends ListFragment {
	
	ArrayList<Item> items = new ArrayList<Item>();
	
	public LorlemexMainFrameActivity media;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View rootView = inflater.inflate(R.layout.supportview, container, false);
	    
		// Cleared first because onCreateView can run again on the same fragment instance. Without
		// this, the entries would be added twice.
		items.clear();
		// The order here must match the positions used by onListItemClick, which indexes this list
		// directly.
		items.add(new SectionItem(getString(R.string.HELP)));
		items.add(new EntryItem(getString(R.string.helpcomm)));
		
		items.add(new SectionItem(getString(R.string.ABOUT)));	
		items.add(new EntryItem(getString(R.string.FEEDBACK)));
		items.add(new EntryItem(getString(R.string.RATEAPP)));	
		items.add(new EntryItem(getString(R.string.TELLFRIEND)));
		items.add(new EntryItem(getString(R.string.ABOUT)));
		
		EntryAdapter adapter = new EntryAdapter(getActivity(), items);
		setListAdapter(adapter);
		
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Section headers are skipped. Because of this, the ABOUT string, used both as a section
		// and as an entry title, only acts when the entry row is tapped.
		if (!items.get(position).isSection()) {
			
			EntryItem entry = (EntryItem)items.get(position);			
			
			if (entry.title.equals(getString(R.string.helpcomm))) {
				
				cargaAyuda(getString(R.string.helpcommlink));				
				
			} else if (entry.title.equals(getString(R.string.helpweb))) {
				
				cargaAyuda(getString(R.string.helpweblink));
				
			} else if (entry.title.equals(getString(R.string.helpwifi))) {
	
				cargaAyuda(getString(R.string.helpwifilink));
				
			} else if (entry.title.equals(getString(R.string.FEEDBACK))) {
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				String mails = "";
				
				// The recipient address is the same either way. Only the subject below changes
				// with a Spanish locale.
				if (Locale.getDefault().getLanguage().equals("es")) {        	
		        	
		        	mails = "support@apps.example";
		        	
		        }else{
		        	
		        	mails = "support@apps.example";
		        }
				
				emailIntent.putExtra(Intent.EXTRA_EMAIL,	new String[]{mails});
				
				String mailtitulo = "";
				
				if (Locale.getDefault().getLanguage().equals("es")) {        	
		        	
		        	mailtitulo = "Transfiere Fotos y Video Fácil Android";
		        	
		        }else{
		        	mailtitulo = "lorlemex";
		        	
		        }
				
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailtitulo);
				emailIntent.setType("plain/text");
				
				String verApp = "";
						
				try {
				
					verApp = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
					
				} catch (PackageManager.NameNotFoundException e) {
					
					e.printStackTrace();
				}
				
				// The footer records the Android release and the app version. The version is an
				// empty string if the package lookup failed.
				emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("\n\n\n\n-------------------------------\nAndroid: %s\nAPP Version: %s\n-------------------------------\n", Build.VERSION.RELEASE, verApp));
				
				
				startActivity(emailIntent);
				
				
			} else if (entry.title.equals(getString(R.string.RATEAPP))) {
				
				// The store URI is built from the running package name, so it points at this app's
				// own listing.
				Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
				
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
				
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// no app store on the device
					e.printStackTrace();
				}
					        
		        
			} else if (entry.title.equals(getString(R.string.TELLFRIEND))) {
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, (Locale.getDefault().getLanguage().equals("es") ? "Prueba Transfiere Fotos y Video Fácil para Android" :  "Try Easy media Transfer for Android"));

				shareIntent.setType("text/html");							
				// TXTMAILFRIEND is expected to have a format slot for the package name. The result
				// is prefixed with the app name and sent as HTML text.
				String sharebasics = String.format(getString(R.string.TXTMAILFRIEND), getActivity().getPackageName());		        
				shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format("%s %s", getString(R.string.app_name), sharebasics)));

				startActivity(shareIntent);
				        
				
			} else if (entry.title.equals(getString(R.string.ABOUT))) {
				
				// A bare file name is passed instead of a link resource, and HelpActivity receives
				// it under the same "link" key.
				cargaAyuda("about.html");
				
			}
		}
				
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Hands the host activity to HelpActivity through IntentHelper under the key "media". It also
	 * marks that a child activity is being shown before starting it. Both steps must happen before
	 * startActivity so they are in place when HelpActivity starts.
	 */
	private void cargaAyuda(String link) {
		
		Bundle bundle = new Bundle();
		bundle.putString("link", link);				
								
		IntentHelper.addObjectForKey(media, "media");				        
		media.muestraActivity = true;
								
		Intent intent = new Intent(getActivity().getBaseContext(),HelpActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
