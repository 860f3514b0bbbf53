/*
 * Downloads one URL to a local file as an AsyncTask, sending the WebView's cookies for the host
 * and optionally resuming a partial file with an HTTP Range request. The caller sets main,
 * progress and progressdetail before execution. The read loop writes each block to disk and
 * updates the shared ProgressDetails record (state, percent, speed, time left), then calls the
 * controller to redraw. The estado field ends at 2 when the byte count reaches tam, and at 3 on
 * cancel, short transfer or error.
 */
package com.lorlemex.lorlemex;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

class DownloadFileFromURL extends AsyncTask<String, String, String> {
    public LorlemexMainFrameActivity main;

    public ProgressViewController progress;
    public ProgressDetails progressdetail;

    /**
     * Holds the bytes already on disk when resuming. They are added to the received count so
     * progress is measured against the whole file.
     */
    long prevprogress=0;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected String doInBackground(String... f_url) {
        int count=0;

        try {
            URL url = new URL(f_url[0]);
            Log.d("lorlemex", "inicia: " + url);

            CookieManager cm = CookieManager.getInstance();
            // Cookies are looked up by host, so the session held by the app's WebView is reused
            // for this request.
            String cookieValue = cm.getCookie(url.getHost());
            HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Cookie", cookieValue);
            OutputStream output=null;

            if (progressdetail.accion==1 ) // continuar archivo previo
            {
                File archivoDestino = new File(progressdetail.rutaLocal);
                if (archivoDestino.exists())
                {
                    // resume from the bytes already on disk
                    connection.setRequestProperty("Range", "bytes=" + archivoDestino.length() + "-");
                    prevprogress=archivoDestino.length();
                    // Append mode makes the new bytes follow the existing ones.
                    output = new FileOutputStream(progressdetail.rutaLocal, true);
                }
                else
                    output = new FileOutputStream(progressdetail.rutaLocal);
            }
            else
                output = new FileOutputStream(progressdetail.rutaLocal);

            connection.setDoOutput(false);
            connection.connect();
            // a server that ignores the range sends the whole file: it is written from the start
            if (prevprogress > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                ((FileOutputStream) output).getChannel().truncate(0);
                prevprogress = 0;
            }

            connection.getContentLength();

            InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

            byte data[] = new byte[1024];

            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                long prog2=total+prevprogress;
                // Progress is refreshed only when it has moved more than 10240 bytes past the last
                // reported value, or at the end. For example, with progreso at 0 the first update
                // comes once prog2 passes 10240.
                if ( (prog2-10240>progressdetail.progreso) || (prog2>=progressdetail.tam))
                {
                    progressdetail.estado=1;
                    progressdetail.porcent= (int)(((float)prog2/progressdetail.tam)*100.0);
                    progressdetail.progreso=prog2;

                    if (progressdetail.inicial!=null) {
                        // Speed is measured over windows of at least one second. 200000 new bytes
                        // in 2 s gives about 97.7 KB/s, and falta is the remaining KB divided by
                        // that rate, in seconds.
                        double dif = (new Date().getTime() - progressdetail.inicial.getTime()) / 1000.0;
                        if (dif >= 1) {
                            progressdetail.vel = ((prog2 - progressdetail.transferido) / 1024.0) / dif;
                            progressdetail.falta = (int) (((progressdetail.tam - prog2) / 1024.0) / progressdetail.vel);
                            progressdetail.inicial=new Date();
                            progressdetail.transferido=prog2;
                        }
                    }
                    else
                    {
                        // The first report only starts the timing window, so speed stays unset
                        // until a later report.
                        progressdetail.inicial = new Date();
                        progressdetail.transferido=prog2;
                    }
                    progress.actualizaProgreso();
                }
                // Cancellation is polled after each block of at most 1024 bytes.
                if (progressdetail.cancela)
                {
                    progressdetail.estado=3;
                    progressdetail.vel=0;
                    progress.actualizaProgreso();
                    connection.disconnect();
                    break;
                }
            }
            // Reaching tam marks completion; falling short, by cancel or an early end of stream,
            // gives state 3.
            if ((total+prevprogress)>=progressdetail.tam) {
                progressdetail.estado = 2;
                progressdetail.porcent = 100;
                Log.d("lorlemex", "termina: " + url);
            }
            else
            {
                progressdetail.estado = 3;
                progressdetail.vel=0;
            }

            main.filelistview.refresh();
            progress.actualizaProgreso();

            output.flush();
            Log.e("FTP","count: "+count);
            output.close();
            input.close();
            return null;
        }
        catch (Exception e)
        {
            // The error path sets state 3 but does not call actualizaProgreso or refresh the file
            // list.
            progressdetail.estado=3;
            progressdetail.vel=0;
            e.printStackTrace();
            Log.e("lorlemex", "error:" + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
