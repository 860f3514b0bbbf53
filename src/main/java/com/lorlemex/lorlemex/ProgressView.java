/*
 * Shows progress for a single transfer or HTTP server operation. In onCreate it fetches shared
 * objects from IntentHelper by key and registers itself as the progress target on the transfer or
 * the httpserver. When the transfer is sending, it also starts the send on a worker thread. Each
 * setter stores its value and posts a Message tagged with a short string to the handler. Pressing
 * back or calling cierraProgreso sets terminado, clears the transfer flags and finishes the
 * activity, and onStop detaches this activity from both objects.
 */
package com.lorlemex.lorlemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class ProgressView extends Activity {

    public httpServer httpserver;
    public transfercontroller transfer;
    public LorlemexMainFrameActivity media;
    String tnum;
    String texto;
    int progreso = 0;
    Bitmap img;
    int tipo;
    /**
     * Set to true when back or cierraProgreso closes the screen; onStop reads it and then puts it
     * back to false.
     */
    boolean terminado = false;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressview);

        // IntentHelper may return null for any of these keys, and which ones are present decides
        // the branch below.
        transfer = (transfercontroller)IntentHelper.getObjectForKey("transfer");
        media = (LorlemexMainFrameActivity)IntentHelper.getObjectForKey("media");
        httpserver = (httpServer)IntentHelper.getObjectForKey("httpserver");

        // The transfer wins over the httpserver; if the transfer is idle and there is no
        // httpserver, the activity finishes right away.
        if (transfer != null && (transfer.envia || transfer.recibe)){
            transfer.progress = this;
            if (transfer.envia){
                // iniciaEnvio runs off the UI thread so the activity can keep drawing while the
                // send works.
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        transfer.iniciaEnvio();
                    }
                });
                thread.start();
            }
        }
        else if (httpserver != null){
            httpserver.progress = this;
        }
        else {
            finish();
        }
    }

    @Override
    public void onStop(){
        // Leaving the screen any other way, with terminado still false, finishes the activity as
        // well.
        if (!terminado){
            finish();

        }
        terminado = false;

        // Clearing these references stops the transfer and httpserver from holding a stopped
        // activity as their progress target.
        if (transfer != null){
            transfer.progress = null;

        }
        if (httpserver != null){
            httpserver.progress = null;
        }
        super.onStop();
    }

    public void actualizaProgreso(int p){
        progreso = p;
        Message msg = Message.obtain();
        // The obj tag tells which field changed: "p" progress, "tn" count text, "img" image, "t"
        // text.
        msg.obj = "p";
        handler.sendMessage(msg);
    }

    public void setTextonum(int i, int t){
        // For example, i=3 and t=10 give "3 <OF string> 10".
        tnum = String.format("%d %s %d", i, getResources().getString(R.string.OF) ,t);
        Message msg = Message.obtain();
        msg.obj = "tn";
        handler.sendMessage(msg);
    }

    public void setImg(Bitmap i){
        img = i;
        Message msg = Message.obtain();
        msg.obj = "img";
        handler.sendMessage(msg);
    }

    public void setTexto(String t){
        texto = t;
        Message msg = Message.obtain();
        msg.obj = "t";
        handler.sendMessage(msg);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops the transfer and clears both flags before finishing; returning true keeps the
        // default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            terminado = true;
            if (transfer != null){
                transfer.stoptransfer();
                transfer.envia = false;
                transfer.recibe = false;
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike the back key, this closes the screen without calling stoptransfer.
     */
    public void cierraProgreso(){
        terminado = true;
        if (transfer != null){
            transfer.envia = false;
            transfer.recibe = false;
        }
        finish();
    }

}
