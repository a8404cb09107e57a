// Stand-in for lizhangqu's CoreProgress (io.github.lizhangqu.coreprogress), which no registry here
// serves. Upload progress call-backs, all delivered on the main thread by ProgressHelper.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {
    /** Before the first byte of the body is written; totalBytes is the body length (-1 if unknown). */
    public void onUIProgressStart(long totalBytes) {
    }

    /** percent is a fraction from 0 to 1; speed is bytes per millisecond since the start. */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    /** After the last byte of the body has been written. */
    public void onUIProgressFinish() {
    }
}
