/*
 * Wraps one Apache HttpClient with a thread-safe connection manager for plain-HTTP requests that
 * throw on any status other than 200 and otherwise leave the successful response open. post is the
 * core: it records the status, reads the body and throws on error, or else stores the request and
 * its content stream. get, the string and byte posts, readBody, openStream and isActive then work
 * from that stored pair, and abort cancels whichever request was stored last. Each instance keeps
 * only one current request and stream, so calls on one wrapper replace each other's state.
 */
package com.lanroto.SDK2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientWrapper {
	/**
	 * Status code of the last response and body of the last failed response.
	 */
	public Integer statusCode = null;
	public String errorBody = null;

	/**
	 * The last successful request and its unread response stream, shared by the reading methods,
	 * abort and isActive.
	 */
	private HttpClient client = null;
	private HttpRequestBase request = null;
	private InputStream stream = null;

	/**
	 * Connection setup gives up after 15 s, while readTimeoutMs bounds each socket read, e.g.
	 * 50000 for the hub's long poll. Only the http scheme is registered, with default port 80.
	 */
	public HttpClientWrapper(int readTimeoutMs) {
		HttpParams params = new BasicHttpParams();
		params.setParameter(HttpProtocolParams.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, readTimeoutMs);
		HttpConnectionParams.setTcpNoDelay(params, false);
		HttpProtocolParams.setUserAgent(params, "ExampleAgent");
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		// The thread-safe manager pools connections, so one client can serve requests from more
		// than one thread.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		client = new DefaultHttpClient(manager, params);
	}

	/**
	 * A null entity sends a POST with no body. On a status other than 200, errorBody gets the
	 * response text and HttpResponseException carries the code, e.g. 404 with body missing;
	 * request and stream then keep their values from the previous success.
	 */
	public void post(String url, HttpEntity entity) throws IOException {
		HttpPost req = new HttpPost(url);
		if (entity != null) {
			req.setEntity(entity);
		}

		HttpResponse resp = client.execute(req);
		statusCode = resp.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			errorBody = readAll(resp.getEntity().getContent());
			throw new HttpResponseException(statusCode, errorBody);
		}

		// The stream is left open and unread, so callers choose whether to read text, raw data, or
		// nothing.
		request = req;
		stream = resp.getEntity().getContent();
	}

	/**
	 * Does nothing before the first successful request; afterwards it cancels the stored request,
	 * which makes pending reads on its stream fail.
	 */
	public void abort() {
		if (request != null) {
			request.abort();
		}
	}

	/**
	 * True from a successful request until it is aborted; reading the body to its end does not
	 * clear it.
	 */
	public boolean isActive() {
		return (request != null && stream != null && !request.isAborted());
	}

	/**
	 * Same status handling as post but as a GET, then drains the whole body into memory in
	 * 1024-byte reads and closes the stream.
	 */
	public byte[] getBytes(String url) throws IOException {
		HttpGet get = new HttpGet(url);
		HttpResponse resp;
		resp = client.execute(get);
		statusCode = resp.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			errorBody = readAll(resp.getEntity().getContent());
			throw new HttpResponseException(statusCode, errorBody);
		}
		request = get;
		stream = resp.getEntity().getContent();

		InputStream dataStream = new BufferedInputStream(stream);
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		byte[] data = new byte[1024];

		int read;
		while ((read = dataStream.read(data)) != -1) {
			dataOut.write(data, 0, read);
		}
		dataOut.close();
		dataStream.close();

		return dataOut.toByteArray();
	}

	/**
	 * Sends a POST with no body, not a GET, then reads the whole response as text.
	 */
	public String get(String url) throws IOException {
		post(url, (HttpEntity) null);
		return stream != null ? readBody() : null;
	}

	/**
	 * A null payload sends no entity at all rather than an empty string.
	 */
	public String post(String url, String payload) throws IOException {
		HttpEntity entity = null;
		if (payload != null) {
			entity = new StringEntity(payload);
		}
		post(url, entity);

		return stream != null ? readBody() : null;
	}

	public String post(String url, byte[] payload) throws IOException {
		post(url, new ByteArrayEntity(payload));
		return stream != null ? readBody() : null;
	}

	/**
	 * The body must be a single JSON object; anything else throws JSONException.
	 */
	public JSONObject postJson(String url, String payload)
			throws JSONException, IOException {
		return new JSONObject(post(url, payload));
	}

	public JSONObject getJson(String url) throws JSONException, IOException {
		return new JSONObject(get(url));
	}

	public JSONObject postJsonBytes(String url, byte[] payload)
			throws JSONException, IOException {
		return new JSONObject(post(url, payload));
	}

	/**
	 * Wraps the stored response stream for binary reads; before any successful request the wrapped
	 * stream is null.
	 */
	public DataInputStream openStream() {
		return new DataInputStream(stream);
	}

	/**
	 * Reads line by line and joins without separators, so a body a, newline, b comes back as ab;
	 * the reader uses the platform default charset.
	 */
	private String readAll(InputStream stream) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream), 8192);
		String line = reader.readLine();
		while (line != null) {
			sb.append(line);
			line = reader.readLine();
		}
		return sb.toString();
	}

	/**
	 * Consumes the stored stream, so a second call finds it at its end and returns an empty
	 * string.
	 */
	public String readBody() throws IOException {
		return readAll(stream);
	}
}
