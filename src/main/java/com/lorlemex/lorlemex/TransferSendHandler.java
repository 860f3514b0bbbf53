/*
 * Streams a list of local files to one peer over a Netty channel, one file at a time, while
 * updating a ProgressView. When the channel connects, enviaArchivo opens the current file and
 * writes a header together with the first file bytes. Each completed write starts a new thread
 * that runs enviaChunk for the next block, until a read yields nothing. The peer's next incoming
 * message advances factual and elemNum and starts the next file, or ends the session after the
 * last one. enviando, elemPrg, inputStream and update are shared between the calling thread and
 * the chunk threads.
 */
package com.lorlemex.lorlemex;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

public class TransferSendHandler extends SimpleChannelHandler {
	/**
	 * Byte length of the file being sent, used as the divisor for the percentage and sent in its
	 * header.
	 */
	private int elemTam=0;
	/**
	 * Zero-based number of the current file; headers and the progress text show elemNum+1, and
	 * only messageReceived advances it.
	 */
	private int elemNum=0;
	private int totalNum=0;
	/**
	 * Sum of all file lengths taken in the constructor, sent in every header.
	 */
	private int totalTam=0;
	/**
	 * 0 when the current file has an image extension, 1 otherwise; it goes into the header and
	 * picks the progress label.
	 */
	private int tipo=0;
	/**
	 * Bytes of the current file already read into chunks.
	 */
	private long elemPrg=0;
	/**
	 * Set only after the last file is done, so channelDisconnected can tell a normal end from a
	 * lost connection.
	 */
	private boolean terminado=false;
	List<File> filelist=new ArrayList<File>();
	/**
	 * Index into filelist of the file being sent; it is incremented together with elemNum, so both
	 * stay equal.
	 */
	private int factual=0;
	ProgressView progress;
	private Channel canal=null;
	/**
	 * True while the current file's chunk chain runs; enviaArchivo polls it while the chunk
	 * threads clear it, which is why it is volatile.
	 */
	private volatile boolean enviando;

	FileInputStream inputStream=null;
	LorlemexMainFrameActivity media;
	/**
	 * Size of each data buffer; header buffers get extra room on top of it.
	 */
	private int packet=20096;
	
	/**
	 * Only File objects and their lengths are taken here; no file is opened until the channel
	 * connects.
	 */
	TransferSendHandler(List<String> fileliststr, LorlemexMainFrameActivity media,ProgressView progr){
		this.media=media;
		this.progress=progr;
		//obtiene informacion de ficheros
		totalNum=fileliststr.size();
		for(int i=0;i<fileliststr.size();i++){
			File file=new File(fileliststr.get(i));
			totalTam+=file.length();
			filelist.add(file);
		}
	}
	
