/*
 * Queues file transfers, runs them and lists their progress. addProgreso walks a pending list by
 * the index actual. It skips items that duplicate an unfinished entry, asks through a dialog when
 * the target file already exists, and otherwise appends the item to lista and calls
 * iniciaProgreso. iniciaProgreso starts queued entries on worker threads, using an FTP, SFTP or
 * WebDAV controller picked from flags on main. Each worker updates estado when it ends and calls
 * iniciaProgreso again to pick up the next entry. estado runs 0 queued, 1 running, 2 done and 3
 * cancelled or failed, matching the status strings in the adapter. count mirrors lista.size() for
 * the adapter, and actualizaProgreso refreshes the list and a badge showing how many transfers are
 * running.
 */
package com.lorlemex.lorlemex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressViewController extends ListFragment{
	public LorlemexMainFrameActivity main;
	public LorlemexMainFrameActivity media;
	ProgressAdapter adapter;
	// Workers read it while the UI thread adds to it.
	CopyOnWriteArrayList<ProgressDetails> lista = new CopyOnWriteArrayList<ProgressDetails>();
	/**
	 * Row count returned by the adapter; it is reassigned after each change to lista so getCount
	 * matches the list.
	 */
	int count;
	/**
	 * Index into the pending list being walked. It is shared by compruebaProgreso and the dialog
	 * listener, so the walk resumes at the right item after a choice.
	 */
	int actual;
	/**
	 * Number of entries with estado 1, recomputed by totalProgreso.
	 */
	int totalp = 0;
	/**
	 * Lets the anonymous classes below reach this fragment.
	 */
	ProgressViewController that = this;
	BadgeView badge;
	double freespace;
	/**
	 * Set to true by the overwrite-all choice so later conflicts in the same walk skip the dialog;
	 * addProgreso resets it.
	 */
	Boolean overall;
	
	public ProgressViewController() {
		// Free space is read once, when the fragment is constructed.
		getFreespace();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.progressview, container, false);
        
        this.adapter = new ProgressAdapter();
 	    setListAdapter(this.adapter);
 	    return v;
	}
	
	/**
	 * Divides by 1024 until the value is below 1023. For example, 1536 gives "1.5 KB", 5242880
	 * gives "5.0 MB", and 1023 gives "1.0 KB" because the bytes branch needs n < 1023.
	 */
	private String stringFromFileSize(long n){
		if (n < 1023){
			return String.format("%d bytes", n);
		}
		
		float n1 = n;
		
		n1 = n1 / 1024;
		
		if (n1 < 1023){
			return String.format("%1.1f KB", n1);
		}
		n1 = n1/1024;
		if (n1 < 1023){
			return String.format("%1.1f MB", n1);
		}
		
		n1 = n1/1024;
		return String.format("%1.1f GB", n1);		
	}
	
	public void addProgreso(List<ProgressDetails> pending, Fragment fragment){
		// Each new batch starts at its first item with overwrite-all off.
		actual = 0;
		overall = false;
		compruebaProgreso(pending, fragment);
	}
	
	/**
	 * Appends a web entry without the path or file-exists checks and without calling
	 * iniciaProgreso, which only starts tipo 0 and 1 anyway.
	 */
	public void addProgresoWeb(ProgressDetails progress, Fragment fragment){
		actual = 0;
		for (ProgressDetails pn : lista){
     		 if (pn.estado < 2){
     			 if (progress.rutaLocal == pn.rutaLocal){
     				break; 
     			 }
     		 }
     	 }
		Log.d("lorlemex", "añade elemento WEB:" + progress.url);
		lista.add(progress);
		count = lista.size();
	}
	
	/**
	 * Handles pending[actual] and then calls itself for the next item. Recursion depth grows with
	 * the batch size while no dialog is needed. When a dialog is shown, the walk pauses until the
	 * listener calls back in.
	 */
	private void compruebaProgreso(final List<ProgressDetails> pending, final Fragment fragment){
		
		if (this.actual >= pending.size()){
			return;
		}
		Log.d("lorlemex", "comprueba progreso");
		final ProgressDetails progress = pending.get(actual);
		boolean existe = false;
		//comprueba que no existan operaciones iguales en curso
		for (ProgressDetails pn : lista){
     		 if (pn.estado < 2){
     			 if (TextUtils.equals(progress.rutaRemota, pn.rutaRemota) || TextUtils.equals(progress.rutaLocal, pn.rutaLocal)){
     				existe = true;
     				break; 
     			 }
     		 }
     	 }
		// If the remote or local path matches an entry that is queued or running, nothing is added
		// and the walk goes on with the next item.
		if (existe){
			actual++;
			compruebaProgreso(pending, fragment);
		}
		else {
			// tipo 0 checks for an existing local file at rutaLocal, and iniciaProgreso downloads
			// it. tipo 1 asks the remote listing whether the file name exists, and iniciaProgreso
			// uploads it.
			if (progress.tipo == 0){
				//comprobar que no existan archivos con el mismo nombre local
				File archivo = new File(progress.rutaLocal);
				 // The dialog appears only while overwrite-all is off; otherwise the entry is
				 // queued and started straight away.
				 if (archivo.exists() && !overall){
			      	muestraAcciondownload(progress, pending, fragment);
				 }
				 else{
					lista.add(progress);
					count = lista.size();
					iniciaProgreso();
					actual++;
					compruebaProgreso(pending, fragment);
				 }
			}
			else if (progress.tipo == 1){
				//comprobar que no existan archivos con el mismo nombre remoto
				if (this.main.ftplistview.listmanager.existe(progress.filename) != null && !overall){
			      	muestraAcciondownload(progress, pending, fragment);
				}
				else{
					lista.add(progress);
					count = lista.size();
					iniciaProgreso();
					actual++;
					compruebaProgreso(pending, fragment);
				}
			}
			else{
				Log.d("lorlemex", "añade elemento");
				lista.add(progress);
				count = lista.size();
				actual++;
			}

		}
		 
		 
	}
	
	/**
	 * The title shows the file name, progress.tam formatted, and the local file's modification
	 * date and time.
	 */
	private void muestraAcciondownload(final ProgressDetails progress, final List<ProgressDetails> pending, final Fragment fragment){
		 File archivo = new File(progress.rutaLocal);
		 AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		
		 final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.main.getApplicationContext());
		 final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.main.getApplicationContext());
		
		 TextView tv = new TextView(fragment.getActivity());
		 tv.setText(String.format("%s %s\n%s: %s\n%s: %s",fragment.getActivity().getString(R.string.FILEEXISTCONFIRM), progress.filename, fragment.getActivity().getString(R.string.FSIZE), this.stringFromFileSize(progress.tam), 
				 fragment.getActivity().getString(R.string.FDATE), dateFormat.format(archivo.lastModified()) + " " + timeFormat.format(archivo.lastModified())));
 
		 builder.setCustomTitle(tv);
		 overall = false;
		 
		 builder.setItems(new CharSequence[]
          		{fragment.getActivity().getString(R.string.SKIP), fragment.getActivity().getString(R.string.OVERWRITE), fragment.getActivity().getString(R.string.RESUME),
				fragment.getActivity().getString(R.string.OVERWRITEALL)}, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				       // which is the index into the items array: 0 skip, 1 overwrite (accion 0),
				       // 2 resume (accion 1), 3 overwrite all. Each choice then advances actual
				       // and continues the walk.
				       switch(which){
				       case 0:
				    	    //skip
				    	   actual++;
							compruebaProgreso(pending, fragment);
				    	   break;
				       case 1:
				    	   //overwrite
				    	   	progress.accion = 0;
							lista.add(progress);
							count = lista.size();
							iniciaProgreso();
							actual++;
							compruebaProgreso(pending, fragment);
				    	   break;
				       case 2:
				    	   //resume
				    	   progress.accion = 1;
							lista.add(progress);
							count = lista.size();
							iniciaProgreso();
							actual++;
							compruebaProgreso(pending, fragment);
				    	   break;
				       case 3:
				    	   //overwriteall
				    	   overall = true;
				    	   progress.accion = 0;
						   lista.add(progress);
						   count = lista.size();
						   iniciaProgreso();
						   actual++;
						   compruebaProgreso(pending, fragment);
			    	   break;
				       }
				   }
				});

		    builder.create().show();

	 }

	/**
	 * Called from worker threads as well as the UI thread, so the work is posted through
	 * ftplistview's activity. Nothing happens when that fragment has no activity.
	 */
	public void actualizaProgreso(){
			if (main.ftplistview.getActivity() != null){
				main.ftplistview.getActivity().runOnUiThread(new Runnable() {
			        public void run() {
			        
			        	if (adapter != null){
			        		adapter.notifyDataSetChanged();
			        	}
			        	
			        	int p = 0;
			        	
			        	for (ProgressDetails pron : lista){
			        		if (pron.estado == 1){
			        			p++;
			        		}
			        	}
			        	
			        	// The badge hangs on the view with id tab_2 and shows the number of
			        	// running entries. It is created on first need and hidden when nothing is
			        	// running.
			        	if (p > 0){
			        		if (badge == null){
			        			badge = new BadgeView(that.main.ftplistview.getActivity(), that.main.ftplistview.getActivity().findViewById(R.id.tab_2));
			        		}
			        		if (!badge.isShown()){
			        			badge.show();
			        		}
			        		if (badge.getText() != String.format("%d", p)){
			        			badge.setText(String.format("%d", p));
			        		}
			        	}
			        	else{
			        		if (badge != null){
			        			badge.hide();
			        		}
			        	}
			        	
			        }});
		 }
	 }
	
	 public void getFreespace(){
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		 // Free space in KB on external storage, read when the fragment is constructed.
		 freespace = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / 1024;
		 
	 }
	
	 /**
	  * Synchronized because both the UI thread and finishing workers call it. totalp is counted
	  * once on entry, so this call starts queued entries only when fewer than two were running at
	  * that moment.
	  */
	 public synchronized void iniciaProgreso(){
		 totalProgreso();
		 
		 
		 for (final ProgressDetails progress : lista){
			 
			 // Only queued entries of tipo 0 or 1 start here; tipo 2 web entries never do.
			 if (progress.estado == 0  && this.totalp < 2 && progress.tipo < 2){
				 progress.estado = 1;
				 
				 //verifica que el espacio libre sea sufieciente
				 if (progress.tipo == 0 && freespace > 0){
			    	 // Sizes are compared in KB. For example, tam 10485760 is 10240 KB, which
			    	 // fails against 8000. The failing entry is marked 3, and the return ends this
			    	 // call without checking later entries.
			    	 if ((progress.tam / 1024.0) > freespace){
			    		 //no hay espacio suficiente
			    		 this.main.ftplistview.muestranoespacio();
			    		 progress.estado = 3;
			    		 actualizaProgreso();
			    		 return;
			    	 }
			     }

				 Thread thread = new Thread(new Runnable(){
						@Override
						public void run() {	
							try{
								boolean res;
								
								// eswebdav false with secure false uses FTP, eswebdav false with
								// secure true uses SFTP, and any eswebdav true uses WebDAV, which
								// calls webDavinit first.
								if (!main.eswebdav && !main.secure){
									progress.ftpcontroller = new FTPController();
					        	 	progress.ftpcontroller.main = main;
					        	 	progress.ftpcontroller.progress = that;
					        	 	
					        	 	if (progress.tipo == 0){
					        		 
					        	 		res = progress.ftpcontroller.ftpDownload(progress);
					        	 	}
					        	 	else{
					        		 
					        	 		res = progress.ftpcontroller.ftpUpload(progress);
					        	 	}
								}
								else if (!main.eswebdav && main.secure){
									progress.sftpcontroller = new SFTPController();
									progress.sftpcontroller.main = main;
									progress.sftpcontroller.progress = that;
									
									if (progress.tipo == 0){
					        		 
					        	 		res = progress.sftpcontroller.ftpDownload(progress);
					        	 	}
					        	 	else{
					        		 
					        	 		res = progress.sftpcontroller.ftpUpload(progress);
					        	 	}
								}
								else{
									progress.webdavcontroller = new WebDAVController();
									progress.webdavcontroller.main = main;
									progress.webdavcontroller.progress = that;
									progress.webdavcontroller.webDavinit();
									
									if (progress.tipo == 0){
										res = progress.webdavcontroller.ftpDownload(progress);
									}
									else{
										res = progress.webdavcontroller.ftpUpload(progress);
									}
								}
					        	 
			        	 		// Speed and time left are cleared whatever the result; on success,
			        	 		// transferido and porcent are set to the finished values.
			        	 		progress.vel = 0;
			        	 		progress.falta = 0;
					        	 
					        	if (!res){
					        		progress.estado = 3;
					        	}
					        	else{
					        		progress.estado = 2;
					        		progress.transferido = progress.tam;
					        		progress.porcent = 100;
					        	 
					        	 
					        	}
								actualizaProgreso();
								
								int p = 0;
					        	
					        	for (ProgressDetails pron : lista){
					        		if (pron.estado == 1){
					        			p++;
					        		}
					        	}
					        	
					        	// The remote list is refreshed only once no entry is still
					        	// running; the local list is refreshed after every transfer.
					        	if (p == 0){
					        		 main.ftplistview.refresh();
					        	}
					        	main.filelistview.refresh();
								
							
								// Starts the next queued entry. If anything above throws, the
								// stack trace is printed and this call is never reached.
								iniciaProgreso();
							}
							catch (Exception e){
								e.printStackTrace();
							}
					
					 }
				 });
				 thread.start();
				 
	
	 }
			 
		 }
}

