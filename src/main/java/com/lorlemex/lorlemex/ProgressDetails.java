package com.lorlemex.lorlemex;

import java.util.Date;

/**
 * One row of the transfer queue. estado: 0 queued, 1 running, 2 ended, 3 cancelled. tipo: 0
 * download, 1 upload, 2 web download. accion: 0 overwrite, 1 resume. Sizes in bytes, vel in KB/s,
 * falta in seconds.
 */
public class ProgressDetails {

	public int estado;
	public int tipo;
	public int accion;
	public String filename;
	public String rutaLocal;
	public String rutaRemota;
	public String url;
	public long tam;
	public long progreso;
	public long transferido;
	public int porcent;
	public double vel;
	public int falta;
	public Date inicial;
	public boolean cancela;
	public FTPController ftpcontroller;
	public SFTPController sftpcontroller;
	public WebDAVController webdavcontroller;
}
