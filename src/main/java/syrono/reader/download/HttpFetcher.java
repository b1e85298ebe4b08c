/*
 * Fetches a URL with one GET, with redirects turned off, and returns the body decrypted with AES
 * under AppConfig's key. It returns null when the status is not 200, the connection's final URL
 * differs from the requested one, or any step throws. As side effects it switches off redirect
 * following and replaces the default SSL socket factory for the whole process.
 */
package syrono.reader.download;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import syrono.reader.model.AppConfig;
import syrono.reader.model.DataCipher;

import cz.msebera.android.httpclient.util.ByteArrayBuffer;

public class HttpFetcher {
    public static byte[] fetchBytes(String urlString) {
        byte[] body = null;
        InputStream is = null;

        try {
            URL url = new URL(urlString);
            // Static setting: applies to every HttpURLConnection created afterwards, not only this
            // one.
            HttpURLConnection.setFollowRedirects(false);
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // default trust managers: server certificates are verified
            sslContext.init(null, null, new SecureRandom());
            // Replaces the default factory for all HttpsURLConnections opened later in the
            // process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");
            // Only the connect phase is bounded, at 50 seconds.
            conn.setConnectTimeout(50000);
            conn.connect();
            // Prints every response header to standard output.
            Map<String, List<String>> map = conn.getHeaderFields();
            for (String key : map.keySet()) {
                System.out.println(key + "--->" + map.get(key));
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                System.out.println("url:" + urlString + " new: "
                        + conn.getURL().toString());
                // The body is read only when the connection still reports the URL that was
                // requested.
                if  (conn.getURL().toString().equals(urlString)) {
                    is = conn.getInputStream();
                    if ( is != null ) {
                        int BUFFER_SIZE = 102400;
                        ByteArrayBuffer baf = new ByteArrayBuffer(BUFFER_SIZE);
                        byte data[] = new byte[BUFFER_SIZE];
                        // read until no more data is available
                        for (int current = is.read(data, 0, BUFFER_SIZE); current > 0; current = is.read(data, 0, BUFFER_SIZE) ) {
                            baf.append(data, 0, current);
                        }
                        is.close();
                        conn.disconnect();
                        body = baf.toByteArray();
                        if ( body != null ) {
                            // The whole downloaded body is decrypted in one call, and its result
                            // is what the caller receives.
                            body = DataCipher.getInstance().decryptAes(body, AppConfig.getInstance().getKey() );
                        }
                        return body;
                    }
                }
                // A non-200 status or a changed URL falls through with body still null.
                conn.disconnect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            body = null;
        }
        return body;
    }
}
