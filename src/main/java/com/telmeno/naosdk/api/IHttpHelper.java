/*
 * HTTP transfer contract: uploading and downloading files, downloading only when an etag no longer
 * matches, plain GET and POST calls that return a String, and zipping several files into one
 * archive and uploading it. File transfers return an int result, and the zip upload returns a
 * boolean. The nested CppProxy forwards every call, with its native handle first, to a native_
 * method with the same arguments, and releases the native object once, through destroy or
 * finalize.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IHttpHelper {
    /**
     * Each file call returns an int chosen by the implementation; its meaning is not defined in
     * this class.
     */
    public abstract int sendFile(String localFilePath, String filePathFormat);
    public abstract int getFile(String remoteFilePath, String localFilePath);
    /**
     * The etag is sent alongside the paths so the implementation can skip the download when the
     * remote file is unchanged.
     */
    public abstract int getFileIfModified(String remoteFilePath, String localFilePath, String etag);
    public abstract String getText(String urlPath);
    /**
     * Headers are passed as a mutable HashMap of name to value; postText takes no body parameter.
     */
    public abstract String postText(String urlPath, HashMap<String, String> headers);
    /**
     * Takes the list of files, the local path of the archive to build, the destination URL, an API
     * key and a second string list; all five go to the implementation unchanged.
     */
    public abstract boolean zipAndUploadFiles(ArrayList<String> files, String zipFilePath, String targetUrl, String apiKey, ArrayList<String> fileMap);

    private static final class CppProxy extends IHttpHelper
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first call flips the flag from false and releases the native object; later
            // calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public int sendFile(String localFilePath, String filePathFormat)
        {
            // Assertions guard against use after destroy only when enabled; otherwise the int from
            // native code is returned directly.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_sendFile(this.nativeRef, localFilePath, filePathFormat);
        }
        private native int native_sendFile(long _nativeRef, String localFilePath, String filePathFormat);

        @Override
        public int getFile(String remoteFilePath, String localFilePath)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getFile(this.nativeRef, remoteFilePath, localFilePath);
        }
        private native int native_getFile(long _nativeRef, String remoteFilePath, String localFilePath);

        @Override
        public int getFileIfModified(String remoteFilePath, String localFilePath, String etag)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getFileIfModified(this.nativeRef, remoteFilePath, localFilePath, etag);
        }
        private native int native_getFileIfModified(long _nativeRef, String remoteFilePath, String localFilePath, String etag);

        @Override
        public String getText(String urlPath)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getText(this.nativeRef, urlPath);
        }
        private native String native_getText(long _nativeRef, String urlPath);

        @Override
        public String postText(String urlPath, HashMap<String, String> headers)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_postText(this.nativeRef, urlPath, headers);
        }
        private native String native_postText(long _nativeRef, String urlPath, HashMap<String, String> headers);

        @Override
        public boolean zipAndUploadFiles(ArrayList<String> files, String zipFilePath, String targetUrl, String apiKey, ArrayList<String> filesRename)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Lists and strings cross to native code unchanged; the boolean result comes back
            // without interpretation.
            return native_zipAndUploadFiles(this.nativeRef, files, zipFilePath, targetUrl, apiKey, filesRename);
        }
        private native boolean native_zipAndUploadFiles(long _nativeRef, ArrayList<String> files, String zipFilePath, String targetUrl, String apiKey, ArrayList<String> filesRename);
    }
}
