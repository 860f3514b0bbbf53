/*
 * Finds peers on the local Wi-Fi network, accepts incoming transfers and starts outgoing ones.
 * iniciaServicios creates JmDNS on the Wi-Fi address and browses for "_mediashare._tcp.local."
 * services. It binds a Netty server on a system-chosen port, with a new transferHandler for each
 * connection, and advertises that port plus an HTTP service on 8080. Resolved peers go into
 * listService and their display names into servicios, which holds a placeholder line while no peer
 * is known. sendfiles records a target and file list, iniciaEnvio connects to it and blocks until
 * the connection closes, and detieneServicio tears down discovery and the server.
 */
package com.lorlemex.lorlemex;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.oio.OioServerSocketChannelFactory;

public class transfercontroller
{
	private static String type = "_mediashare._tcp.local.";
    /**
     * Static, so it is shared by all instances; detieneServicio removes it from JmDNS and clears
     * it.
     */
    private static ServiceListener listener;
	JmDNS jmdns;
	List<ServiceInfo> listService=new ArrayList<ServiceInfo>();
	List<String> servicios=new ArrayList<String>();
	LorlemexMainFrameActivity mediaTransfer;
	ServiceInfo hostsend;
	List<String> filessend;
	/**
	 * The UI side sets this; transferHandler polls until it is non-null before reading a header.
	 */
	public ProgressView progress;
	int squality=0;
	private Channel serverChannel;


	/**
	 * Seeds servicios with a "searching" or "no Wi-Fi" line, chosen by the activity's haywifi
	 * flag.
	 */
	public transfercontroller(LorlemexMainFrameActivity media)
	{
		mediaTransfer=media;
		if(mediaTransfer.haywifi)
		{
			servicios.add(mediaTransfer.getString(R.string.SEARCHING));
		}
		else
		{
			servicios.add(mediaTransfer.getString(R.string.LNOWIFI));
		}

	}

	boolean servicioiniciado=false;
	ServerBootstrap bootstrap= null;
	/**
	 * Transfer direction flags: sendfiles sets envia, and transferHandler.channelConnected sets
	 * recibe.
	 */
	public boolean envia=false;
	public boolean recibe=false;
	ChannelFuture future =null;
	Channel serverc=null;
    /**
     * Returns at once when iniciado is true.
     */
    public void iniciaServicios()
    {
    	if(iniciado)
    	{
    		return;
    	}
    	try
    	{

	    	 // Turns the Wi-Fi address int into dotted text and resolves it, so JmDNS binds to the
	    	 // Wi-Fi interface.
	    	 InetAddress direccion = InetAddress.getByName(
	    			 Formatter.formatIpAddress(
		    			 ((WifiManager) mediaTransfer.getBaseContext().
		    					 getSystemService(Context.WIFI_SERVICE)).
		    					 getConnectionInfo().getIpAddress()));
	    	 // JmDNS and its browse listener are created only once; later calls reuse them.
	    	 if(jmdns==null)
	    	 {
				 jmdns = JmDNS.create(direccion);
				 buscaServicios();
	    	 }

			 bootstrap = new ServerBootstrap(
					new OioServerSocketChannelFactory(
			        Executors.newCachedThreadPool(),
			        Executors.newCachedThreadPool()));
			 bootstrap.setOption("reuseAddress", true);
			 bootstrap.setOption("child.tcpNoDelay", true);
			 // A 1 MiB (1048576-byte) receive buffer for each accepted connection.
			 bootstrap.setOption("child.receiveBufferSize", 1048576);
			 bootstrap.setPipelineFactory(new ChannelPipelineFactory()
			 {
				@Override
				public ChannelPipeline getPipeline() throws Exception
				{
					return Channels.pipeline(
						new transferHandler(mediaTransfer));
				 }
			 });

			 try
			 {
				if(mediaTransfer!=null)
				{
					LorlemexMainFrameActivity.webview.setHostname(getIpAddr());
				}
				// Port 0 lets the system pick a free port, which is read back and advertised so
				// peers need no fixed port.
				serverc = bootstrap.bind(new InetSocketAddress(0));
				InetSocketAddress addr=(InetSocketAddress) serverc.getLocalAddress();
				int port=addr.getPort();
				// type is the string like "_http._tcp.local.".
                 ServiceInfo serviceInfo=ServiceInfo.create(type, Build.DEVICE, port, "v11 and");
                 serviceInfo.setText("v11 and".getBytes());
                 jmdns.registerService(serviceInfo);
                 //http
                 serviceInfo=ServiceInfo.create("_http._tcp.local.", Build.DEVICE, 8080,Build.DEVICE);
                 serviceInfo.setText(Build.DEVICE.getBytes());
                 if(serviceInfo!=null&&jmdns!=null)
                 {
      			    try
      			    {
      			        jmdns.registerService(serviceInfo);
      			    }
      			    catch(Exception ex)
      			    {
      			       ex.printStackTrace();
      			    }
                 }
			}
			 catch (ChannelException e1)
			 {
					e1.printStackTrace();
			}

  		}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    }