/**
 * Counts entries with estado 1 and stores the result in totalp.
 */
public void totalProgreso(){
	 int total = 0;
	 
	 for (ProgressDetails progress : lista){
		 if (progress.estado == 1 ){
			 total++;
		
		 }
	 }
	 
	 this.totalp = total;
	 
 }

	 /**
	  * Rows are read from lista by position, but the row count comes from count. The constructor
	  * needs getActivity, so the fragment must be attached when the adapter is built.
	  */
	 public class ProgressAdapter extends BaseAdapter {
		    private LayoutInflater mInflater;
		
		    public ProgressAdapter() {
		        mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }
		
		    public int getCount() {
		        return count;
		    }
		
		    public Object getItem(int position) {
		        return position;
		    }
		    
		    public long getItemId(int position) {
		        return position;
		    }

		    public View getView(int position, View convertView, ViewGroup parent) {
		        ViewProgressHolder holder;
		        
		        if (convertView == null) {
		        	holder = new ViewProgressHolder(); 
		        	convertView = mInflater.inflate(R.layout.progress_item, null);
		        	    
		        	holder.textfilename = (TextView)convertView.findViewById(R.id.textfilename);
		        	holder.textporcent = (TextView)convertView.findViewById(R.id.textporcent);	
		        	holder.textprogress = (TextView)convertView.findViewById(R.id.textporcent);
		        	holder.texttam = (TextView)convertView.findViewById(R.id.texttam);
		        	holder.texttime = (TextView)convertView.findViewById(R.id.texttime);
		        	holder.textvel = (TextView)convertView.findViewById(R.id.textvel);
		        	
		        	holder.progressbar = (ProgressBar)convertView.findViewById(R.id.progressbar);
		        	
		        	holder.textstatus = (TextView)convertView.findViewById(R.id.textstatus);
		        	
		        	convertView.setTag(holder);
		        	
		        }
		        else {
		        	    holder = (ViewProgressHolder)convertView.getTag();
		        	}

		        	ProgressDetails obj = lista.get(position);
		        	holder.id = position;
		        	holder.textporcent.setText(String.format("%d", obj.porcent) + "%");
		        	
		        	// Bytes done over the total, for example "512.0 KB/2.0 MB".
		        	String texto = stringFromFileSize(obj.progreso);

		        	texto = texto + "/" + stringFromFileSize(obj.tam);
		        	
		        	holder.texttam.setText(texto);
		    		holder.progressbar.setProgress(obj.porcent);
		    		holder.textfilename.setText(obj.filename);
		    		
		    		// falta is in seconds. For example, 3725 gives hours 1, mins 62 and secs 5,
		    		// which prints as "1:02:05".
		    		int mins = obj.falta / 60;
		    		int hours = mins / 60;
		    		int secs = obj.falta % 60;
		    		
		    		
		    		holder.texttime.setText(String.format("%d:%02d:%02d", hours, mins - (hours * 60), secs));
		   			// Speed is truncated to a whole number and shown as KB/s.
		   			int vel = (int)obj.vel;
		   			holder.textvel.setText(String.format("%d KB/s", vel));

		        	if (obj.estado == 0){
		        		holder.textstatus.setText(that.getActivity().getString(R.string.INQUEUE));
		        	}
		        	else if (obj.estado == 1){
		        		holder.textstatus.setText(that.getActivity().getString(R.string.PRGTRF));
		        	}
		        	else if (obj.estado == 2){
		        		holder.textstatus.setText(that.getActivity().getString(R.string.PRGEND));
		        	}
		        	else if (obj.estado == 3){
		        		holder.textstatus.setText(that.getActivity().getString(R.string.TRANSCAN));
		        	}

		        	return convertView;
		    	
		    }
		    
	 	}
	 
	 /**
	  * Running entries that have an FTP controller are cancelled through it, and web entries get
	  * the cancela flag.
	  */
	 public void cancelall(){
		for (ProgressDetails progress : this.lista){
			if (progress.ftpcontroller != null && progress.estado == 1){
				progress.ftpcontroller.cancel();
			}
			else {
				if (progress.tipo == 2){
					progress.cancela = true;
				}
			}
		}
		count = this.lista.size();
		actualizaProgreso();			
	 }
	
	 /**
	  * Removes finished and cancelled entries (estado > 1), collected first so a single removeAll
	  * does the work.
	  */
	 public void trash(){
		List<ProgressDetails> tremove = new ArrayList<ProgressDetails>();
		 
		 for (ProgressDetails progress : this.lista){
			 if (progress.estado > 1){
				 tremove.add(progress);
			 }
		 }
		 
		 this.lista.removeAll(tremove);
		 
		 count = this.lista.size();
		 actualizaProgreso();
	 }
	
	/**
	 * A running row offers Cancel, and a cancelled or failed row offers Retry; rows in other
	 * states show no dialog.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
	  	
	  	 final ProgressDetails progress = lista.get(position);
	  	 if (progress.estado == 1){
	  		 CharSequence[] items = {that.getActivity().getString(R.string.CANCEL)};
	  		 AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

			dlg.setItems(items, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int n) {
					switch (n) {
						case 0 :
							// Tries the FTP controller first, then SFTP, then the web flag or the
							// WebDAV controller.
							if (progress.ftpcontroller != null && progress.estado == 1 ){
								progress.ftpcontroller.cancel();
							}
							else if (progress.sftpcontroller != null){
								progress.sftpcontroller.cancel();
							}
							else if (progress.webdavcontroller != null || progress.tipo == 2){
								if (progress.tipo == 2){
									//web
									progress.cancela = true;
								}
								else
									progress.webdavcontroller.cancel();
							}			
				 	  }
	  		  }
	  		});
			
	  		dlg.create().show();
	  	 }
	  	 else if (progress.estado == 3){
	  		 
	  		final CharSequence[] items = {that.getActivity().getString(R.string.RETRY)};
	   		 AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

			dlg.setItems(items, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int n) {
					switch (n) {
						case 0 :
							// FTP and SFTP entries are requeued with accion 1, the same value the
							// resume choice sets. Web entries go straight back to
							// webviewcontroller.downloadFile instead.
							if (progress.ftpcontroller != null && progress.estado == 3 ){
								
								//vuelve a lanzar la transferencia
								progress.estado = 0;
								progress.accion = 1;
								actualizaProgreso();
								iniciaProgreso();
							}
							else if (progress.sftpcontroller != null && progress.estado == 3){
								progress.estado = 0;
								progress.accion = 1;
								actualizaProgreso();
								iniciaProgreso();
							}
							else if (progress.tipo == 2){
								progress.cancela = false;
								progress.accion = 1; //reanuda
								main.webviewcontroller.downloadFile(progress);
							}
								
				 	  }
	  		  }
	  		});
			
	  		dlg.create().show();
	  	    	
	  	}
	  	
  	
	  	super.onListItemClick(l, v, position, id);
  }
	 
	 
}
