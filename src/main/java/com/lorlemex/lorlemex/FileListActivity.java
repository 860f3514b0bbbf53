/*
 * Shows a directory listing in a fragment, either of local storage (tipoLista 0) or of a remote
 * server reached through an FTP, SFTP or WebDAV controller (tipoLista 1), and offers actions on
 * the selected entries through dialogs. Navigation goes through getDir, which loads the listing on
 * a worker thread via listcontroller, sorts it by orden and asc, and then attaches a new
 * FilelistAdapter and BitmapManagerFile on the UI thread. Taps and menus mark entries selected in
 * listmanager, and muestraAccion picks a dialog from the selection count, list type and extension.
 * Transfers are queued on main.progress as ProgressDetails, while a move is remembered in
 * listaselect until a paste. Local zip and rar archives are extracted into a new folder under the
 * shown directory, skipping entries that would land outside it.
 */
package com.lorlemex.lorlemex;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Retained across configuration changes (setRetainInstance in onCreate), so path, listmanager and
 * the sort state outlive a recreated view.
 */
@SuppressLint("HandlerLeak")
public class FileListActivity extends Fragment {

	/**
	 * Sort criterion index passed to listmanager.ordena: 0 name, 1 size, 2 date, 3 type, in the
	 * same order as the menu in muestraOrdena; starts at 0.
	 */
	private int orden;
	/**
	 * Sort direction; set to true during the first view setup and flipped by picking the current
	 * criterion again.
	 */
	private boolean asc;
	/**
	 * Guards onCreateView so its one-time setup runs once per retained instance.
	 */
	private boolean creado;

	/**
	 * Thumbnail loader for the current listing; every load builds a new one with a busy array
	 * sized to that listing's count.
	 */
	private BitmapManagerFile bitmapman;

	private ActionBar actionbar;

	private Toolbar mTopToolbar;

	public Context context;

	/**
	 * Entry count of the most recent load, written by getDir's worker and captured by each new
	 * FilelistAdapter.
	 */
	private int count = 0;

	/**
	 * Read from the "tipo" argument in onCreate; it decides the controller, whether directories
	 * are checked on the file system or by the listing's flag, and which menus appear.
	 */
	private int tipoLista = 0; // 0 lista local , 1 lista remota


	/**
	 * Backend that produces listings and makes, renames, removes and moves entries; a
	 * LocalListController here or one of the three remote controllers from iniciaServicio.
	 */
	public ListController listcontroller;

	/**
	 * Directory currently shown; the load thread writes it before fetching, and it is the target
	 * for new folders, pastes and refresh.
	 */
	public String path;
	/**
	 * Directory loaded during the first view setup: the lorlemex folder on external storage for
	 * local lists, "/" for remote ones.
	 */
	private String root;

	/**
	 * Created when the fragment is constructed, so it runs on that thread's looper; any message it
	 * receives reloads path into the current view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getDir(path, getView());
		}
	};


	/**
	 * Adapter for the listing being shown; replaced on every load, so later notify calls reach the
	 * latest one.
	 */
	private FilelistAdapter fileadapter = null;

	/**
	 * Label showing the current directory; unzip and unrar read its text to place their output
	 * folders.
	 */
	private TextView myPath;
	/**
	 * Hosting frame; for remote lists it must be set before onCreate because iniciaServicio reads
	 * its flags, and it supplies both panes' paths and the transfer queue.
	 */
	public LorlemexMainFrameActivity main;

	/**
	 * Entries picked for a move and waiting for a paste; null means no move is pending, and most
	 * other actions reset it to null.
	 */
	private List<FileDetails> listaselect = null;
	/**
	 * Request to reconnect; onHiddenChanged consumes it the next time the fragment is shown.
	 */
	public boolean reconecta;
	private int accion;

	/**
	 * Listing from the latest load, holding the entries together with their selection flags.
	 */
	public FileListManager listmanager;
	/**
	 * True from the start of a load until its worker finishes, whether it succeeded or failed;
	 * refresh does nothing while it is set.
	 */
	boolean cargando;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated on every call, but listeners and the first load are wired only
		// once.
		View view = inflater.inflate(R.layout.filelistview, container, false);
		ListView mylist = (ListView) view.findViewById(R.id.filelist);

		// A retained instance keeps myPath and creado, so a later call returns the new layout
		// without repeating the setup below.
		if (myPath != null)
			return view;
		if (creado)
			return view;
		creado = true;

		myPath = (TextView) view.findViewById(R.id.pathtext);

		final View rootView = view;

		mylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position,
					long id) {
				// Clearing first means a tap on a file leaves only that file selected when
				// muestraAccion runs.
				listmanager.clearSelected();
				fileadapter.notifyDataSetChanged();

				// Local entries are checked against the file system, and unreadable directories
				// are ignored without feedback; remote entries rely on the isDirectory flag from
				// the listing.
				if (tipoLista == 0) {
					File file = new File(listmanager.get(position).filePath);

					if (file.isDirectory()) {
						if (file.canRead()) {

							getDir(listmanager.get(position).filePath, getView());

						}
					} else {

						listmanager.get(position).isSelected = true;

						muestraAccion();

					}
				} else {

					if (listmanager.get(position).isDirectory) {

						getDir(listmanager.get(position).filePath, getView());

					} else {

						listmanager.get(position).isSelected = true;

						muestraAccion();

					}
				}

			}
		});

		ImageButton upfolder = (ImageButton) view.findViewById(R.id.upfolder);
		upfolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty path stands for the top level, shown as "/", which has nothing above
				// it.
				if (path == null || path.length() == 0)
					path = "/";

				if (!path.equals("/")) {

					// A parent of "/" or null both map to the empty path, which getDir shows as
					// "/". For example "/sd/lorlemex/docs" goes to "/sd/lorlemex", and "/sd" goes
					// to "".
					String temp = new File(path).getParent();
					if ("/".equals(temp) || temp == null)
						temp = "";
					getDir(temp, rootView);
				}
			}
		});

		asc = true;

		// Remote lists load only when the "islogin" preference is true; otherwise the list stays
		// empty until another call loads it.
		if (tipoLista == 1) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			if (prefs.getBoolean("islogin", false))
				getDir(root, view);

		} else
			getDir(root, view);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment must have been given arguments; a missing "tipo" key means a local list.
		tipoLista = getArguments().getInt("tipo", 0);

		if (tipoLista == 0) {

			listcontroller = new LocalListController();

			// Local lists start in the lorlemex folder on external storage; mkdir creates only
			// that last level, not missing parents.
			root = path = Environment.getExternalStorageDirectory().getPath()
					+ "/lorlemex";

			File file = new File(path);
			if (!file.exists())
				file.mkdir();

			listcontroller.filelist = this;
		} else {
			// Remote setup reads main's flags, so main must be assigned before this callback.
			iniciaServicio();

		}

		// Keeping the instance lets path, the listing and the sort state survive activity
		// recreation.
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Marks the fragment as visible to the user each time its state is saved.
		setUserVisibleHint(true);

	}

	/**
	 * Loads dirPath on a worker thread and swaps the result into the list on the UI thread; a null
	 * path is ignored. The worker fetches from listcontroller, sorts by orden and asc, then
	 * creates the bitmap manager and the adapter, which captures count when it is built. Only the
	 * remote branch shows a progress dialog, dismissed on success or failure; errors are printed
	 * and leave the previous adapter attached, although path already names dirPath.
	 */
	private void getDir(final String dirPath, final View view) {

		if (dirPath == null)
			return;

		final ListView myList = (ListView) view.findViewById(R.id.filelist);

		// Set before the thread starts so a refresh arriving in between is skipped.
		cargando = true;
		if (tipoLista == 1) {

			final ProgressDialog progressDialog = ProgressDialog.show(
					getActivity(), "", "Loading. Please wait...", true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						path = dirPath;

						listmanager = listcontroller.getFilesList(path);
						listmanager.ordena(orden, asc);
						count = listmanager.size();
						bitmapman = new BitmapManagerFile(count);

						fileadapter = new FilelistAdapter();

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An empty path stands for the top level and is shown as "/".
								if (dirPath != null && !dirPath.equals("")) {

									myPath.setText(dirPath);

								} else {

									myPath.setText("/");

								}
								myList.setAdapter(fileadapter);
								fileadapter.notifyDataSetChanged();
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						});
					} catch (Exception e) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null
										&& progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						});
						e.printStackTrace();
					}

					// Cleared on both outcomes, after the UI update has been posted but possibly
					// before it has run.
					cargando = false;
				}
			}).start();

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						path = dirPath;

						listmanager = listcontroller.getFilesList(path);
						// Only the local branch tells the controller which directory is current.
						listcontroller.currentDir = path;
						listmanager.ordena(orden, asc);
						count = listmanager.size();
						bitmapman = new BitmapManagerFile(count);

						fileadapter = new FilelistAdapter();

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (dirPath != null && !dirPath.equals("")) {

									myPath.setText(dirPath);

								} else {

									myPath.setText("/");

								}
								myList.setAdapter(fileadapter);
								fileadapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

					cargando = false;
				}
			}).start();

		}
	}

	/**
	 * Shows the message in a dialog built on the UI thread, so worker threads can call it.
	 */
	public void muestraError(final String error) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AlertDialog.Builder(getActivity())
						.setTitle("Error")
						.setMessage(error)
						.setNeutralButton(getText(R.string.CLOSE), null).show();
			}
		});

	}

	/**
	 * Asks for a name and passes path, "/" and the name to the controller; an empty name does
	 * nothing.
	 */
	public void createfolder() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setMessage(getActivity().getString(R.string.NEWDIRNAME));

		// Set an EditText view to get user input

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (value.length() > 0) {
					listcontroller.makeDirectory(path + "/" + value);

				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	public void openfile(String filePath) {
		try {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			final File file = new File(filePath);

			final String fileFullName = file.getName();
			// The extension is the text after the last dot, lowercased; with no dot, lastIndexOf
			// gives -1, so the whole name is used, e.g. "README" becomes "readme".
			final String fileExtension = fileFullName.substring(fileFullName
					.lastIndexOf('.') + 1, fileFullName.length())
					.toLowerCase();

			intent.setDataAndType(Uri.fromFile(file), getMimeType(fileExtension));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * A null extension gives null; otherwise the platform map decides, which gives null for
	 * extensions it does not know.
	 */
	public static String getMimeType(String extension) {
		if (extension != null) {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		} else
			return null;
	}

	/**
	 * Cancels any pending move, then offers the first selected entry's name for editing; at least
	 * one entry must be selected. The controller gets the entry's full path and the new bare name.
	 */
	public void renameSelected() {
		listaselect = null;
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setMessage(getActivity().getString(R.string.NEWFILENAME));

		// Set an EditText view to get user input

		FileDetails e = listmanager.getSelected().get(0);
		final String ruta = e.filePath;

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText(e.fileName);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if (value.length() > 0) {
					listcontroller.renameFile(ruta, value);
				}
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Cancels any pending move; the selection is read when OK is pressed, not when the dialog
	 * opens, and Cancel leaves it untouched.
	 */
	public void removeSelected() {
		listaselect = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(getActivity().getString(R.string.CONFIRMDELETE));
		builder.setPositiveButton(getActivity().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listcontroller.removeSelected(listmanager.getSelected());
					}
				});
		builder.setNegativeButton(getActivity().getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.show();
	}

	/**
	 * Extracts a zip into a new folder under the shown directory and returns true, or false after
	 * printing an IOException. The listing is reloaded by the caller, not here.
	 */
	private boolean unzip(String _zipFile) {

		File f = new File(_zipFile);
		try {

			// The folder name is the archive name without ".part1" and without its last extension,
			// e.g. "photos.part1.zip" becomes "photos"; a name whose only dot is at index 0, such
			// as ".cache", is kept whole.
			String nombre = f.getName().replace(".part1", "");
			if (nombre.indexOf(".") > 0) {

				int pos = nombre.lastIndexOf(".");
				nombre = nombre.substring(0, pos);

			}
			File destino = new File(myPath.getText() + "/" + nombre);

			// An existing folder is not reused: with "photos" taken the output goes to "photos1",
			// then "photos2", and so on.
			int copia = 1;
				
			while(destino.exists())
			{
				destino = new File(myPath.getText() + "/" +nombre +copia);
				copia++;
			}

			// make a folder for zipFile
			destino.mkdirs();

			// get input stream for zipFile
			FileInputStream fis = new FileInputStream(_zipFile);

			// open zipInputStream for zipFile
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					fis));

			// buffer to read data in
			byte[] buffer = new byte[1024];

			int count;

			ZipEntry ze;
			String fileName = "";
			while ((ze = zis.getNextEntry()) != null) {

				fileName = ze.getName();

				// Entries whose canonical path falls outside destino, for example names containing
				// "../", are skipped.
				File target = new File(destino.getPath() + "/" + fileName);
				if (!isInsideFolder(destino, target)) {
					zis.closeEntry();
					continue;
				}

				// Directory entries only create folders; file entries create their parent too,
				// since an archive need not list a directory before its files.
				if (ze.isDirectory()) {
					target.mkdirs();
					continue;
				}

				target.getParentFile().mkdirs();
				// The entry is copied in 1024-byte chunks until read reports the end of the
				// current entry.
				FileOutputStream fout = new FileOutputStream(target);

				// reading and writing
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved first. With base
	 * "/sd/x", target "/sd/x/../y" becomes "/sd/y" and is rejected; adding the separator also
	 * rejects a sibling such as "/sd/xy". The base itself counts as inside.
	 */
	static boolean isInsideFolder(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Extracts a rar, or the first part of a set, into a new folder named as in unzip, returning
	 * nothing: encrypted archives get a dialog and per-entry failures are printed and skipped. It
	 * is called from a worker thread in muestraAccion, so the dialog is posted to the UI thread.
	 */
	void unrar(String _rarFile) {

		File file = new File(_rarFile);
		try {

			// junrar refuses an archive with encrypted headers as it opens it.
			Archive archive = null;
			try {
				archive = new Archive(new FileVolumeManager(file));
			} catch (RarException e) {
				// Any other RarException goes to the outer catch, which prints it and stops.
				if (e.getType() != RarException.RarExceptionType.rarEncryptedException)
					throw e;
			}

			// Encrypted headers (archive still null) and encrypted content both end here before
			// any folder is created.
			if (archive == null || archive.isEncrypted()) {
				if (archive != null)
					archive.close();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
								.setTitle("Error")
								.setMessage(R.string.norarpassword)
								.setNeutralButton(getText(R.string.CLOSE), null)
								.show();
					}
				});

				return;
			}

			String nombre = file.getName().replace(".part1", "");
			if (nombre.indexOf(".") > 0) {

				int pos = nombre.lastIndexOf(".");
				nombre = nombre.substring(0, pos);

			}
			File destino = new File(myPath.getText() + "/" + nombre);

			int copia = 1;
			
			while(destino.exists())
			{
				destino = new File(myPath.getText() + "/" +nombre +copia);
				copia++;
			}
						
			destino.mkdirs();

			FileOutputStream os = null;
			archive.getMainHeader().print();

			FileHeader fh = archive.nextFileHeader();
			while (fh != null) {
				try {
					// Names are trimmed and backslashes turned into slashes before the containment
					// check, so backslash-separated paths become nested folders.
					File out = new File(destino.getPath() + "/"
							+ fh.getFileNameString().trim().replace('\\', '/'));
					boolean dentro = isInsideFolder(destino, out);
					// Entries outside destino are neither created nor extracted.
					if (dentro && fh.isDirectory())
						out.mkdirs();
					else if (dentro) {
						File parent = new File(out.getParent());
						parent.mkdirs();
						System.out.println(out.getAbsolutePath());
						os = new FileOutputStream(out);
						archive.extractFile(fh, os);
						os.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (RarException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				fh = archive.nextFileHeader();
			}

			// refresh does nothing while another load is running.
			refresh();

			archive.close();
		} catch (RarException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Queues each selected remote file for download into the local pane's current directory;
	 * directories are skipped, and with nothing selected nothing happens. The local list shadows
	 * the field, which is only reset to cancel a pending move. Downloads carry tipo 0, uploads
	 * tipo 1.
	 */
	public void downloadSelected() {
		listaselect = null;
		List<FileDetails> listaselect = listmanager.getSelected();
		List<ProgressDetails> listabajar = new ArrayList<ProgressDetails>();

		if (listaselect.size() > 0) {
			for (FileDetails selected : listaselect) {
				if (!selected.isDirectory) {
					ProgressDetails e = new ProgressDetails();
					e.estado = 0;
					e.filename = selected.fileName;
					// Target is the local pane's path plus the name, e.g. "/sd/lorlemex" and
					// "a.txt" give "/sd/lorlemex/a.txt".
					e.rutaLocal = main.filelistview.path + '/'
							+ selected.fileName;
					e.rutaRemota = selected.filePath;
					e.tipo = 0;
					e.tam = selected.size;
					listabajar.add(e);
				}
			}

			// The queued list is empty when only directories were selected.
			main.progress.addProgreso(listabajar, this);
			listmanager.clearSelected();
			fileadapter.notifyDataSetInvalidated();

		}

	}

	/**
	 * Counterpart of downloadSelected: each selected local file is queued for upload into the
	 * remote pane's current directory under the same name.
	 */
	public void uploadSelected() {
		listaselect = null;
		List<FileDetails> listaselect = listmanager.getSelected();
		List<ProgressDetails> listasubir = new ArrayList<ProgressDetails>();

		if (listaselect.size() > 0) {
			for (FileDetails selected : listaselect) {
				if (!selected.isDirectory) {
					ProgressDetails e = new ProgressDetails();
					e.estado = 0;
					e.filename = selected.fileName;
					e.rutaRemota = main.ftplistview.path + '/'
							+ selected.fileName;
					e.rutaLocal = selected.filePath;
					e.tipo = 1;
					e.tam = selected.size;
					listasubir.add(e);
				}
			}

			main.progress.addProgreso(listasubir, this);
			listmanager.clearSelected();
			fileadapter.notifyDataSetInvalidated();

		}

	}

	/**
	 * Reloads path unless the fragment is detached or a load is running; a skipped refresh is not
	 * retried here. Posting to the UI thread lets worker threads call it.
	 */
	public void refresh() {
		listaselect = null;

		if (getActivity() == null)
			return;

		if (cargando)
			return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getDir(path, getView());
			}
		});

	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		// When shown again after reconecta was set, a remote list resets its connection off the UI
		// thread and reloads. The casts rely on main's flags still matching those iniciaServicio
		// used to create the controller. The flag is cleared for local lists as well.
		if (!hidden && reconecta) {

			if (tipoLista == 1) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						if (!main.eswebdav && !main.secure)
							((FTPController) listcontroller).ftpDisconnect();
						else if (!main.eswebdav && main.secure)
							((SFTPController) listcontroller).ftpDisconnect();
						else
							((WebDAVController) listcontroller).webDavinit();

						refresh();
					}
				}).start();

			}

			reconecta = false;
		}

	}

	/**
	 * Drops an FTP or SFTP connection on a worker thread and reloads; for WebDAV only the reload
	 * happens. Does nothing before a controller exists.
	 */
	public void reconectar() {

		if (listcontroller != null)
			new Thread(new Runnable() {
				@Override
				public void run() {

					if (!main.eswebdav && !main.secure)
						((FTPController) listcontroller).ftpDisconnect();
					else if (!main.eswebdav && main.secure)
						((SFTPController) listcontroller).ftpDisconnect();

					refresh();
				}
			}).start();

	}

	/**
	 * Chooses an action menu from how many entries are selected: none, one, or several. Item
	 * positions map to the cases in each listener, so reordering items needs the same change in
	 * the matching switch.
	 */
	public void muestraAccion() {
		final List<FileDetails> listaselect = listmanager.getSelected();

		// With no selection the general actions appear; a pending move in the field listaselect
		// adds a paste item at index 3 that moves those entries into path.
		if (listaselect == null || listaselect.size() == 0) {
			if (this.listaselect == null) {

				CharSequence items[] = new CharSequence[] {
						getActivity().getString(R.string.SELALL),
						getActivity().getString(R.string.UPLOADPHOTO),
						getActivity().getString(R.string.NEWFOLDER) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(items,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							listmanager.selectAll();
							fileadapter.notifyDataSetInvalidated();
							break;
						case 1:
							uploadMedia();

							break;

						case 2:
							createfolder();
							break;

						case 3:

							listcontroller.moveSelected(
									FileListActivity.this.listaselect,
									path);

							break;

						}
					}
				});

				builder.create().show();

			} else {
				CharSequence items[] = new CharSequence[] {
						getActivity().getString(R.string.SELALL),
						getActivity().getString(R.string.UPLOADPHOTO),
						getActivity().getString(R.string.NEWFOLDER),
						getActivity().getString(R.string.FILEPASTE) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(items,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							listmanager.selectAll();
							fileadapter.notifyDataSetInvalidated();
							break;
						case 1:
							uploadMedia();

							break;
						case 2:
							createfolder();
							break;

						case 3:
							listcontroller.moveSelected(
									FileListActivity.this.listaselect,
									path);
							break;

						}
					}
				});

				builder.create().show();
			}

		} else if (listaselect.size() == 1) {
			// Single local entry: the fifth item depends on the lowercased extension, extracting
			// "rar" or "part1" files, unzipping "zip" files, and opening anything else.
			if (tipoLista == 0) {
				final FileDetails e = listaselect.get(0);

				final String ext = e.getExtension().toLowerCase();
				CharSequence[] nitems;
				if (ext.equals("rar") || ext.equals("part1"))
					nitems = new String[] {
						getActivity().getString(R.string.FILEDELETE),
						getActivity().getString(R.string.FILERENAME),
						getActivity().getString(R.string.FILEMOVE),
						getActivity().getString(R.string.UPLOAD),
						getActivity().getString(R.string.FILEUNRAR) };
				else if (ext.equals("zip"))
					nitems = new String[] {
						getActivity().getString(R.string.FILEDELETE),
						getActivity().getString(R.string.FILERENAME),
						getActivity().getString(R.string.FILEMOVE),
						getActivity().getString(R.string.UPLOAD),
						getActivity().getString(R.string.FILEUNZIP) };
				else
					nitems = new String[] {
						getActivity().getString(R.string.FILEDELETE),
						getActivity().getString(R.string.FILERENAME),
						getActivity().getString(R.string.FILEMOVE),
						getActivity().getString(R.string.UPLOAD),
						getActivity().getString(R.string.FILEOPEN) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(nitems,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							removeSelected();
							break;
						case 1:
							renameSelected();
							break;
						case 2:

							// Move only records the selection; the move itself happens when paste
							// is chosen from the no-selection menu in whatever directory is then
							// shown.
							FileListActivity.this.listaselect = listmanager.getSelected();
							accion = 0;
							break;
						case 3:

							FileListActivity.this.listaselect = listmanager.getSelected();
							uploadSelected();

							break;
						case 4:
							final FileDetails e = listaselect.get(0);

							final String ext = e.getExtension().toLowerCase();

							// Extraction runs off the UI thread behind a dialog that cannot be
							// cancelled, then hides the dialog and reloads path.
							if (ext.equals("rar") || ext.equals("part1")) {
								final FileDetails f = listaselect.get(0);
								final ProgressDialog pd = ProgressDialog
										.show(getActivity(),
												getActivity()
												.getString(R.string.Extracting),
												"", true, false,
												null);
								new Thread(new Runnable() {
									@Override
									public void run() {
										unrar(f.filePath);
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														pd.hide();
													}
												});
										getDir(path, getView());

									}
								}).start();
							} else if (ext.equals("zip")) {
								final FileDetails f = listaselect.get(0);
								final ProgressDialog pd = ProgressDialog
										.show(getActivity(),
												getActivity()
												.getString(R.string.Extracting),
												"", true, false,
												null);
								new Thread(new Runnable() {
									@Override
									public void run() {
										unzip(f.filePath);
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														pd.hide();
													}
												});
										getDir(path, getView());

									}
								}).start();

							} else
								openfile(e.filePath);
							break;
						}
					}
				});

				// Dismissing the menu without a choice clears the selection and reloads the
				// listing.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						listmanager.clearSelected();
						refresh();
					}
				});

				builder.create().show();
			} else {
				// Single remote entry: the same first three actions, with download instead of
				// upload and no open or extract item.
				CharSequence items[] = new CharSequence[] {
					getActivity().getString(R.string.FILEDELETE),
					getActivity().getString(R.string.FILERENAME),
					getActivity().getString(R.string.FILEMOVE),
					getActivity().getString(R.string.DOWNLOAD) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(items,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							removeSelected();
							break;
						case 1:
							renameSelected();
							break;
						case 2:

							FileListActivity.this.listaselect = listmanager.getSelected();
							accion = 0;
							break;
						case 3:

							FileListActivity.this.listaselect = listmanager.getSelected();
							downloadSelected();
							break;

						}
					}
				});

				// Dismissing without a choice clears the selection and only invalidates the
				// adapter, without a reload.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						listmanager.clearSelected();
						fileadapter.notifyDataSetInvalidated();
					}
				});

				builder.create().show();
			}

		} else {
			// Several entries: only delete and move, for both list types.
			if (tipoLista == 0) {
				CharSequence items[] = new CharSequence[] {
						getActivity().getString(R.string.FILEDELETE),
						getActivity().getString(R.string.FILEMOVE) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(items,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							removeSelected();
							break;
						case 1:

							FileListActivity.this.listaselect = listmanager.getSelected();
							accion = 0;
							break;

						}
					}
				});

				builder.create().show();
			} else {
				CharSequence items[] = new CharSequence[] {
						getActivity().getString(R.string.FILEDELETE),
						getActivity().getString(R.string.FILEMOVE) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

				builder.setItems(items,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							removeSelected();
							break;
						case 1:
							FileListActivity.this.listaselect = listmanager.getSelected();
							accion = 0;
							break;

						}
					}
				});

				builder.create().show();

			}

		}

	}

	/**
	 * Opens the gallery picker with request code 1, handled in onActivityResult; main is passed
	 * through IntentHelper under "media", not in the empty bundle. Without mounted external
	 * storage a toast is shown instead.
	 */
	public void uploadMedia() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			Bundle bundle = new Bundle();
			Intent newintent = new Intent(getActivity(),
					GalleryListActivity.class);

			IntentHelper.addObjectForKey(this.main, "media");

			main.muestraActivity = true;

			newintent.putExtras(bundle);
			startActivityForResult(newintent, 1);

		} else
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.sderror), Toast.LENGTH_LONG)
			.show();
	}

	/**
	 * Queues picked photos and videos, photos first, as uploads into the remote pane's current
	 * directory. A null result returns early; both "selectimg" and "selectvideo" lists must be
	 * present in the extras.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			if (data == null)
				return;
			Bundle bundle = data.getExtras();

			List<String> listafotos = bundle.getStringArrayList("selectimg");
			List<String> listavideos = bundle.getStringArrayList("selectvideo");

			List<String> listall = new ArrayList<String>();
			for (int i = 0; i < listafotos.size(); i++)
				listall.add(listafotos.get(i));
			for (int i = 0; i < listavideos.size(); i++)
				listall.add(listavideos.get(i));

			if(listall.size()>0)
			{
				List<ProgressDetails> listasubir = new ArrayList<ProgressDetails>();
				
				for (String selected : listall) {
	
					File file = new File(selected);
					ProgressDetails e = new ProgressDetails();
					e.estado = 0;
					e.filename = file.getName();
					e.rutaRemota = main.ftplistview.path + '/'
							+ file.getName();
					e.rutaLocal = selected;
					e.tipo = 1;
					// File.length gives 0 for a path that no longer exists.
					e.tam = file.length();
					listasubir.add(e);
				}
	
				main.progress.addProgreso(listasubir, this);
				listmanager.clearSelected();
				fileadapter.notifyDataSetInvalidated();
			}

		}
	}

	/**
	 * Builds a VideoView for path + "/" + file with playback controls and starts playback only
	 * when ready is true.
	 */
	public void videoPlayer(String path, String file, boolean ready) {
		getActivity().getWindow().setFormat(PixelFormat.TRANSPARENT);
		VideoView myVideoView = new VideoView(getActivity());
		myVideoView.setMediaController(new MediaController(getActivity()));

		myVideoView.setVideoURI(Uri.parse(path + "/" + file));

		myVideoView.requestFocus();

		if (ready)
			myVideoView.start();

	}

	/**
	 * Row view references plus state for the thumbnail loader: tipo is 0 for images, 1 for videos
	 * and -1 otherwise, imageId is the fallback icon, id is the row position.
	 */
	class ViewHolder {
		ImageView imageview;
		TextView title;
		CheckBox select;
		TextView date;
		TextView tam;
		int tipo;
		int imageId;
		int id;

		/**
		 * Copies every field, sharing the same view objects rather than duplicating them.
		 */
		public void copia(ViewHolder holder) {
			this.imageview = holder.imageview;
			this.title = holder.title;
			this.date = holder.date;
			this.tam = holder.tam;
			this.select = holder.select;
			this.tipo = holder.tipo;
			this.imageId = holder.imageId;
			this.id = holder.id;
		}

	}

	/**
	 * Adapter over listmanager whose row count is fixed when it is built; getItem and getItemId
	 * just return the position.
	 */
	public class FilelistAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		// getDir sets count on its worker while the list still shows the adapter before this one.
		private final int total = count;

		public FilelistAdapter() {

			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return total;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Divides by 1024 while the value is 1023 or more, up to GB, with one decimal. 500 gives
		 * "500 bytes", 1536 gives "1.5 KB", and 1023 already counts as KB, printing "1.0 KB".
		 */
		private String stringFromFileSize(long sizeInBytes) {
			String format = "";
			float size = sizeInBytes;

			if (sizeInBytes < 1023) {
				// bytes
				return String.format("%d bytes", sizeInBytes);
			} else {

				size = size / 1024;
				if (size < 1023) {
					// kbytes
					format = "%1.1f KB";
				} else {
					size = size / 1024;
					if (size < 1023) {
						// mbytes
						format = "%1.1f MB";
					} else {
						size = size / 1024;
						format = "%1.1f GB";
					}
				}
			}
			return String.format(format, size);

		}

		/**
		 * Inflates a new row on each call rather than reusing convertView, binds name, date, size
		 * and checkbox, and asks bitmapman for the icon.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = new FileListActivity.ViewHolder();
			convertView = mInflater.inflate(R.layout.filelist_item_entry,
					parent, false);

			holder.imageview = (ImageView) convertView
					.findViewById(R.id.filelist_item_Image);
			holder.title = (TextView) convertView
					.findViewById(R.id.filelist_item_entry_title);
			holder.select = (CheckBox) convertView
					.findViewById(R.id.filelist_item_checkBox);
			holder.date = (TextView) convertView
					.findViewById(R.id.filelist_item_entry_fecha);
			holder.tam = (TextView) convertView
					.findViewById(R.id.filelist_item_entry_tam);

			holder.id = position;

			// Rows past the current listing, possible while an older adapter is still attached,
			// stay blank.
			if (position >= listmanager.size())
				return convertView;

			final FileDetails details = listmanager.get(position);

			// The tag check ties the checkbox to this entry's name; tag and listener are set
			// before setChecked below, so the initial check writes back the same flag.
			holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (details.fileName.equals(buttonView.getTag().toString()))
						details.isSelected = isChecked;

				}

			});

			holder.select.setId(position);
			holder.select.setTag(details.fileName);
			holder.id = position;

			holder.title.setText(details.fileName);
			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(main.getApplicationContext());
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(main.getApplicationContext());

			// The image view id carries the position, which BitmapManagerFile uses to index its
			// busy array.
			holder.imageview.setId(position);
			holder.imageId = details.getImageId();

			if (details.date != null)
				holder.date.setText(dateFormat.format(details.date) + " "
						+ timeFormat.format(details.date));

			String extension = details.getExtension().toLowerCase();
			// Local images and videos get media store thumbnails; other entries and every remote
			// entry show their type icon at once, and the loader's later message for them is
			// ignored because tipo is -1.
			if ((tipoLista == 0)
					&& (extension.equals("jpg") || extension.equals("jpeg")
					|| extension.equals("png") || extension.equals("gif")
					|| extension.equals("bmp") || extension.equals("pcx"))) {
				holder.tipo = 0;
				Log.i("lorlemex", "fetch bitmap:" + holder.id + "tipo:" + holder.tipo+"ext:"+extension);

				bitmapman.fetchBitmap(getActivity().getApplicationContext(),
						details.filePath, holder);
			} else if ((tipoLista == 0)
					&& (extension.equals("avi") || extension.equals("mp4")
					|| extension.equals("3gp") || extension.equals("mov"))) {
				holder.tipo = 1;
				Log.i("lorlemex", "fetch bitmap:" + holder.id + "tipo:" + holder.tipo+"ext:"+extension);

				bitmapman.fetchBitmap(getActivity().getApplicationContext(),
						details.filePath, holder);
			} else {

				holder.tipo = -1;
				Bitmap b = BitmapFactory.decodeResource(getResources(),
						details.getImageId());
				holder.imageview.setImageBitmap(b);
				bitmapman.fetchBitmap(getActivity().getApplicationContext(),
						details.filePath, holder);

			}

			if (!details.isDirectory) {
				holder.tam.setVisibility(View.VISIBLE);
				holder.tam.setText(stringFromFileSize(details.size));
			} else {
				// INVISIBLE keeps the size field's space, so directory rows keep the same layout
				// as file rows.
				holder.tam.setVisibility(View.INVISIBLE);
			}

			if (listmanager.get(position) != null) {
				holder.select.setChecked(listmanager.get(position).isSelected);
			}
			return convertView;
		}

	}

	/**
	 * Loads row icons on background threads and caches thumbnails by file path for the life of one
	 * listing.
	 */
	class BitmapManagerFile {
		/**
		 * Synchronized because worker threads write it while getView reads it.
		 */
		private final Map<String, Bitmap> drawableMap;
		/**
		 * One flag per row position, sized to the listing's count.
		 */
		private final boolean[] busy;

		public BitmapManagerFile(int size) {
			drawableMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
			busy = new boolean[size];
		}

		public void fetchBitmap(final Context ctx, final String urlString,
				final ViewHolder holder) {

			// A cached bitmap is applied directly and no thread starts.
			if (drawableMap.containsKey(urlString)) {

				holder.imageview.setImageBitmap(drawableMap.get(urlString));
				return;
			}

			// Created during getView on the UI thread, so handleMessage sets the image there.
			final Handler handler = new Handler() {

				public void handleMessage(Message message) {
					Bitmap bitmap = (Bitmap) message.obj;
					if (holder.tipo > -1)
						holder.imageview.setImageBitmap(bitmap);

				}
			};
			Log.i("lorlemex", "llamada id:" + holder.id + "tipo:" + holder.tipo);
			// Positions beyond the array, from an adapter older than this manager, start no load.
			if ((busy.length > holder.imageview.getId())
					&& !busy[holder.imageview.getId()]) {
				busy[holder.imageview.getId()] = true;
				new Thread() {

					@Override
					public void run() {

						Log.i("lorlemex", "va a cargar:" + holder.id + "tipo:"
								+ holder.tipo);
						Bitmap b = null;

						if (holder.tipo == 0) {

							// Finds the media store id by exact file path, then asks for the micro
							// thumbnail; files not indexed fall back to the entry's icon, which is
							// cached the same way.
							Cursor cursor = ctx
									.getContentResolver()
									.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											new String[] { MediaStore.Images.Media._ID },
											MediaStore.Images.Media.DATA + "=?",
											new String[] { urlString }, null);
							if (cursor != null && cursor.moveToFirst()) {
								int id = cursor
										.getInt(cursor
												.getColumnIndex(MediaStore.MediaColumns._ID));
								cursor.close();
								cursor = null;
								b = MediaStore.Images.Thumbnails.getThumbnail(
										ctx.getContentResolver(), id,
										MediaStore.Images.Thumbnails.MICRO_KIND,
										null);
							}
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
							if (b == null)
								b = BitmapFactory.decodeResource(getResources(),
										holder.imageId);
							drawableMap.put(urlString, b);

							Message message = handler.obtainMessage(1, b);
							handler.sendMessage(message);
						} else if (holder.tipo == 1) {
							Cursor cursor = ctx
									.getContentResolver()
									.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
											new String[] { MediaStore.Video.Media._ID },
											MediaStore.Video.Media.DATA + "=?",
											new String[] { urlString }, null);

							if (cursor != null && cursor.moveToFirst()) {
								int id = cursor
										.getInt(cursor
												.getColumnIndex(MediaStore.MediaColumns._ID));
								cursor.close();
								cursor = null;
								b = MediaStore.Video.Thumbnails.getThumbnail(
										ctx.getContentResolver(), id,
										MediaStore.Video.Thumbnails.MICRO_KIND,
										null);

							}
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
							if (b == null)
								b = BitmapFactory.decodeResource(getResources(),
										holder.imageId);
							drawableMap.put(urlString, b);

							Message message = handler.obtainMessage(1, b);
							handler.sendMessage(message);
						} else {
							// Icons for other entries are decoded but not cached, so each bind
							// decodes them again.
							b = BitmapFactory.decodeResource(getResources(),
									holder.imageId);
							Message message = handler.obtainMessage(1, b);
							handler.sendMessage(message);
						}

					}
				}.start();
				busy[holder.imageview.getId()] = false;
			}

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// context is assigned only here, once the activity exists.
		context = this.getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Picks the controller from main's flags: FTP when neither secure nor eswebdav is set, SFTP
	 * when only secure is, WebDAV whenever eswebdav is set. Each gets main, this fragment and the
	 * shared progress queue, and starts at "/"; WebDAV is initialised before its progress field is
	 * assigned.
	 */
	public void iniciaServicio() {

		if (!main.eswebdav && !main.secure) {
			listcontroller = new FTPController();
			listcontroller.main = main;

			listcontroller.filelist = this;

			((FTPController) listcontroller).progress = main.progress;

			path = "/";
			root = "/";
		} else if (main.secure && !main.eswebdav) {

			listcontroller = new SFTPController();
			listcontroller.main = main;

			listcontroller.filelist = this;

			((SFTPController) listcontroller).progress = main.progress;
			path = "/";
			root = "/";

		} else {
			listcontroller = new WebDAVController();
			listcontroller.main = main;

			listcontroller.filelist = this;

			((WebDAVController) listcontroller).webDavinit();
			path = "/";
			root = "/";

			((WebDAVController) listcontroller).progress = main.progress;
		}

		listcontroller.filelist = this;

	}

	/**
	 * Shows the current criterion and direction as the title and applies a choice to the loaded
	 * listing in place; later loads keep that order because getDir sorts with the same fields.
	 * Picking a different criterion keeps the current direction.
	 */
	public void muestraOrdena() {
		CharSequence items[] = new CharSequence[] {
				getActivity().getString(R.string.SORTBY) + " "
						+ getActivity().getString(R.string.SORTNAME),
				getActivity().getString(R.string.SORTBY) + " "
						+ getActivity().getString(R.string.SORTSIZE),
				getActivity().getString(R.string.SORTBY) + " "
						+ getActivity().getString(R.string.SORTDATE),
				getActivity().getString(R.string.SORTBY) + " "
						+ getActivity().getString(R.string.SORTTYPE) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String srt = "";
		// An orden outside 0 to 3 leaves the criterion blank in the title.
		switch (orden) {
		case 0:
			srt = getActivity().getString(R.string.SORTNAME);
			break;
		case 1:
			srt = getActivity().getString(R.string.SORTSIZE);
			break;
		case 2:
			srt = getActivity().getString(R.string.SORTDATE);
			break;
		case 3:
			srt = getActivity().getString(R.string.SORTTYPE);
			break;
		}

		if (asc)
			builder.setTitle(getActivity().getString(R.string.SORTED) + " "
					+ srt + " "
					+ getActivity().getString(R.string.SORTASC));
		else
			builder.setTitle(getActivity().getString(R.string.SORTED) + " "
					+ srt + " "
					+ getActivity().getString(R.string.SORTDESC));

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// selecting the current criterion again toggles the direction
				if (orden == which)
					asc = !asc;

				Log.i("lorlemex", "sort:" + which + " asc:" + asc);

				orden = which;

				listmanager.ordena(orden, asc);
				fileadapter.notifyDataSetInvalidated();
			}
		});

		builder.create().show();

	}

	/**
	 * Reports lack of free space in a dialog built on the UI thread, so any thread can call it.
	 */
	public void muestranoespacio() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				new AlertDialog.Builder(getActivity())
						.setTitle("Error")
						.setMessage(R.string.NOFREESPACE)
						.setNeutralButton(getText(R.string.CLOSE), null).show();
			}
		});

	}

}
