/*
 * Fetches the update description and the APK over HTTPS, applying AndroidUpdatePolicy's size and
 * time limits. open refuses every URL but the two policy constants and disables redirects and
 * caching. metadata returns raw bytes for parse, and download streams into a file through
 * copyVerified. Each connection is disconnected in a finally block.
 */
package com.norveria;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class AndroidUpdateTransport {
    /**
     * Creates the connection; a factory can be passed to the package-private constructor, and open
     * still checks the URL and configures the result.
     */
    interface Factory {
        HttpsURLConnection open(String url) throws Exception;
    }

    private final Factory factory;

    public AndroidUpdateTransport() {
        this(new Factory() {
            @Override
            public HttpsURLConnection open(String url) throws Exception {
                return (HttpsURLConnection) new URL(url).openConnection();
            }
        });
    }

    AndroidUpdateTransport(Factory factory) {
        this.factory = factory;
    }

    private HttpsURLConnection open(String url) throws Exception {
        if (!url.equals(AndroidUpdatePolicy.META_URL) && !url.equals(AndroidUpdatePolicy.APK_URL)) {
            throw new IOException("URL");
        }
        HttpsURLConnection connection = factory.open(url);
        // A redirect therefore arrives as a non-200 code, which both callers reject.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        // An unencoded body keeps the declared length equal to the bytes read, which the size
        // checks compare against.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    public byte[] metadata() throws Exception {
        HttpsURLConnection connection = open(AndroidUpdatePolicy.META_URL);
        try {
            // An unknown length (-1) passes here, and bounded enforces the 2112-byte cap while
            // reading under a 10-second total deadline.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() > 2112) {
                throw new IOException("HTTP");
            }
            try (InputStream input = connection.getInputStream()) {
                return AndroidUpdatePolicy.bounded(AndroidUpdatePolicy.deadline(input, 10000L), 2112);
            }
        } finally {
            connection.disconnect();
        }
    }

    public void download(AndroidUpdatePolicy.Metadata metadata, File output) throws Exception {
        HttpsURLConnection connection = open(AndroidUpdatePolicy.APK_URL);
        try {
            // A declared length must equal metadata.size, although -1 is allowed; copyVerified
            // then checks the real byte count and hash under a 180-second deadline.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() != -1
                    && connection.getContentLength() != metadata.size) {
                throw new IOException("HTTP");
            }
            try (InputStream input = connection.getInputStream()) {
                AndroidUpdatePolicy.copyVerified(
                        AndroidUpdatePolicy.deadline(input, 180000L), output, metadata);
            }
        } finally {
            connection.disconnect();
        }
    }
}
