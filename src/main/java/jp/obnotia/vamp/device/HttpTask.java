/*
 * Runs one HTTP request on an AsyncTask background thread and hands the outcome to a
 * ResultListener. doInBackground opens the connection, adds headers and sets 10-second connect and
 * read timeouts. For POST it writes params[0] as the body, and then it reads the response. Its
 * results are kept in fields (responseCode, responseBody, exception) that onPostExecute later
 * passes to onSuccess or onError. The Boolean result is true only when a 200 or 304 body was read,
 * and a cancelled task calls the listener's onCancelled instead.
 */
package jp.obnotia.vamp.device;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * Runs an HTTP request in the background and reports the result to a listener.
 */
public class HttpTask extends AsyncTask<String, Void, Boolean> {
    private String url = "";
    /**
     * Stays -1 when no response code was obtained, for example when the connection fails first.
     */
    private int responseCode = -1;
    private String responseBody;
    /**
     * Set by any failing step, including writeBody and stream closing, and passed to onError.
     */
    private Exception exception;
    private String method = "GET";
    /**
     * May be null; then outcomes are only logged.
     */
    ResultListener listener = null;
    /**
     * May be null; each entry goes through addRequestProperty, which adds to any existing value
     * for that key rather than replacing it.
     */
    private Map<String, String> headers;

    public HttpTask(String url, String method, ResultListener listener, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.listener = listener;
        this.headers = headers;
    }

    public HttpTask(String url, ResultListener listener) {
        this(url, "GET", listener, null);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean result = false;
        HttpURLConnection httpUrlConnection = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            URL endpoint = new URL(url);

            httpUrlConnection = (HttpURLConnection) endpoint.openConnection();

            applyHeaders(httpUrlConnection);

			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setReadTimeout(10000);

            // Only the exact string "POST" is applied; for any other method the connection keeps
            // its default GET.
            if (this.method.equals("POST")) {
                String body = "";
                if (params.length > 0) {
                    body = params[0];
                }
                writeBody(httpUrlConnection, body);
                // writeBody reports failures only through the exception field, so this check turns
                // them into a false result before connecting.
                if (exception != null) {
                    return false;
                }
            }

            httpUrlConnection.connect();

            responseCode = httpUrlConnection.getResponseCode();
			DebugLog.log("HTTP response code:" + responseCode);

            // 304 counts as success here, with whatever body the stream yields.
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                bufferedInputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
                responseBody = readStream(bufferedInputStream);
                result = true;
            } else {
                // If getErrorStream returns null, the read throws and the generic catch stores
                // that exception instead.
                bufferedInputStream = new BufferedInputStream(httpUrlConnection.getErrorStream());
                responseBody = readStream(bufferedInputStream);
                exception = new Exception("Failed to HttpUrlConnection.");
            }
        } catch (IOException e) {
            exception = new Exception("Failed to HttpUrlConnection.");
        } catch (Exception e) {
            exception = e;
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }

            // A close failure sets exception but doesn't change the returned result.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    exception = new Exception("Failed to close HttpUrlConnection.");
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the UI thread after doInBackground, which always returns a non-null Boolean.
        if (success) {
            if (listener != null) {
                listener.onSuccess(responseCode, responseBody);
            } else {
                DebugLog.log("HttpURLConnectionTask onSuccess");
            }
        } else {
            if (listener != null) {
                listener.onError(exception, responseCode, responseBody);
            } else {
                DebugLog.log("HttpURLConnectionTask onFailed");
            }
        }
    }

    /**
     * Decodes with the platform default charset, appending 1024-char chunks until read returns -1
     * at end of stream.
     */
    private String readStream(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is);
        StringBuilder result = new StringBuilder();
        char[] buf = new char[1024];
        while (true) {
            int read = reader.read(buf);
            if (read < 0) {
                break;
            }
            result.append(buf, 0, read);
        }
        return result.toString();
    }

    /**
     * Failures here are stored in exception rather than thrown; the caller then fails the task.
     */
    private void writeBody(HttpURLConnection connection, String body) {
        // A failure to set the method is recorded, but the code goes on and tries to write anyway.
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            exception = new Exception("Failed to set the request method to HttpUrlConnection.");
        }
        connection.setDoInput(true);
        // Output must be enabled before getOutputStream is called.
        connection.setDoOutput(true);

        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
            // getBytes uses the platform default charset.
            bufferedOutputStream.write(body.getBytes());
            bufferedOutputStream.flush();
        } catch (Exception e) {
            exception = new Exception("Failed to set the request body to HttpUrlConnection.");
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    exception = new Exception("Failed to close HttpUrlConnection.");
                }
            }
        }
    }

    /**
     * onSuccess and onError come from onPostExecute; onCancelled comes from the task's
     * cancellation path.
     */
    public interface ResultListener {
        void onSuccess(int responseCode, String responseString);
        void onError(Exception error, int responseCode, String responseString);
        void onCancelled();
    }

    private void applyHeaders(HttpURLConnection httpUrlConnection) {
        if (headers == null) {
            return;
        }
        for (String key : headers.keySet()) {
            httpUrlConnection.addRequestProperty(key, headers.get(key));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null) {
            listener.onCancelled();
        }
    }
}
