package ir.draralia.magic.ghab.components.svg;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the category SVG icons. The file is downloaded and drawn to a Picture off the main
 * thread, then set as the ImageView's drawable, so the caller's colour filter tints it. The view
 * is tagged with the url: a recycled row that was bound to another url in the meantime keeps its
 * new icon. A failed download or parse leaves the view as it is.
 */
public class Utils {
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    public static void fetchSvg(Context context, final String url, final ImageView target) {
        target.setTag(url);
        new AsyncTask<Void, Void, Picture>() {
            @Override
            protected Picture doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(CONNECTION_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = conn.getInputStream();
                    try {
                        return SVG.getFromInputStream(in).renderToPicture();
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Picture picture) {
                if (picture == null || !url.equals(target.getTag())) {
                    return;
                }
                // A PictureDrawable is not drawn by hardware layers.
                target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                target.setImageDrawable(new PictureDrawable(picture));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