    public String getIpAddr()
    {
       WifiManager wifiManager =
    		   (WifiManager)
    		   mediaTransfer.getBaseContext().
    		   getSystemService(Context.WIFI_SERVICE);
       WifiInfo wifiInfo = wifiManager.getConnectionInfo();
       int ip = wifiInfo.getIpAddress();
       return String.format("%d.%d.%d.%d",
                                          (ip & 0xff),
                                          (ip >> 8 & 0xff),
                                          (ip >> 16 & 0xff),
                                          (ip >> 24 & 0xff));

    }

	/**
	 * Peers are added in serviceResolved, not serviceAdded; serviceAdded only requests resolution.
	 */
	public void buscaServicios()
    {
	   jmdns.addServiceListener(type, listener=new ServiceListener()
       {

		  @Override
		  public void serviceResolved(ServiceEvent event)
		  {
			  boolean connected=false;
			  String direccion=null;
			  ServiceInfo finfo=event.getInfo();
			  if(finfo.getInetAddresses()!=null&&finfo.getInetAddresses().length>0)
			  {
				  for(int i=0;i<finfo.getInetAddresses().length;i++)
				  {
					  Log.i("servicio","DIR:"+finfo.getInetAddresses()[i].getHostAddress());
				  }
				 // A peer is identified by its first address only.
				 direccion=finfo.getInetAddresses()[0].getHostAddress();
			  }
			  Log.i("servicio"," encontrado="+event.getInfo().getQualifiedName()+
					  "dir:"+direccion+"Port:"+finfo.getPort()+"TEXT:"+finfo.getNiceTextString());
			  //si se encuentra a si mismo no lo añade, ni un servicio aún sin dirección
			  String ip=getIpAddr();
			  // Skips this device's own service and any service still lacking an address.
			  if(direccion==null||(ip!=null&&direccion.equals(ip)))
			  {
				  return;
			  }
			  Iterator<ServiceInfo> iterator=listService.iterator();
			  String name=parsenombre(event.getInfo().getQualifiedName());
			  //comprueba si existe
			  while(iterator.hasNext())
			  {
				  ServiceInfo info=iterator.next();
				  String direc=null;
				  if(info.getInetAddresses()!=null&&info.getInetAddresses().length>0)
				  {
					  direc=info.getInetAddresses()[0].getHostAddress();
				  }

				  // Peers are deduplicated by address, so another name on a known address is not
				  // added again.
				  if(direccion.equals(direc))
				  {
					   connected=true;
					   // the first resolution may come without the text that names the version
					   if(finfo.getTextBytes().length>1) listService.set(listService.indexOf(info), finfo);
					   break;
				  }
			  }
			  // The first real peer removes both placeholder lines; the shown name drops the
			  // "._mediashare" suffix.
			  if(!connected)
			  {
				   listService.add(event.getInfo());
				   servicios.remove(mediaTransfer.getString(R.string.SEARCHING));
				   servicios.remove(mediaTransfer.getString(R.string.LNOWIFI));
				   Log.i("servicio"," add="+event.getInfo().getQualifiedName());
				   servicios.add(name);

			  }

    	  }

		 @Override
		 public void serviceRemoved(ServiceEvent event)
		  {
			Log.i("Service"," removed=" + event.getInfo().getQualifiedName());
			Iterator<ServiceInfo> iterator=listService.iterator();
			ServiceInfo finfo=event.getInfo();

			String direccion=null;
			if(finfo.getInetAddresses()!=null&&finfo.getInetAddresses().length>0)
			{
				  for(int i=0;i<finfo.getInetAddresses().length;i++)
				  {
					  Log.i("servicio","DIR:"+finfo.getInetAddresses()[i].getHostAddress());
				  }
				 direccion=finfo.getInetAddresses()[0].getHostAddress();
			}
			//busca para borrar
			while(iterator.hasNext())
			{
				 ServiceInfo info=iterator.next();
				 Log.i("Service","name="+parsenombre(info.getQualifiedName())+" busname"+info.getName());
				 String direc=null;
				 if(info.getInetAddresses()!=null&&info.getInetAddresses().length>0)
				 {
					 direc=info.getInetAddresses()[0].getHostAddress();
				 }
				 // a removal carries the service's name but no address
				 if(info.getQualifiedName().equals(finfo.getQualifiedName()))
				 {

					 listService.remove(info);
					 servicios.remove(mediaTransfer.getString(R.string.SEARCHING));
					 servicios.remove(mediaTransfer.getString(R.string.LNOWIFI));
					 servicios.remove(info.getName());
					 // An empty list gets the "searching" line back so it never shows blank.
					 if(servicios.size()==0)
					 {
						 servicios.add(mediaTransfer.getString(R.string.SEARCHING));
					 }
					 break;
				 }

			}
		  }

		  @Override
		  public void serviceAdded(ServiceEvent event)
		  {
		    // Request resolution so serviceResolved gets called
			jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
		  }

      });
	}