	/**
	 * Sends the file at factual and blocks the caller, polling every 100 ms, until the chunk chain
	 * clears enviando. If the file can't be opened, it closes the progress view and returns at
	 * once.
	 */
	public void enviaArchivo(){
		enviando=false;		
		String filename=filelist.get(factual).getName().toLowerCase();
		// Takes the text after the last '.'; with no dot, lastIndexOf gives -1, so the whole
		// lowercased name is used.
		String extension=filelist.get(factual).getName().toLowerCase().substring(filelist.get(factual).getName().lastIndexOf('.') + 1, filelist.get(factual).getName().length()).toLowerCase();
		if(extension.equals("jpg") || extension.equals("png") || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("gif"))tipo=0; else tipo=1;
		try{
			inputStream=new FileInputStream(filelist.get(factual));
			elemTam=(int)filelist.get(factual).length();
		}catch(FileNotFoundException e){inputStream=null;}
		if(inputStream==null){
			System.out.println("FILE NULL");
			progress.cierraProgreso();
			return;
		}
		elemPrg=0;
		if(tipo==0)progress.setTexto(progress.getResources().getString(R.string.SPHOTO)); else progress.setTexto(progress.getResources().getString(R.string.SVIDEO));
		progress.setTextonum(elemNum+1,totalNum);
		// The first word of the receiving host's text decides the header layout: a word containing
		// v11 selects the header carrying the file name, anything else selects the three-letter
		// extension header.
		String[] ver=media.transfer.hostsend.getNiceTextString().split(" ");
		ChannelBuffer chunk;
		if(ver.length>0 && ver[0].contains("v11")){
			Log.i("Envia","nuevo");
			chunk=creaPackagenew(filename);
		}
		else{
			Log.i("Envia", "viejo");
			chunk=creaPackageold(extension);
		}
	try {
			// The bytes read here are appended after the header and go out in the same write;
			// counting them in elemPrg lets enviaChunk continue from this point in the file.
			int posactual=chunk.writeBytes(inputStream,packet-chunk.writableBytes());
			elemPrg+=posactual;
			update=System.currentTimeMillis();
			// Example: 5000 of 20000 bytes gives (5000/20000)*100 = 25.
			int porcentaje=(int) (((float)elemPrg/(float)elemTam)*100);
			progress.actualizaProgreso(porcentaje);
			ChannelFuture future = canal.write(chunk);
			enviando=true;
				// Each completion starts enviaChunk on a fresh thread, so the next read and write
				// never run inside the listener callback.
				future.addListener(new ChannelFutureListener() {
			        public void operationComplete(ChannelFuture future) {
			           //continua con el siguiente bloque en otro hilo
		        		new Thread()
		        		{
		        			public void run() {
		        				enviaChunk();
		        			}
		        		}.start();
		        	}
		        });
		} catch (IOException e) {
			e.printStackTrace();
			enviando=false;
			// the peer is left, and the user is told as the channel closes
			canal.close();
		}
	
		// Returns only when enviaChunk reaches the end of the file or an IOException clears the
		// flag.
		while(enviando) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Old header of 23 bytes: five ints (file number from 1, file count, file size, total size,
	 * tipo), then the first three characters of the extension, one byte each.
	 */
	ChannelBuffer creaPackageold(String extension){
		ByteBuffer bb=ByteBuffer.allocate(packet+23);
		bb.order(ByteOrder.LITTLE_ENDIAN);
	    // The copy keeps the little-endian order, so every writeInt is little-endian;
	    // resetWriterIndex moves the writer back to 0 because a copied buffer starts out full.
	    ChannelBuffer buffer = ChannelBuffers.copiedBuffer(bb);
	    buffer.resetWriterIndex();
	    buffer.writeInt(elemNum+1);
	    buffer.writeInt(totalNum);
	    buffer.writeInt(elemTam);
	    buffer.writeInt(totalTam);
	    buffer.writeInt(tipo);
	    for(int f=0;f<3;f++){
	    	buffer.writeByte(extension.charAt(f));
	    }
	    return buffer;
	}

	/**
	 * New header: the constant -11, the same five ints as the old header, the name length, then
	 * the low byte of each character of the name.
	 */
	ChannelBuffer creaPackagenew(String filename){
		ByteBuffer bb=ByteBuffer.allocate(packet+24+filename.length());
		bb.order(ByteOrder.LITTLE_ENDIAN);
	    ChannelBuffer buffer = ChannelBuffers.copiedBuffer(bb);
	    buffer.resetWriterIndex();
	    buffer.writeInt(-11);
	    buffer.writeInt(elemNum+1);
	    buffer.writeInt(totalNum);
	    buffer.writeInt(elemTam);
	    buffer.writeInt(totalTam);
	    buffer.writeInt(tipo);
	    buffer.writeInt(filename.length());
	    for(int f=0;f<filename.length();f++){
	    	buffer.writeByte(filename.charAt(f));
	    }
	    return buffer;
	}
	
	
	/**
	 * The connection starts the first file; terminado is cleared so that a drop in mid-transfer
	 * shows the error dialog.
	 */
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		canal=e.getChannel();
		terminado=false;
		enviaArchivo();
	}
	
