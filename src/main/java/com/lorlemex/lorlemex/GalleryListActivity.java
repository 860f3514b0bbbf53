/*
 * Lets the user pick images and videos from the device media store, first from a grid of albums
 * and then from a grid of one album's items, and returns the chosen file paths as the activity
 * result. Tapping an album calls cargagaleria, which fills parallel arrays indexed by grid
 * position and swaps in the image adapter. Both adapters read the shared count field, so count
 * must be reset whenever the grid's data source changes. Chosen paths live in selectedImg and
 * selectedVideos, which persist across albums. thumbnailsselection only mirrors them for the album
 * on screen.
 */
package com.lorlemex.lorlemex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class GalleryListActivity extends Activity 
{
	private LorlemexMainFrameActivity media;
	/**
	 * Number of cells in the grid that is showing: the album count in the album view, or images
	 * plus videos in an album's item view.
	 */
	private int count;
	private BitmapManager bitmapman;
	private ImageAdapter imageAdapter;
	private AlbumAdapter albumAdapter;
	/**
	 * arrPath, thumbnailsselection, listaid and tipo are parallel arrays of length count, indexed
	 * by grid position. Images come first, then videos.
	 */
	private String[] arrPath;
	private boolean saliendo;
	private ArrayList<String> selectedImg;
	private ArrayList<String> selectedVideos;
	private boolean[] thumbnailsselection;
	private int[] listaid;
	private int[] tipo;
	private List<LibraryElem> lista;
	/**
	 * True while one album's items are shown instead of the album list.
	 */
	private boolean esalbum;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galleryview);
		// albumList must run first: it fills lista and installs the album adapter the grid shows
		// at start.
		albumList();
		saliendo=false;
		selectedImg = new ArrayList<String>();
		selectedVideos = new ArrayList<String>();
		// loadTexto reads both selection lists, so they are created just before it runs.
		loadTexto();
		
		count=lista.size();
		media=(LorlemexMainFrameActivity) IntentHelper.getObjectForKey("media");
		
		Button selbtn = (Button)findViewById(R.id.selectBtn);
		selbtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// From the album list the button returns the selection. From an album's items it
				// goes back to the album list instead.
				if (!esalbum)
				{
					Intent intent=getIntent();
			    	Bundle datos = new Bundle();
			    	if (selectedImg!=null)
			    	{
			    		datos.putStringArrayList("selectimg", selectedImg);
			    	}
			    	
			    	if (selectedVideos!=null)
			    	{
			    		datos.putStringArrayList("selectvideo", selectedVideos);
			    	}
				
			     	// The paths are added to the intent that started this activity and sent back
			     	// with RESULT_OK. The caller reads them under "selectimg" and "selectvideo".
			     	intent.putExtras(datos);
			     	setResult(Activity.RESULT_OK, intent);
			     	
		        	saliendo=true;
					finish();
				} else 
				{
					esalbum=false;
					albumList();
					// With the image adapter gone, the clear button no longer resets marks for an
					// item grid that is not showing.
					imageAdapter=null;
				}
			}
		});

		Button bclear = (Button)findViewById(R.id.bgallclear);
		bclear.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				selectedImg.clear();
				selectedVideos.clear();
				loadTexto();
				if (imageAdapter!=null)
				{
					// A fresh array sets every mark in the shown album to unselected, matching the
					// emptied path lists.
					thumbnailsselection = new boolean[count];
					imageAdapter.notifyDataSetChanged();
				}
			}
		});

	}
	
	/**
	 * STEXT is formatted with the number of selected images as the first argument and the number
	 * of selected videos as the second.
	 */
	public void loadTexto()
	{
		String label=getResources().getString(R.string.STEXT);
		String temp=MessageFormat.format(label, selectedImg.size(), selectedVideos.size());
		TextView txt = (TextView)findViewById(R.id.textgal);

		txt.setText(temp);
	}
	
	/**
	 * Each call rebuilds the album list from scratch, so returning from an album shows a fresh
	 * scan.
	 */
	void albumList()
	{
		lista = new ArrayList<LibraryElem>();
		
		// Images are scanned before videos. An album holding both therefore keeps the directory
		// found among its images.
		getalbumUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getalbumUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

		count=lista.size();
		GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		albumAdapter = new AlbumAdapter();
		imagegrid.setAdapter(albumAdapter);

	}
	
	void getalbumUri(Uri muri)
	{
		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA };
		// The empty selection and sort order return every row. On an empty cursor, moveToFirst is
		// false and nothing is added. The Images column names also work on the video URI, because
		// both tables share the media-store base columns.
		Cursor cur = managedQuery(muri, projection, "", null, "");
		if (cur.moveToFirst()) 
		{
			String bucket;
			int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int filecolumn=cur.getColumnIndex(MediaStore.Images.Media.DATA);
			do {
				bucket = cur.getString(bucketColumn);
				
				// Albums are told apart only by display name. Two directories with the same bucket
				// name become one entry, whose path is the parent directory of the first file
				// seen.
				boolean existe=false;
				for (LibraryElem elem : lista)
				{
					if (TextUtils.equals(bucket, elem.nombre()))
					{
						existe=true;
						break;
					}
				}
				if (!existe)
				{
					String path=cur.getString(filecolumn);
					File file = new File(path);
					// For example, a file at /sdcard/DCIM/Camera/a.jpg gives the album path
					// /sdcard/DCIM/Camera.
					String rutaalbum=file.getParent();
					LibraryElem newlist=new LibraryElem(bucket, rutaalbum);
					lista.add(newlist);
				}
			} while (cur.moveToNext());
		}

	}

	/**
	 * Loads one album's images and videos into the parallel arrays, then switches the grid to
	 * them.
	 */
	private void cargagaleria(String ruta) 
	{
		esalbum=true;
		saliendo=false;
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };


		// The LIKE pattern matches every path that starts with the album directory plus a slash,
		// so files in its subdirectories are included too. Rows are ordered by _ID.
		Cursor imagecursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media.DATA + " like ? ",
				new String[] { ruta + "/%" }, MediaStore.Images.Media._ID);


		Cursor vidcursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media.DATA + " like ? ",
				new String[] { ruta + "/%" }, MediaStore.Images.Media._ID);
		

		// Both cursors share the same projection, so the column indexes serve for both
		int image_column_index = imagecursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		int id_column_index = imagecursor
				.getColumnIndex(MediaStore.Images.Media._ID);
	
		// Example: 3 images and 2 videos give count 5, with the videos at positions 3 and 4.
		this.count=imagecursor.getCount()+vidcursor.getCount();

		bitmapman = new BitmapManager(count);
		arrPath = new String[this.count];

		thumbnailsselection = new boolean[this.count];

		
		listaid=new int[this.count];
		tipo=new int[this.count];
		
		for (int i = 0; i < imagecursor.getCount(); i++) 
		{
			imagecursor.moveToPosition(i);
			int id = imagecursor.getInt(id_column_index);
			listaid[i]=id;
			tipo[i]=0;
			arrPath[i] = imagecursor.getString(image_column_index);
			if (selectedImg!=null)
			{
				// Marking items already in the path lists keeps earlier picks visible when an
				// album is reopened.
				if (selectedImg.contains(arrPath[i])) thumbnailsselection[i]=true;
			}
		}

		// Videos are stored after all images, offset by the image count.
		int faltan=imagecursor.getCount();
		for (int i = 0; i < vidcursor.getCount(); i++) 
		{
			vidcursor.moveToPosition(i);
			int id = vidcursor.getInt(id_column_index);
			listaid[faltan+i]=id;
			tipo[faltan+i]=1;
			arrPath[faltan+i] = vidcursor.getString(image_column_index);
			if (selectedVideos!=null)
			{
				if (selectedVideos.contains(arrPath[faltan+i])) 
					thumbnailsselection[faltan+i]=true;
			}
		
		}
		
		GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(imageAdapter);
		// Every needed value has been copied into the arrays, so both cursors can be closed once
		// the adapter is set.
		imagecursor.close();
		vidcursor.close();
	}
	
	/**
	 * Unlike the select button, back always finishes with the current selection as the result,
	 * even from an album's item view.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Intent intent=getIntent();
	    	Bundle datos = new Bundle();
	    	if (selectedImg!=null)
	    	{
	    		datos.putStringArrayList("selectimg", selectedImg);
	    	}
	    	
	    	if (selectedVideos!=null)
	    	{
	    		datos.putStringArrayList("selectvideo", selectedVideos);
	    	}
		
	     	intent.putExtras(datos);
	     	setResult(Activity.RESULT_OK, intent);
	     	
        	saliendo=true;
			finish();
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// Clears the flag that the select button and back key set when leaving.
		saliendo=false;
	}


	public class ImageAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public ImageAdapter() 
		{
			mInflater = (LayoutInflater) GalleryListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reads the shared count, which cargagaleria sets to the item total before installing this
		 * adapter.
		 */
		public int getCount() 
		{
			return count;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			com.lorlemex.lorlemex.ViewHolder holder;
			if (convertView == null) 
			{
				holder = new com.lorlemex.lorlemex.ViewHolder();
				convertView = mInflater.inflate(R.layout.galleryitem, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);

				holder.selectimg = (ImageView) convertView.findViewById(R.id.selectview);
				holder.videoimg = (ImageView) convertView.findViewById(R.id.videoview);
				convertView.setTag(holder);
			} else 
			{
				holder = (com.lorlemex.lorlemex.ViewHolder) convertView.getTag();
			}

			// The position is stored as the view id, so the click listeners can tell which item
			// was tapped from the view alone.
			holder.imageview.setId(position);
			holder.selectimg.setId(position);
			
			if (thumbnailsselection[position]) 
			{
				holder.selectimg.setVisibility(View.VISIBLE);
			} else 
			{
				holder.selectimg.setVisibility(View.INVISIBLE);
			}
			
			if (tipo[position]==0)
			{
				holder.tipo=0;
				holder.videoimg.setVisibility(View.INVISIBLE);
			} else
			{
				holder.tipo=1;
				holder.videoimg.setVisibility(View.VISIBLE);
			}
			
			// Tapping the mark toggles the item. It updates the per-position flag, the matching
			// image or video path list and the summary text.
			holder.selectimg.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick (View v) 
				{
					ImageView itemchk = (ImageView)(v);
					int id=itemchk.getId();
					if (thumbnailsselection[id]) 
					{
						itemchk.setVisibility(View.INVISIBLE);
						thumbnailsselection[id] = false;
						if (tipo[id]==0)
							selectedImg.remove(arrPath[id]);
						else selectedVideos.remove(arrPath[id]);
						
					} else 
					{
						itemchk.setVisibility(View.VISIBLE);
						thumbnailsselection[id] = true;
						if (tipo[id]==0)
							selectedImg.add(arrPath[id]);
						else selectedVideos.add(arrPath[id]);
					}
					loadTexto();
				}
			});

			holder.imageview.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					ImageView img = (ImageView)(v);
					// Relies on the thumbnail's direct parent being the inflated row that carries
					// the holder tag. That is how the listener reaches the row's mark view.
					View ppview = (View)(img.getParent());
					com.lorlemex.lorlemex.ViewHolder contenedor = (com.lorlemex.lorlemex.ViewHolder) ppview.getTag();
					int id=img.getId();
					ImageView imgsel = contenedor.selectimg;
					if (thumbnailsselection[id]) 
					{
						imgsel.setVisibility(View.INVISIBLE);
						thumbnailsselection[id] = false;
						if (tipo[id]==0)
							selectedImg.remove(arrPath[id]);
						else selectedVideos.remove(arrPath[id]);
					} else 
					{
						imgsel.setVisibility(View.VISIBLE);
						thumbnailsselection[id] = true;
						if (tipo[id]==0)
							selectedImg.add(arrPath[id]);
						else selectedVideos.add(arrPath[id]);
					}
					
					loadTexto();
				}
			});

			holder.id = listaid[position];
	
			String path=arrPath[position];
			// Thumbnail loading is handed to the BitmapManager, along with the holder it should
			// fill.
			bitmapman.fetchBitmap(getApplicationContext(), path, holder);
			return convertView;
		}
	}

	/**
	 * Row holder for the album list; the image grid uses com.lorlemex.lorlemex.ViewHolder instead.
	 */
	class ViewHolder 
	{
		ImageView imageview;
		int id;
		TextView title;
	}


	public class AlbumAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public AlbumAdapter() {
			mInflater = (LayoutInflater) GalleryListActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * In the album view, count equals lista.size(), as set by albumList.
		 */
		public int getCount() 
		{
			return count;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gallerylistitem, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);

				holder.title = (TextView) convertView
						.findViewById(R.id.ttitle);
				convertView.setTag(holder);
			} else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imageview.setId(position);
			holder.imageview.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					int id = v.getId();
					// The view id holds the album's position in lista, so this opens that album's
					// directory.
					cargagaleria(lista.get(id).ruta());
					albumAdapter=null;
				}
			});

			holder.title.setText(lista.get(position).nombre());

			holder.id = position;
		
			return convertView;
		}
	}



}
