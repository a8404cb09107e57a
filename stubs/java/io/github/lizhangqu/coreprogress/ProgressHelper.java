// Stand-in for lizhangqu's CoreProgress (io.github.lizhangqu.coreprogress), which no registry here
// serves. withProgress wraps an OkHttp RequestBody: while OkHttp writes it, the bytes are counted
// and start, progress and finish are posted to the listener on the main thread (a Handler on
// Looper.getMainLooper()). Start and finish are reported once per wrapped body.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressHelper {

    public static RequestBody withProgress(final RequestBody body, final ProgressUIListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new RequestBody() {
            private boolean started;
            private boolean finished;

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                final long startTime = SystemClock.uptimeMillis();
                if (!started) {
                    started = true;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUIProgressStart(total);
                        }
                    });
                }
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        final long done = written;
                        final long elapsed = Math.max(1, SystemClock.uptimeMillis() - startTime);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onUIProgressChanged(done, total,
                                        total > 0 ? done / (float) total : -1f, done / (float) elapsed);
                            }
                        });
                    }
                });
                body.writeTo(counting);
                counting.flush();
                if (!finished) {
                    finished = true;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUIProgressFinish();
                        }
                    });
                }
            }
        };
    }
}
