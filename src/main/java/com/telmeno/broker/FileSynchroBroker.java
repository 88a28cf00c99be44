/*
 * Moves files between local storage and a server through the shared HttpHelper, under the
 * synchronisation broker contract. Downloads return the raw HTTP status, and 0 means no response
 * came back at all. Uploads take one of two paths: a regular file goes straight to uploadToS3,
 * while a directory is first packed by zipDirectory into a sibling archive, which is then
 * uploaded. After a successful upload the uploaded local file or archive is deleted, so callers
 * must not expect it to be there afterwards.
 */
package com.telmeno.broker;

import com.telmeno.helpers.FileUtils;
import com.telmeno.helpers.HttpHelper;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.ZipUtils;
import com.telmeno.naosdk.api.ISynchroBroker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class FileSynchroBroker extends ISynchroBroker {

    private final String tag = FileSynchroBroker.class.getSimpleName();

    /**
     * Set once in the constructor; no method here reassigns it, and every network call goes
     * through it.
     */
    HttpHelper httpHelper;

    public FileSynchroBroker(HttpHelper helper)
    {
        httpHelper = helper;
    }

    @Override
    public int getFile(String serverPath, String localPath)
    {
        // Reuses the conditional download with an empty modification time, so both calls share the
        // same status handling.
        return getFileIfModified(serverPath, localPath, "");
    }

    @Override
    public int getFileIfModified(String serverPath, String localPath, String lastModificationTime)
    {
        Response response = httpHelper.downloadFile(serverPath, localPath, lastModificationTime);
        int code;
        // The response is closed as soon as its status is read, which releases the underlying
        // connection; a null response maps to code 0, which callers can tell apart from any HTTP
        // status.
        if (response != null)
        {
            code = response.code();
            response.close();
        }
        else
        {
            code = 0;
        }
        return code;

    }

    @Override
    public long getFileSize(String serverPath)
    {
        return httpHelper.getFileSize(serverPath);
    }

    @Override
    public boolean sendFile(String serverPath, String localPath, HashMap<String, String> params)
    {
        // Parameters are flattened into alternating key and value entries, so {a=1, b=2} becomes
        // [a, 1, b, 2]; pair order follows HashMap iteration and is therefore unspecified.
        ArrayList<String> paramsAsList = new ArrayList<>();
        String paramsAsString = "";
        for (Map.Entry<String, String> param : params.entrySet())
        {
            paramsAsList.add(param.getKey());
            paramsAsList.add(param.getValue());
            paramsAsString += "Params: " + param.getKey() + " - "
                    + param.getValue() + '\n';
        }
        Log.restricted(tag ,"Send file >> src: " + localPath + ", dest: "
                + serverPath + " - \n" + paramsAsString);
        File resourceFile = new File(localPath);
        // A missing path, or one that is neither a file nor a directory, falls through to return
        // false without any upload.
        if (resourceFile.exists()
                && resourceFile.isFile())
            return uploadToS3(localPath, serverPath, paramsAsList);
        else if (resourceFile.exists()
                && resourceFile.isDirectory())
        {
            String zipFile;
            // A directory such as /data/logs is zipped to /data/logs.zip; only that archive is
            // uploaded and later deleted, and the directory itself stays.
            if ((zipFile = zipDirectory(localPath)) == null)
            {
                Log.alwaysError(tag, "Unable to find file to send");
                return false;
            }
            else
                return uploadToS3(zipFile, serverPath, paramsAsList);
        }
        return false;
    }

    /*
    * localPath : path of the file uploaded to S3
    * serverPath : path on the server side
    * */
    private boolean uploadToS3(String localPath, String serverPath, ArrayList<String> params)
    {
        String arrayParams [] = new String[params.size()];
        arrayParams = params.toArray(arrayParams);
        Response response = httpHelper.uploadFile(localPath, serverPath, arrayParams);
        // No response at all (network failure) is a failure too.
        String message = response == null ? "no response" : response.message();
        // Success is judged by HttpHelper.checkHttpResponse, and the response is closed afterwards
        // whatever the outcome.
        boolean uploaded = HttpHelper.checkHttpResponse(response);
        if (response != null)
            response.close();
        if (uploaded)
        {
            Log.alwaysWarn(tag, "Upload to S3: success " + localPath);
            try
            {
                // A failed or throwing delete is only logged, so the method still reports success
                // once the server has the file.
                if (! FileUtils.deleteRecursive(localPath))
                    Log.alwaysWarn(tag, "Cannot delete file: " + localPath);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }
        else
        {
            Log.alwaysWarn(tag, "Upload to S3: fails " + localPath + " - " + message);
            return false;
        }

    }

    private String zipDirectory(String localPath)
    {
        // Returns localPath with .zip appended, or null when zipping throws; sendFile treats null
        // as nothing to send.
        String zipPath = localPath + ".zip";
        String zipFile;
        try
        {
            ZipUtils.zipPath(localPath, zipPath);
            zipFile = zipPath;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            zipFile = null;
        }
        return zipFile;
    }
}
