/*
 * Sends one HTTP or HTTPS request and collects the UTF-8 response body into a caller-supplied
 * buffer, reporting the outcome as an integer code instead of throwing. Each instance keeps fixed
 * timeouts and a scheme choice, so it can be reused for many calls. sendRequest builds the URL,
 * configures the connection, writes a POST body or just connects, checks the status, reads the
 * whole body, and disconnects in its finally block on every path.
 */
package com.briveren.android.fxtrader.common.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequester {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);
    /**
     * Timeouts in milliseconds, passed straight to HttpURLConnection, where 0 means wait without
     * limit.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private boolean secure = false;

    public HttpRequester(int connectTimeout, int readTimeout, boolean secure) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.secure = secure;
    }

    /**
     * Sends the request and appends the response body to {@code response}.
     * @return 0 on success, -2 on HTTP 401, -3 on an empty response, -1 on any other failure
     */
    public int sendRequest(String domain, String bucket, String request, String parameters, boolean isPost, StringBuffer response){
        // Starts at the general failure code so any path that leaves without setting it reports
        // -1.
        int ret = -1;
        StringBuffer url = new StringBuffer();
        HttpURLConnection httpConn = null;
        BufferedInputStream in = null;

        try {
            // build the request URL
            url.append(secure ? "https://" : "http://");
            url.append(domain);
            url.append("/");
            if (bucket != null && bucket.length() > 0) {
                url.append(bucket);
                url.append("/");
            }
            
            url.append(request);

            // GET carries the parameters in the query string; POST sends them as the body instead.
            if (isPost == false) {
                url.append("?");
                url.append(parameters);
            }

            System.out.println("URL:" + url.toString());
            System.out.println("Paramters:" + parameters);

            URL target = new URL(url.toString());

            // setup the http connection
            if (secure == true) {
                httpConn = (HttpsURLConnection) target.openConnection();
            } else {
                httpConn = (HttpURLConnection) target.openConnection();
            }
                
            httpConn.setRequestProperty("Content-type", "application/json");
            httpConn.setRequestProperty("charset", "utf-8");

            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);

            if (isPost == true) {
                httpConn.setRequestMethod("POST");

                if (parameters.length() > 0) {
                    byte body[] = parameters.getBytes("UTF-8");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    // Content-Length uses the encoded byte count, not the character count, so
                    // multi-byte UTF-8 characters are measured correctly.
                    httpConn.setRequestProperty("Content-Length", Integer.toString(body.length));
                    httpConn.setUseCaches(false);

                    DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
                    wr.write(body);
                    wr.flush();
                    wr.close();
                } else {
                    httpConn.connect();
                }
            } else {
                httpConn.connect();
            }
            
            // Only 200 counts as success; any other status, including other 2xx codes such as 201,
            // returns before a body is read.
            if ((httpConn.getResponseCode() != HttpURLConnection.HTTP_OK)) {
                System.out.println("Error: " + httpConn.getResponseCode() + " : " + httpConn.getResponseMessage());

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED /*401*/) {
                    ret = -2;
                }

                return ret;
            }

            // read the response; decode once all bytes are in so multi-byte characters split across reads stay intact
            in = new BufferedInputStream(httpConn.getInputStream());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int read = 0;
            
            // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it
            // does not return 0 before that.
            while ((read = in.read(buf, 0, buf.length)) > 0) {
                bytes.write(buf, 0, read);
            }
            // With a null response buffer the body is read and discarded, and the check below then
            // yields -3 even after a 200.
            if (response != null) {
                response.append(new String(bytes.toByteArray(), "UTF-8"));
            }

            in.close();

            ret = 0;
            // Prior content already in the buffer also counts as non-empty, since the body is
            // appended rather than replacing it.
            if (response == null || response.length() <= 0) {
                ret = -3;
            }
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            ret = -1;
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            ret = -1;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            ret = -1;
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // DO NOTHING
            }
            
            // Runs after the early non-200 return too, so the connection is released on every
            // path.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        
        return ret;
    }
}
