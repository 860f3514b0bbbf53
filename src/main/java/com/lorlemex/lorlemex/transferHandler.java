/*
 * Receives a batch of media files over a Netty connection, one after another, and stores each in
 * the selected album folder. Each element starts with a little-endian header. Its first int picks
 * the old or new layout and sets the expected size, type, extension and maybe a file name. The
 * rest of that message and any later messages are appended to a temp file until the written count
 * reaches the expected size. The file is then renamed to a free name, its thumbnail is shown, its
 * element number is sent back, and after the last element every stored path goes to a media scan.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class transferHandler extends SimpleChannelUpstreamHandler
{
	private static final Logger logger =
    Logger.getLogger(transferHandler.class.getName());

    /**
     * Temp file that receives the current element's bytes until it is renamed into the album
     * folder.
     */
    private File savedfile;
    /**
     * Sum of readable bytes over every message on this connection, across all elements.
     */
    private long transferredBytes=0;
    LorlemexMainFrameActivity media;
    /**
     * Expected byte count of the current element from its header; the element is complete once
     * elemPrg reaches it.
     */
    private long elemTam=0;
    /**
     * Position of the current element in the batch; it is echoed back as the acknowledgement, and
     * the batch ends when it reaches totalNum.
     */
    private int elemNum=0;
    private int totalNum=0;
    private long totalTam=0;
    /**
     * 0 selects the photo text and the "Image_" prefix; any other value selects video and
     * "Video_".
     */
    private int tipo=0;
    private long elemPrg=0;
    /**
     * Open only while an element is being written; it is reset to null at each element end so the
     * next header opens a new temp file.
     */
    private FileChannel fileChannel=null;
    /**
     * True when the next message must start with an element header rather than body bytes.
     */
    private boolean primera=true;
    private String ext="";
    private String filename="";
    /**
     * 0 after an old-layout header, 11 after a new one; only the new layout keeps the sent file
     * name when storing.
     */
    private int version=0;
    private ArrayList<String> recfiles =new ArrayList<String>();
    ProgressView progress;
    long update=0;
    /**
     * Set only after the last element is acknowledged; channelDisconnected reports an error while
     * it is false.
     */
    private boolean terminado=false;
    /**
     * Holds a first message shorter than 100 bytes so it can be joined with the next one before
     * the header is parsed.
     */
    ByteBuffer tmpBuffer;


    transferHandler(LorlemexMainFrameActivity media)
    {
    	this.media=media;
    }
	/**
	 * Resets per-connection state so the first message is read as a header, marks the controller
	 * as receiving, and has the UI thread show the progress view that messageReceived waits for.
	 */
	@Override
	public void channelConnected(
            ChannelHandlerContext ctx, final ChannelStateEvent e)
			{
    		Log.i("REC","Conectado");
    		primera=true;
    		terminado=false;
    		tmpBuffer=null;
    		media.transfer.envia=false;
    		media.transfer.recibe=true;
    		media.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					 media.muestraProgresoTransfer();

				}

			});
        }

	/**
	 * Reads, after the element-number int the caller consumed, the total count, element size,
	 * total size and type as little-endian ints, then three single-byte characters as the
	 * extension.
	 */
	private void decodeOld(ByteBuffer buffer)
	{
		totalNum=buffer.getInt();
		elemTam=buffer.getInt();
		totalTam=buffer.getInt();
		tipo=buffer.getInt();
		ext="jpg";
		char[] chars=new char[3];
		for(int i=0;i<3;i++)
		{

			chars[i] =(char)buffer.get();

		}

		ext=baseName(new String(chars));

	}

	/**
	 * Keeps only the last path segment of a name from the peer, e.g. "a/b/pic.JPG" gives
	 * "pic.JPG"; "." and ".." become "", and an empty name later falls back to a generated one.
	 */
	private static String baseName(String name)
	{
		String base=new File(name).getName();
		if(base.equals(".")||base.equals(".."))
		{
			return "";
		}
		return base;
	}

	/**
	 * Reads, after the negative marker int, element number, total count, element size, total size,
	 * type, a name length l, then l bytes, each cast to one char.
	 */
	private void decodeNew(ByteBuffer buffer)
	{
		elemNum=buffer.getInt();
		totalNum=buffer.getInt();
		elemTam=buffer.getInt();
		totalTam=buffer.getInt();
		tipo=buffer.getInt();
		int l=buffer.getInt();
		ext="jpg";
		char[] chars=new char[l];
		for(int i=0;i<l;i++)
		{

			chars[i] =(char)buffer.get();

		}
		filename=baseName(new String(chars));

		// Traces: "clip.MOV" gives po=4 and ext "mov"; "a." gives po=1 and 2<2 fails, so ext stays
		// "jpg"; with no dot po is -1 and the whole name becomes ext.
		int po=filename.lastIndexOf('.');

		if((po+1)<filename.length())
		{
			ext=filename.substring(filename.lastIndexOf('.')+1,
				filename.length()).toLowerCase();
		}
		System.out.println(elemNum+" "+totalNum+" "+elemTam+" "+totalTam+" "+tipo+" name:"+filename.toLowerCase());
	}
    @Override
    public void messageReceived(final ChannelHandlerContext ctx,
    		final MessageEvent e)
    {


    	transferredBytes+=((ChannelBuffer) e.getMessage()).readableBytes();
         //BOF
    	if(primera)
    	{
    		// Polls every 200 ms on the I/O thread until the UI thread has created the progress
    		// view requested in channelConnected.
    		try
			{
				while(media.transfer.progress==null)
				{
					Thread.sleep(200);
				}
			}
			catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
    		progress=media.transfer.progress;
    		// Only one short chunk is held; a second short first message replaces it rather than
    		// being appended.
    		if(((ChannelBuffer) e.getMessage()).readableBytes()<100)
    		{
    			Log.i("REC","recibe poco: "+((ChannelBuffer) e.getMessage()).readableBytes());
    			tmpBuffer=((ChannelBuffer) e.getMessage()).toByteBuffer();
    			return;
    		}
    		ByteBuffer buffer;
    		if(tmpBuffer!=null)
    		{
    			// Sized as held bytes plus new bytes; flip resets the position to 0 so the header
    			// is read from the joined start.
    			buffer= ByteBuffer.allocate(
		    			tmpBuffer.capacity()+((ChannelBuffer) e.getMessage()).readableBytes());
    	    	buffer.put(tmpBuffer);
    	    	buffer.put(((ChannelBuffer) e.getMessage()).toByteBuffer());
    	    	buffer.flip();
    	    	tmpBuffer=null;
    		}
    		else
    		{

		    	 buffer= ((ChannelBuffer) e.getMessage()).toByteBuffer();
    		}
	         // ByteBuffer defaults to big-endian, so the order must be set before the header ints
	         // are read.
	         buffer.order(ByteOrder.LITTLE_ENDIAN);
	         //first int: element number (>=0) in the old format, negative in the new format
	         version=buffer.getInt();
	         filename="";
	         // A non-negative first int is the element number itself (old layout); a negative one
	         // marks the new layout, whose element number follows.
	         if(version>=0)
	         {
	        	 elemNum=version;
	        	 version=0;
	        	 decodeOld(buffer);
	         }
	         else
	         {
	        	 //guarda nombre de fichero
	        	 decodeNew(buffer);
	        	 version=11;
	         }


	         if(progress!=null)
	         {
	        	if(tipo==0)
	        	{
	        		progress.setTexto(progress.getResources().getString(R.string.RECPHOTO));
	        	}
	        	else
	        	{
	        		progress.setTexto(progress.getResources().getString(R.string.RECVIDEO));
	        	}
	        	progress.setTextonum(elemNum, totalNum);
	         }
	         else
	         {
	        	 Log.i("REC","Transfer es null");
	         }


	         // The temp file gets prefix "MTRANS" and ext as its suffix, used as given with no
	         // added dot, in media.rutatmp.
	         if(fileChannel==null)
	         {
	        	 try
				{
					savedfile=File.createTempFile("MTRANS",
							 ext,media.rutatmp);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
	        	  FileOutputStream f=null;
				try
				{
					f = new FileOutputStream(
							 savedfile);
				}
				catch (FileNotFoundException e1)
				{
						e1.printStackTrace();
				}
				// Closing the channel here leaves terminado false, so channelDisconnected shows
				// the transfer error.
				if(f==null)
				{
					System.out.println("FILE NULL");
					e.getChannel().close();
					return;

				}

	        	  fileChannel=f.getChannel();
	        	  elemPrg=0;
	         }
	         try
			 {

	        	 // Bytes after the header in this first message already count toward the element.
	        	 elemPrg+=fileChannel.write(buffer);
	        	 long actual=System.currentTimeMillis();

	        	 // The first progress update is not throttled and sets the time the 200 ms check
	        	 // below compares against.
	        	 update=actual;
	        	 if(progress!=null)
	  	         {
		        	 // Example: 512000 of 1024000 bytes written gives (int)(0.5*100) = 50 percent.
		        	 int percent=(int)((((float)elemPrg)/elemTam)*100);
		        	 progress.actualizaProgreso(percent);
	        	 }
			 }
			 catch (IOException e1)
			{
				e1.printStackTrace();
			}
	         try
			 {
	        	 fileChannel.write(buffer);
			 }
			 catch (IOException e2)
			 {
				e2.printStackTrace();
			 }

	         primera=false;
        }
    	else
    	{
    		// Each later message is written whole into the current element's file.
    		ByteBuffer buffer= ((ChannelBuffer) e.getMessage()).toByteBuffer();

    		try
			 {

	        	 elemPrg+=fileChannel.write(buffer);
	        	 long actual=System.currentTimeMillis();

	        	 //actualiza cada 200ms
	        	 if(progress!=null&&(actual-update)>200)
	        	 {
	        		 update=actual;
		        	 int percent=(int)((((float)elemPrg)/elemTam)*100);
		        	 progress.actualizaProgreso(percent);
	        	 }
			 }
			 catch (IOException e1)
			{
				e1.printStackTrace();
			}
    	}
    	//COMPRUEBA TERMINACION
    	if(elemPrg>=elemTam)
    	{
    		//EOF
    	     try
			{
    	    	 // Flushes file content to storage before closing and renaming the file.
    	    	 fileChannel.force(false);
				 fileChannel.close();
				 fileChannel=null;
				 if(savedfile!=null)
				 {
					 // decodeFile yields null when the file isn't a decodable image, such as a
					 // video.
					 progress.setImg(decodeFile(savedfile));
					 //almacena con nuevo nombre y guarda ruta
					 File destino;
					 // On a name clash the base name gets " 1", " 2", ... before the extension,
					 // e.g. "pic.jpg" then "pic 1.jpg", then "pic 2.jpg".
					 if(version>0&&filename.length()>0)
				     {
						 Log.i("REC","con nombre");
				    	  destino=new File(media.getSelected().ruta(),filename);
				    	  if(destino.exists())
				    	  {
				    		  String name=filename;
				    		  if(filename.lastIndexOf(".")>=0)
				    		  {
				    			  name=filename.substring(0, filename.lastIndexOf("."));
				    		  }
				    		  int order=1;
				    		  while(destino.exists())
				    		  {

				    			  destino=new File(media.getSelected().ruta(),
				    					  name+" "+order+"."+ext.toLowerCase());
				    			  order++;
				    		  }
				    	  }

				     }
					 else
				     {
						 // Generated names count up from 1 padded to three digits: Image_001.jpg,
						 // Image_002.jpg; past 999 the number grows to four digits.
						 String prefix="Image_";
						 if(tipo!=0)
						 {
							 prefix="Video_";
						 }

						 int order=1;
				    	  String orderno=String.format("%03d", order);
				    	   destino=new File(media.getSelected().ruta(),
				    			   prefix+orderno+"."+ext.toLowerCase());
				    	   order++;
				    	  while(destino.exists())
				    	  {
				    		  orderno=String.format("%03d", order);

				    		  destino=new File(media.getSelected().ruta(),
				    				  prefix+orderno+"."+ext.toLowerCase());

				    		 order++;
				    	  }

				     }
					 // If the rename fails the file stays in the temp folder and that path is
					 // recorded instead.
					 if(!savedfile.renameTo(destino))
						 destino=savedfile;
					 recfiles.add(destino.getAbsolutePath());
				 }
				 //activa el siguiente fichero
				 primera=true;
				 //envia recepcion
				 ChannelBuffer  buffer= ChannelBuffers.buffer(4);
				 buffer.writeInt(elemNum);
				 e.getChannel().write(buffer);

				 //si es el ultimo, termina la recepcion
				 if(elemNum>=totalNum)
				 {
					 terminado=true;
					 System.out.println("TERMINA");
					 new MediaScannerWrapper(media,recfiles).scan();
					 if(progress!=null)
					 {
						 try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
						}
					 }
					 progress.cierraProgreso();

					// The toast must be shown from the UI thread, hence runOnUiThread.
					final  String seltext=media.getString(R.string.ENDRECMSG);
					 media.runOnUiThread(new Runnable()
					 {
						@Override
						public void run()
						{
							 Toast.makeText(media, seltext, Toast.LENGTH_LONG).show();

						}

					 });
				 }

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
    	}

    }

    /**
     * Decodes in two passes: bounds only, then with a power-of-two sample size. Halving continues
     * while both halves stay at least 70 px: 4000x3000 goes 2000x1500, 1000x750, 500x375, 250x187,
     * 125x93, giving scale 32. An undecodable file leaves a width of -1, so the loop stops at
     * scale 1. An IOException returns null.
     */
    private  Bitmap decodeFile(File f)
    {
    	 try
		{
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
			FileInputStream in=new FileInputStream(f);
			BitmapFactory.decodeStream(in,null,o);
			in.close();

	        //Find the correct scale value. It should be the power of 2.
	        final int MIN_SIZE=70;
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        while(true)
	        {
	            if(width_tmp/2<MIN_SIZE || height_tmp/2<MIN_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        in=new FileInputStream(f);
	        Bitmap bitmap=BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        return bitmap;
		}
    	catch (IOException e) {

		}
	    return null;
   }

    /**
     * Unless the batch finished, closes the progress view and shows the error dialog on the UI
     * thread, with elemNum-1 passed into the message format.
     */
    @Override
    public void channelDisconnected(
            ChannelHandlerContext ctx, ChannelStateEvent e)
            {
        if(!terminado)
        {
        	final String seltext=String.format(
        			media.getString(R.string.TRANSFERERROR),elemNum-1);
        	media.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if(progress!=null)
					{
						 progress.cierraProgreso();
					}
					  new AlertDialog.Builder(media).setTitle("Error")
		                     .setMessage(seltext).
		                     setNeutralButton(media.getString(R.string.CLOSE), null).show();


				}

			});
        }
    }

    /**
     * Closing the channel leads to channelDisconnected, which reports an error unless the batch
     * had finished.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        logger.log(
                Level.WARNING,
                "Unexpected exception from downstream.",e.getCause());
        e.getChannel().close();
    }
}
