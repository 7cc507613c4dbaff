/*
 * Performs one HTTP request on an AsyncTask background thread and reports the outcome through a
 * Callback on the main thread. doInBackground opens the connection, either writes a POST body
 * taken from the first argument or sets GET, and keeps the body and header fields only for a 200
 * or 304 reply. Every failure path stores an Exception through reportError instead of throwing.
 * The Boolean it returns lets onPostExecute choose between onSuccess with the stored headers and
 * body and onError with the stored error; a cancelled task gets onCancel instead.
 */
package jp.obnotia.vamp.player.ad;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import jp.obnotia.vamp.util.CommonUtils;

public class HttpRequestTask extends AsyncTask {
    private Map responseHeaders;
    private String responseBody;

    private URL url;
    private String requestMethod = "GET";

    /**
     * A null callback means the result of the request is simply dropped.
     */
    private Callback callback = null;

    /**
     * Holds the latest Exception passed to reportError; a later report replaces an earlier one,
     * and it is handed on only when the request did not succeed.
     */
    private Exception error;

    public HttpRequestTask(URL url, Callback callback) {
        this.url = url;
        this.callback = callback;
        this.requestMethod = "GET";
    }

    public interface Callback {
        void onSuccess(Map headers, String body);

        void onError(Exception error);

        void onCancel();
    }

    @Override
    protected Object doInBackground(Object[] args) {
        boolean success = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // Connecting and reading each time out after 10 seconds, which surfaces as a
            // SocketTimeoutException below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            if (requestMethod.equals("POST")) {
                // With no arguments an empty body is sent; a first argument that is not a String
                // throws ClassCastException, which the last catch reports.
                writeRequestBody(connection, (String) (args.length > 0 ? args[0] : ""));
            } else if (requestMethod.equals("GET")) {
                connection.setRequestMethod("GET");
            }

            connection.connect();

            int responseCode = connection.getResponseCode();
            // A 304 reply is treated like 200, and its body is read from the input stream the same
            // way.
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                responseBody = readStream(new BufferedInputStream(connection.getInputStream()));
                responseHeaders = connection.getHeaderFields();
                if (responseHeaders != null && responseBody != null) {
                    success = true;
                } else {
                    reportError(new Exception("Response is nothing."));
                }
            } else {
                reportError(new Exception("Failed response code:" + responseCode));
            }
        } catch (SocketTimeoutException e) {
            reportError(new Exception("Socket timeout occurred."));
        } catch (InterruptedIOException e) {
            // An interruption caused by cancel is not recorded as an error.
            if (!isCancelled()) {
                reportError(new Exception("Network Error."));
            }
        } catch (IOException e) {
            reportError(new Exception("Failed to initialize HttpUrlConnection."));
        } catch (Exception e) {
            reportError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls onPostExecute only for tasks that were not cancelled, so success is
        // always the Boolean returned by doInBackground.
        Boolean success = (Boolean) result;
        if (callback != null) {
            if (success) {
                callback.onSuccess(responseHeaders, responseBody);
            } else {
                callback.onError(error);
            }
        }
    }

    private String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is);
        StringBuilder content = new StringBuilder();
        char[] buf = new char[1024];
        int n;

        // read returns -1 at end of stream; the reader uses the platform default charset.
        while ((n = reader.read(buf)) >= 0) {
            content.append(buf, 0, n);
        }

        return content.toString();
    }

    private void reportError(Exception error) {
        CommonUtils.logDebug(error.getMessage());
        this.error = error;
    }

    /**
     * Failures here are only recorded, so doInBackground still goes on to connect and read the
     * response.
     */
    private void writeRequestBody(HttpURLConnection connection, String requestBody) {
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            reportError(new Exception("Failed to set the request method to HttpUrlConnection."));
        }

        connection.setDoInput(true);
        connection.setDoOutput(true);

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(connection.getOutputStream());
            out.write(requestBody.getBytes());
            out.flush();
        } catch (Exception e) {
            reportError(new Exception("Failed to set the request body to HttpUrlConnection."));
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                reportError(new Exception("Failed to close HttpUrlConnection."));
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCancel();
        }
    }
}
