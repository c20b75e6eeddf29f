package com.teltaren.client.main.project.downloaders;

import com.teltaren.client.OApplication;
import com.teltaren.client.main.AppLog;
import com.teltaren.client.main.Constants;
import com.teltaren.client.main.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Downloads a URL synchronously into a new file under the app's data folder and returns its path.
 */
public class SimpleDownloader {
    private static final String TAG = "SimpleDownloader";

    /**
     * The URL may hold spaces or other raw characters; they are percent-encoded first.
     */
    public String downloadFile(String url, String extension) throws Exception {
        URL raw = new URL(url);
        // The multi-argument URI constructor percent-encodes characters that are illegal in each
        // part, so "a b.pdf" becomes "a%20b.pdf". It also always encodes '%', so an already
        // encoded "%20" would become "%2520". The input must therefore be unencoded.
        URI uri = new URI(raw.getProtocol(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getRef());
        return download(uri.toURL(), extension);
    }

    /**
     * The URL is used as given; an empty extension gives a file name without one.
     */
    public String downloadFileWithUrl(String url, String extension) throws Exception {
        return download(new URL(url), extension);
    }

    String download(URL url, String extension) throws IOException {
        String path = Utils.getFilePath(OApplication.getAppContext()) + "/" + Utils.generateUniqualName()
                + (extension == null || extension.isEmpty() ? "" : "." + extension);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(Constants.SEND_FILE_HTTP_TIMEOUT);
        connection.setReadTimeout(Constants.SEND_FILE_HTTP_TIMEOUT);
        try {
            int code = connection.getResponseCode();
            // Only 200 is accepted. Any other status throws before a file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("HTTP %d: %s", code, url));
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                    out.write(buffer, 0, len);
                }
            }
        } finally {
            // This runs after both streams are closed, and also when the status check or the copy
            // throws.
            connection.disconnect();
        }
        // This is logged only on success. Failures reach the caller as exceptions.
        AppLog.writeToLog(TAG, "downloaded " + url + " -> " + path);
        return path;
    }
}