	/**
	 * Time of the last progress redraw, set by enviaArchivo and used by enviaChunk for throttling.
	 */
	long update;
	/**
	 * Reads up to packet bytes and writes them; its own completion listener starts the next call,
	 * so the chain stops only when a read yields nothing or fails.
	 */
	public void enviaChunk(){
		try {
			ByteBuffer bb=ByteBuffer.allocate(packet);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			ChannelBuffer chunk = ChannelBuffers.copiedBuffer(bb);
			int posactual=0;
			chunk.resetWriterIndex();
			// Once elemPrg reaches elemTam or the stream reports nothing available, nothing is
			// read; posactual stays 0 and the file is finished below.
			if(elemPrg<elemTam && inputStream.available()>0 ){
				posactual=chunk.writeBytes(inputStream,packet);
				elemPrg+=posactual;
				long cur=System.currentTimeMillis();
				// Redraws progress at most about every 200 ms.
				if(cur-update>200){
					int porcentaje=(int) (((float)elemPrg/(float)elemTam)*100);
					progress.actualizaProgreso(porcentaje);
					update=cur;
				}
			}
			if(posactual>0){
				ChannelFuture future = canal.write(chunk);
	        
		        future.addListener(new ChannelFutureListener() {
		        public void operationComplete(ChannelFuture future) {
		        new Thread() {
	        		public void run() {
	        			enviaChunk();
	        			}
	        		}.start();
		        }
		        });
			}
			else {
				// At the end of the file, images get a preview and other files clear it; then
				// enviando is cleared to release enviaArchivo, and the stream is closed.
				if(progress!=null){
					String videofile=filelist.get(factual).getName();
					String extension="";
					// A name ending in '.' leaves the extension empty, so the file counts as a
					// non-image.
					if(videofile.lastIndexOf('.') + 1<videofile.length()){
						extension=videofile.substring(videofile.lastIndexOf('.') + 1, videofile.length()).toLowerCase();
					}
					if(extension.equals("jpg") || extension.equals("png") || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("gif")){
						//miniatura de la imagen enviada
						progress.setImg(decodeFile(filelist.get(factual)));
					} else {progress.setImg(null);}
					Runtime.getRuntime().gc();
				}
				
					try {
						Log.i("lorlemex","cierra");
						enviando=false;
						inputStream.close();
					} catch (IOException e1) {e1.printStackTrace(); }
			}
		} catch (IOException e2) {
			// A read failure stops the chain and closes the channel, so channelDisconnected
			// reports it.
			e2.printStackTrace();
			enviando=false;
			canal.close();
		}
		
	}
	
	/**
	 * Builds a small preview. A bounds-only pass reads the size, then scale doubles while one more
	 * halving keeps both sides at 70 or more. For example, 1000x800 stops at scale 8 and decodes
	 * to about 125x100. Any IOException returns null.
	 */
	private Bitmap decodeFile(File f){
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in=new FileInputStream(f);
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();
	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_SIZE=70;
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        while(true){
	            if(width_tmp/scale/2<REQUIRED_SIZE || height_tmp/scale/2<REQUIRED_SIZE)
	                break;
	            scale*=2;
	        }
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in=new FileInputStream(f);
	        Bitmap bitmap=BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        return bitmap;
	    } catch (IOException e) {}
	    return null;
	}
	
	//CHANNEL
    public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
		
    }

    /**
     * Any message from the peer counts as the end of the current file: both counters advance, then
     * the next file is sent or the session ends.
     */
    public void messageReceived(ChannelHandlerContext ctx, final MessageEvent e) {
	//write the next file
		factual++;
		elemNum++;
		if(filelist.size()>factual){
			enviaArchivo();
		}
		else{
			
			// terminado is set before the disconnect so that channelDisconnected shows no error.
			terminado=true;
			media.terminaProgreso();
			e.getChannel().disconnect();
			progress.setTexto(progress.getResources().getString(R.string.ENDREC));
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			final String seltext=media.getString(R.string.TRANSFERCOMPLETE);
			media.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(media, seltext, Toast.LENGTH_LONG).show();
				}
			});
			progress.cierraProgreso();
			
		}
	}

    /**
     * Unless terminado is set, it closes the progress view and shows the error on the UI thread;
     * elemNum is then the number of files the peer acknowledged.
     */
    public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
    	if(!terminado){
		final String seltext=String.format(media.getString(R.string.TRANSFERERRORSEND),elemNum);
		media.runOnUiThread(new Runnable() {
			public void run() {
				progress.cierraProgreso();
				new AlertDialog.Builder(media)
				.setTitle("Error")
				.setMessage(seltext)
				.setNeutralButton(media.getString(R.string.CLOSE), null).show();
			}
		});
    	}
    }

    /**
     * Prints the cause and closes the channel; the disconnect handler then reports an unfinished
     * transfer.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        e.getCause().printStackTrace();
        e.getChannel().close();

    }

	
}
