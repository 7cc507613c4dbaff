/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome through a
 * Callback on the UI thread. doInBackground opens the connection and applies the headers. For
 * POST, writeBody sends the request body. The response or error body is then read into an
 * HttpResponse. Every failure goes through reportError into the shared error field, which
 * onPostExecute hands to onError when the result is false. Headers and request body must be set
 * before execute, because doInBackground reads them.
 */
package jp.obnotia.vamp.http;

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
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.device.DebugLog;

public class HttpTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Each run ends in one of these: onSuccess or onError from onPostExecute, or onCancelled after
	 * a cancel.
	 */
	public interface Callback {
		public void onSuccess(HttpResponse response);
		public void onCancelled();
		public void onError(Exception exception);
	}
	
	private URL url;
	private String method = "GET";
	private String requestBody;
	private Map<String, String> headers;
	private Callback listener = null;
	private HttpResponse response;
	private Exception error;

	public void setHeaders(Map<String, String> map) {
		headers = map;
	}

	public void setRequestBody(String body) {
		requestBody = body;
	}

	public HttpTask(URL url, String method, Callback listener) {
		this.url = url;
		this.listener = listener;
		this.method = method;
	}
	
	/**
	 * Reads 1024 chars at a time until read returns -1. No charset is given, so the platform
	 * default charset decodes the bytes.
	 */
	private String readStream(InputStream in) throws IOException {
		InputStreamReader reader = new InputStreamReader(in);
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[1024];
		int read;
		while ((read = reader.read(buffer)) >= 0) {
			sb.append(buffer, 0, read);
		} 
		return sb.toString();
	}
	
	@SuppressWarnings("unused")
	protected Boolean doInBackground(String... params) {
		HttpURLConnection conn = null;
		InputStream in_stream = null;
		BufferedInputStream in = null;
		
		try {
			int code;
			Map<String, List<String>> headers;
			// Caching is off, and both the connect and read timeouts are 10000 ms, or 10 seconds.
			conn = (HttpURLConnection)url.openConnection();
			conn.setUseCaches(false);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (this.headers != null) {
				for (String key: this.headers.keySet()) {
					conn.addRequestProperty(key, this.headers.get(key));
				}
			}
			
			// The method is compared case-sensitively. Any string other than "POST" or "GET" sets
			// no method, so HttpURLConnection's default of GET is used.
			if (method.equals("POST")) {
				// The body is written before connect(); getOutputStream itself opens the
				// connection and sends the request. A body that could not be written fails the task.
				writeBody(conn, requestBody);
				if (error != null) {
					return Boolean.FALSE;
				}
			} else if (method.equals("GET")) {
				conn.setRequestMethod("GET");
			}
			String request =
					"url=" + url +
					" method=" + method +
					" headers=" + this.headers +
					" body=" + requestBody;
			
			conn.connect();
			HttpResponse response = new HttpResponse();
			code = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			response.setResponseCode(code);
			response.setResponseMessage(msg);
			// Only 200 and 304 succeed. Any other code, such as 404, reads the error stream into
			// the body, stores the response and fails the task with "Failed response code:404".
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
				headers = conn.getHeaderFields();
				response.setHeaders(headers);
				response.setContent(conn.getContent());
				in_stream = conn.getInputStream();
				in = new BufferedInputStream(in_stream);
				response.setBody(readStream(in));
				this.response = response;
			} else {
				in = new BufferedInputStream(conn.getErrorStream());
				response.setBody(readStream(in));
				this.response = response;
				reportError(new Exception("Failed response code:" + code));
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
		} catch(SocketTimeoutException e) {
			reportError(new Exception("Socket timeout occurred."));
		} catch (InterruptedIOException e) {
			if (!isCancelled()) {
				reportError(new Exception("Network Error."));
			}
		} catch(IOException e) {
			reportError(new Exception("Failed to initialize HttpUrlConnection."));
		} catch (Exception e) {
			reportError(e);
		} finally {
			// The buffered stream is closed first, then the raw stream. A close failure overwrites
			// error, but it does not change a result already returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					reportError(new Exception("Failed to close HttpURLConnection."));
				}
			}

			if (in_stream != null) {
				try {
					in_stream.close();
				} catch (IOException e) {
					reportError(new Exception("Failed to close HttpURLConnection."));
				}
			}
			
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		// Reached only after one of the exceptions above was caught.
		return Boolean.FALSE;
	}
	
	/**
	 * Logs the message and keeps only the latest exception, so a later call replaces an earlier
	 * one.
	 */
	private void reportError(Exception e) {
		DebugLog.log(e.getMessage());
		error = e;
	}

	@SuppressWarnings("unused")
	private void writeBody(HttpURLConnection conn, String body) {
		BufferedOutputStream out_stream = null;
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			reportError(
				new Exception("Failed to set the request method to HttpUrlConnection.")
			);
		}
		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		try {
			out_stream = new BufferedOutputStream(conn.getOutputStream());
			out_stream.write(body.getBytes());
			out_stream.flush();
		} catch (Exception e) {
			reportError(
				new Exception("Failed to set the request body to HttpUrlConnection.")
			);
		} finally {
			if (out_stream != null) {
				try {
					out_stream.close();
				} catch (IOException e) {
					reportError(
						new Exception("Failed to close HttpUrlConnection.")
					);
				}
			}
		}
	}
	
	@Override 
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			if (result) {
				listener.onSuccess(response);
			} else {
				listener.onError(error);
			}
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