    /**
     * Example: "Phone._mediashare._tcp.local." gives "Phone"; a name lacking the marker, or
     * starting with it, is returned unchanged.
     */
    private String parsenombre(String name)
    {
		int pos=name.indexOf("._mediashare");
		if(pos>0)
		{
			return name.substring(0,pos);

		}
		return name;
	}

    /**
     * sel indexes listService; this only records the target and files and shows progress, while
     * iniciaEnvio does the connecting.
     */
    void sendfiles(List<String>files,int sel,int quality)
    {
    	squality=quality;
    	hostsend=listService.get(sel);
    	this.filessend=files;
    	envia=true;
    	recibe=false;
    	mediaTransfer.muestraProgresoTransfer();

    }
    /**
     * Disconnects the outgoing connection if one was started, otherwise the server channel.
     */
    public void stoptransfer()
    {
    	if(future!=null)
    	{
    		future.getChannel().disconnect();
    	}
    	else if(serverc!=null)
    	{
    		serverc.disconnect();
    	}
    }
    /**
     * Returns without work unless sendfiles ran first. It connects with a 10-second timeout and a
     * TransferSendHandler sending filessend, then blocks the calling thread until the connection
     * closes.
     */
    public void iniciaEnvio()
	{
		String direccion =null;
		if(hostsend==null||filessend==null)
		{
			return;
		}
		if(hostsend.getInetAddresses()!=null&&hostsend.getInetAddresses().length>0)
		{
			direccion=hostsend.getInetAddresses()[0].getHostAddress();
		}
		Log.i("conecta",
				"Service resolved: "+hostsend.getQualifiedName()+"dir:"+direccion+
				" port:"+hostsend.getPort());
		ClientBootstrap bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(
									Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory()
		{
			@Override
			public ChannelPipeline getPipeline() throws Exception
			{
				return Channels.pipeline(new TransferSendHandler(
						filessend,mediaTransfer,progress));
			}
		});
		bootstrap.setOption("connectTimeoutMillis", 10000);

		try
		{
			// connect is asynchronous; the catch only covers exceptions thrown while starting the
			// attempt, and a failed attempt still completes the close future below.
			future = bootstrap.connect(
					new InetSocketAddress(direccion,
							hostsend.getPort()));
		}
		catch (Exception e)
		{
			 progress.cierraProgreso();
			 final  String seltext=String.format(
		        		mediaTransfer.getString(R.string.TRANSFERERROR));
			 new AlertDialog.Builder(mediaTransfer).setTitle("Error")
                       .setMessage(seltext).
                       setNeutralButton(mediaTransfer.getString(R.string.CLOSE), null).show();
	 		 e.printStackTrace();
		}
		   // Wait until the connection is closed or the connection attempt fails.
		future.getChannel().getCloseFuture().awaitUninterruptibly();
	}

	boolean iniciado=false;
	/**
	 * Tears down in order: browse listener, registrations, JmDNS, server channel. mediaTransfer is
	 * cleared afterwards, so methods that use it can't run on this instance again.
	 */
	public void detieneServicio()
	{
		if(jmdns!=null)
		{
			if(listener!=null)
			{
				jmdns.removeServiceListener(type, listener);
				listener=null;
			}
			jmdns.unregisterAllServices();
			try
			{
				jmdns.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			jmdns=null;
			serverc.close();
		}
		iniciado=false;
		mediaTransfer=null;
	}
}
