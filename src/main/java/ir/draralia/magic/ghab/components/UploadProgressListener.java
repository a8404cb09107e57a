package ir.draralia.magic.ghab.components;

///این اینترفیس برای دریافت پیشرفت آپلود پیاده سازی میشود
public interface UploadProgressListener {
    /**
     * Implementers receive upload progress as one long value on each call.
     */
    void transferred(long num);
}
