package com.telmeno.helpers;

import android.content.ContextWrapper;

import com.telmeno.naosdk.api.IHttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP access of the SDK on okhttp: the file transfers of FileSynchroBroker and, through
 * HttpRequester, the engine's requests. Requests block the calling thread.
 */
public class HttpHelper {

    /**
     * Content type of every uploaded file.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final String tag = HttpHelper.class.getSimpleName();
    private final boolean followRedirects;
    private OkHttpClient client;

    public HttpHelper(ContextWrapper context, boolean followRedirects) {
        this.followRedirects = followRedirects;
        // setHttpProxy rebuilds the client; followRedirects is kept so every build has the same
        // redirect rule.
        this.client = new OkHttpClient.Builder().followRedirects(followRedirects).build();
    }

    /**
     * Sends every later request through the given HTTP proxy, with basic proxy authentication
     * when a user is given; enabled false goes back to direct connections.
     */
    public void setHttpProxy(String host, int port, final String user, final String password, boolean enabled) {
        // A fresh builder: earlier proxy settings are dropped, and enabled false or an empty host
        // gives direct connections.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().followRedirects(followRedirects);
        if (enabled && host != null && !host.isEmpty()) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
            if (user != null && !user.isEmpty()) {
                // A null password is sent as empty.
                final String credential = Credentials.basic(user, password == null ? "" : password);
                // OkHttp asks this authenticator after a 407 from the proxy; the retried request
                // carries the basic credential.
                builder.proxyAuthenticator((route, response) -> response.request().newBuilder()
                        .header("Proxy-Authorization", credential).build());
            }
        }
        // Calls already running keep the client they started on.
        client = builder.build();
    }

    private Response execute(Request request) {
        try {
            // Callers own the returned response and must close it.
            return client.newCall(request).execute();
        } catch (IOException e) {
            Log.alwaysWarn(tag, request.method() + " " + request.url() + " failed: " + e.getMessage());
            // null stands for no answer; the failure is already logged.
            return null;
        }
    }

    /**
     * GETs serverPath into localPath. With a modification time, the server may answer 304 and
     * the local file stays as it is. Returns null when no answer came.
     */
    public Response downloadFile(String serverPath, String localPath, String lastModificationTime) {
        Request.Builder request = new Request.Builder().url(serverPath);
        if (lastModificationTime != null && !lastModificationTime.isEmpty()) {
            request.header("If-Modified-Since", lastModificationTime);
        }
        Response response = execute(request.build());
        // Only a 200 writes the file; a 304 or an error leaves it untouched and returns the
        // response still open.
        if (response != null && response.code() == 200 && response.body() != null) {
            File file = new File(localPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.alwaysWarn(tag, "download of " + serverPath + " failed: " + e.getMessage());
                response.close();
                // A write failure is reported like no answer.
                return null;
            }
        }
        // On 200 the body is consumed; only the code and headers remain usable.
        return response;
    }

    /**
     * The Content-Length of a HEAD request, or -1 when unknown.
     */
    public long getFileSize(String serverPath) {
        Response response = execute(new Request.Builder().url(serverPath).head().build());
        if (response == null) {
            return -1;
        }
        try {
            String length = response.header("Content-Length");
            // Non-2xx answers and a missing header both give -1.
            return checkHttpResponse(response) && length != null ? Long.parseLong(length) : -1;
        } finally {
            response.close();
        }
    }

    /**
     * PUTs the file to serverPath; params holds header names and values in turn.
     */
    public Response uploadFile(String localPath, String serverPath, String[] params) {
        Request.Builder request = new Request.Builder().url(serverPath)
                .put(RequestBody.create(OCTET_STREAM, new File(localPath)));
        // Read two at a time; an odd last entry is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.header(params[i], params[i + 1]);
        }
        Response response = execute(request.build());
        // Closed here, so callers read only the code and headers.
        if (response != null) {
            response.close();
        }
        return response;
    }

    public static boolean checkHttpResponse(Response response) {
        // True for 200 to 299 only.
        return response != null && response.isSuccessful();
    }

    /**
     * The engine's HTTP access (IHttpHelper). Status codes are 0 when no answer came.
     */
    public class HttpRequester extends IHttpHelper {

        /**
         * Inner, not static: every call goes through the outer client, proxy settings included.
         */
        @Override
        public int sendFile(String localFilePath, String filePathFormat) {
            Response response = uploadFile(localFilePath, filePathFormat, new String[0]);
            return response == null ? 0 : response.code();
        }

        @Override
        public int getFile(String remoteFilePath, String localFilePath) {
            // An empty value sends no If-Modified-Since header.
            return getFileIfModified(remoteFilePath, localFilePath, "");
        }

        @Override
        public int getFileIfModified(String remoteFilePath, String localFilePath, String etag) {
            Response response = downloadFile(remoteFilePath, localFilePath, etag);
            if (response == null) {
                return 0;
            }
            response.close();
            // The code stays readable after close.
            return response.code();
        }

        /**
         * The body of a successful GET, or null.
         */
        @Override
        public String getText(String urlPath) {
            return bodyOf(execute(new Request.Builder().url(urlPath).build()));
        }

        /**
         * POSTs the entries as a form and returns the answer's body, or null on failure.
         */
        @Override
        public String postText(String urlPath, HashMap<String, String> headers) {
            FormBody.Builder form = new FormBody.Builder();
            // Each entry becomes a form field, not a request header; an empty map posts an empty
            // form.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return bodyOf(execute(new Request.Builder().url(urlPath).post(form.build()).build()));
        }

        /**
         * Zips the files into zipFilePath and PUTs the archive to targetUrl, with the API key
         * as a header.
         */
        @Override
        public boolean zipAndUploadFiles(ArrayList<String> files, String zipFilePath, String targetUrl, String apiKey, ArrayList<String> fileMap) {
            try {
                ZipUtils.zipFiles(files, zipFilePath);
            } catch (Exception e) {
                Log.alwaysWarn(tag, "zip of " + files + " failed: " + e.getMessage());
                return false;
            }
            // The key travels as the apiKey header.
            boolean sent = checkHttpResponse(uploadFile(zipFilePath, targetUrl, new String[]{"apiKey", apiKey}));
            // The archive is deleted whether or not the upload succeeded.
            new File(zipFilePath).delete();
            return sent;
        }

        private String bodyOf(Response response) {
            if (response == null) {
                return null;
            }
            try {
                // string() consumes the body; non-2xx answers give null.
                return checkHttpResponse(response) && response.body() != null ? response.body().string() : null;
            } catch (IOException e) {
                return null;
            } finally {
                response.close();
            }
        }
    }
}
