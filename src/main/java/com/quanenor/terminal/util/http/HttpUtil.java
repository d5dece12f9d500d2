/*
 * Sends JSON-oriented HTTP GET and POST requests and returns the response body as a String, or
 * null when the request fails or the status is not accepted. getRequest and postRequest choose by
 * URL prefix: URLs starting with "https" go to getHttps or postHttps, which install the socket
 * factory of the shared SSLContext from SslContexts, and all others go to getHttp or postHttp.
 * Most HttpURLConnection paths read the body through readStream, while get uses Apache HttpClient
 * and postWithTimeout reads through StringUtils. Most methods catch exceptions themselves and
 * return null instead of throwing.
 */
package com.quanenor.terminal.util.http;

import com.quanenor.terminal.util.ElapsedTimer;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.StringUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * Plain POST, reached from postRequest when the URL does not start with "https". Only status
     * 200 returns the body; any other code, including another 2xx such as 201, returns null. The
     * 30000 ms limit applies to connecting only, and no read timeout is set.
     */
    private String postHttp(String urlString, String POST_PARAMS, String token) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept-Language", AppPreferences.getHereMapAutocompleteLanguage());
            // With a null token no Authorization header is sent; otherwise the header is "Bearer "
            // followed by the token.
            if (token != null) urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);
            // Every header and the timeout must be set before connect(), because setting a request
            // property on a connected HttpURLConnection throws IllegalStateException.
            urlConnection.connect();
            OutputStream os = urlConnection.getOutputStream();
            // The body is sent as UTF-8 bytes to match the JSON content type; a null POST_PARAMS
            // throws here, which ends in the catch and returns null.
            os.write(POST_PARAMS.getBytes("UTF-8"));
            os.close();
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                return readStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on every path, including the early return of the body from inside
            // the try.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Reads line by line and appends "\n" after each line, so line endings are normalised and any
     * non-empty result ends with a newline: "a\r\nb" becomes "a\nb\n", and an empty stream gives
     * "". Any exception while reading returns null rather than a partial body.
     */
    protected static String readStream(InputStream stream) {
        StringBuilder response = new StringBuilder();
        try {
            InputStreamReader isw = new InputStreamReader(stream, "utf-8");
            BufferedReader responseReader = new BufferedReader(isw);
            String responseText;
            while ((responseText = responseReader.readLine()) != null) {
                response.append(responseText);
                response.append("\n");
            }
            responseReader.close();
        } catch (Exception e) {
            e.toString();
            return null;
        }
        return response.toString();
    }

    /**
     * GET through Apache HttpClient, with a new client for each call. The status code is not
     * checked, so an error response body is returned just like a success; null comes back only
     * when there is no entity or an IOException or URISyntaxException occurs. Other runtime
     * exceptions, such as the one new URI throws for a null URL, reach the caller.
     */
    public String get(String urlString){
        HttpClient httpclient = new DefaultHttpClient();
        try {
            URI uri = new URI(urlString);
            HttpGet request = new HttpGet(uri);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.setHeader("Accept-charset", "utf-8");
            request.setHeader("Accept-Language", AppPreferences.getHereMapAutocompleteLanguage());
            HttpEntity resEntity = httpclient.execute(request).getEntity();
            if (resEntity != null) {
                String responseStr = EntityUtils.toString(resEntity, "utf-8");
                resEntity.consumeContent();
                return responseStr;
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the per-call client on
            // every path, including the early return.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * POST with a caller-chosen timeout in milliseconds, applied both to connecting and to each
     * read; a SocketTimeoutException returns null. Any status below 400 counts as success, so a
     * 201, 204 or 3xx response returns its body, while 4xx and 5xx return null. Accept-Language is
     * taken from the language argument and is sent only when that argument is not empty.
     */
    public String postWithTimeout(String urlString, String language, String POST_PARAMS, int timeout) {
        ElapsedTimer timer = new ElapsedTimer();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // The body is encoded with the platform default charset. Content-Length is computed
            // from this same array, so it matches the bytes that are written.
            byte[] postData = POST_PARAMS.getBytes();
            StringBuilder log = new StringBuilder();

            log.append("POST: ").append(urlString).append("\n");
            log.append("DATA: ").append(POST_PARAMS);

            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.addRequestProperty("Connection", "close");
            conn.addRequestProperty("Content-Encoding", "UTF-8");
            conn.addRequestProperty("Content-Length", String.valueOf(postData.length));
            conn.setRequestProperty("Content-Type", "application/json");
            if (StringUtils.isNotEmpty(language)) {
                conn.setRequestProperty("Accept-Language", language);
            }
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // getOutputStream opens the connection, so the request goes out before the connect()
            // call below, and that call is ignored because the connection is already open.
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write(postData);
            outputStream.flush();
            outputStream.close();

            conn.connect();

            if (conn.getResponseCode() < HttpsURLConnection.HTTP_BAD_REQUEST) {
                String response = StringUtils.readStream(conn.getInputStream());
                log.append("RESPONSE").append(timer.describeElapsed()).append(" for URL: ").append(urlString).append(" : ").append(response);
                return response;
            } else {
                log.append("RESPONSE").append(timer.describeElapsed()).append("HTTPS_BAD_REQUEST for URL: ").append(urlString);
            }
        }
        catch (SocketTimeoutException ste){
            StringBuilder log = new StringBuilder();
            log.append("TIMEOUT ").append(timer.describeElapsed()).append(" URL:").append(urlString);
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    public String getRequest(String urlString, String token) {
        StringBuilder log = new StringBuilder();
        log.append("makeCloudGetRequest: ").append(urlString);
        return urlString.startsWith("https") ? getHttps(urlString, token) : getHttp(urlString, token);
    }

    /**
     * Any 2xx status returns the body through readStream; other codes and all caught exceptions
     * return null. This method sets no timeouts and no Accept-Language header.
     */
    public String getHttp(String urlString, String token) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (token != null) urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.connect();
            if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                return readStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * HTTPS GET through the shared SSLContext; a null context returns null before any connection
     * is opened. For a URL that is not https the cast below fails, and that exception, like any
     * failure while building the context, is caught and gives null. Any 2xx status returns the
     * body.
     */
    public String getHttps(String urlString, String token) {
        HttpsURLConnection urlConnection = null;
        try {
            SSLContext context = SslContexts.getSslContext();
            if (context == null) return null;
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Installs the combined trust manager from SslContexts on this connection only.
            urlConnection.setSSLSocketFactory(context.getSocketFactory());
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept-Language",AppPreferences.getHereMapAutocompleteLanguage());
            if (token != null) urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.connect();
            if (urlConnection.getResponseCode() >= 200 && urlConnection.getResponseCode() < 300) {
                return readStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    public String postRequest(String urlString, String POST_PARAMS, String token) {
        StringBuilder log = new StringBuilder();
        log.append("makeCloudPostRequest: ").append(urlString);
        return urlString.startsWith("https") ? postHttps(urlString, POST_PARAMS, token) : postHttp(urlString, POST_PARAMS, token);
    }

    /**
     * HTTPS counterpart of postHttp. It sends the same headers without Accept-Language, uses the
     * same 30000 ms connect timeout and follows the same rule that only status 200 returns the
     * body.
     */
    public String postHttps(String urlString, String POST_PARAMS, String token) {
        HttpsURLConnection urlConnection = null;
        try {
            SSLContext context = SslContexts.getSslContext();
            if (context == null) return null;
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(context.getSocketFactory());
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (token != null) urlConnection.setRequestProperty("Authorization", "Bearer " + token);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream os = urlConnection.getOutputStream();
            os.write(POST_PARAMS.getBytes("UTF-8"));
            os.close();
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                return readStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * POST that never sends an Authorization header and sets no timeout; only status 200 returns
     * the body. Exceptions are caught without being printed, so a null result leaves no trace of
     * its cause.
     */
    public String postJsonNoAuth(String urlString, String POST_PARAMS){
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept-Language", AppPreferences.getHereMapAutocompleteLanguage());
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            OutputStream os = urlConnection.getOutputStream();
            os.write(POST_PARAMS.getBytes("UTF-8"));
            os.close();
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                return readStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            String s = e.toString();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }
}
