package com.telmeno.naosdk.api;

import java.util.HashMap;

/**
 * Abstract transfer interface; callers must interpret the int results of the download methods
 * themselves, since their meaning is defined by each implementation.
 */
public abstract class ISynchroBroker {

    /**
     * Retrieves the file size given a remote location file path
     *
     * @param remote_path remote location path
     * @return file size in bytes
     */
    public abstract long getFileSize(String remote_path);

    /**
     * Upload a file to the remote location and attach metadata
     *
     * @param remote_path location key
     * @param filepath    file to be uploaded
     * @param metadata    metadata attached to the upload
     * @return true on success, false on error
     */
    public abstract boolean sendFile(String remote_path, String filepath, HashMap<String, String> metadata);

    /**
     * Downloads a file from a remote location to the local filesystem filepath
     *
     * @param remote_path remote location path
     * @param filepath    file to be downloaded
     */
    public abstract int getFile(String remote_path, String filepath);

    /**
     * Downloads a file from a remote location to the local filesystem filepath if modified since
     * the given date
     *
     * @param remote_path remote location path
     * @param filepath    file to be downloaded
     * @param lastModifiedDate timestamp date to check if the file has been modified
     */
    public abstract int getFileIfModified(String remote_path, String filepath, String lastModifiedDate);
}
