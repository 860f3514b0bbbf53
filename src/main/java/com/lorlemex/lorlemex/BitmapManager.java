/*
 * Loads micro thumbnails from the Android media store for list rows and caches them in a
 * synchronized map keyed by a string. On a cache hit, fetchBitmap sets the cached bitmap at once.
 * Otherwise a background thread looks up the image or video thumbnail by the row's id and stores
 * it, then posts it through a Handler so the image view is set on the thread that called
 * fetchBitmap. A boolean array indexed by the image view's id marks a fetch as started.
 */
package com.lorlemex.lorlemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BitmapManager {
    private final Map<String, Bitmap> drawableMap;
    /**
     * There is one slot per view, sized by nView, so every image view id passed to fetchBitmap
     * must lie in 0..nView-1.
     */
    private final boolean[] busy;

    public BitmapManager(int nView) {
        drawableMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        busy=new boolean[nView];
    }

    public void fetchBitmap(final Context ctx, final String urlString, final ViewHolder holder) {
        if (drawableMap.containsKey(urlString)) {
            holder.imageview.setImageBitmap(drawableMap.get(urlString));
            return;
        }

        // The Handler is created here, so it binds to the calling thread's Looper, and
        // handleMessage runs there rather than on the worker thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bitmap bitmap = (Bitmap) message.obj;
                if (bitmap!=null)
                {
                    // The view takes the size of the row's selection image only when a thumbnail
                    // was found.
                    holder.imageview.getLayoutParams().height=holder.selectimg.getHeight();
                    holder.imageview.getLayoutParams().width=holder.selectimg.getWidth();
                }
                holder.imageview.setImageBitmap(bitmap);
            }
        };

        if (busy[holder.imageview.getId()])
            return;

        busy[holder.imageview.getId()]=true;
        new Thread() {
            @Override
            public void run() {
                    // A tipo of 0 selects the image thumbnail store; any other value selects the
                    // video store.
                    if (holder.tipo==0) {
                        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), holder.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        drawableMap.put(urlString, bitmap);
                        Message message = handler.obtainMessage(1, bitmap);
                        handler.sendMessage(message);
                    }
                    else
                    {
                        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(), holder.id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        drawableMap.put(urlString, bitmap);
                        Message message = handler.obtainMessage(1, bitmap);
                        handler.sendMessage(message);
                    }
            }
        }.start();

        busy[holder.imageview.getId()]=false;
    }

}
