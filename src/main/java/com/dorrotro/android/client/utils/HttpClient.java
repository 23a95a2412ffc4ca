/*
 * Performs one HTTPS request configured through chained setters. The URL and method are set at
 * construction; headers, cookies, body, TLS protocols and redirect policy are optional.
 * sendRequest writes the body, reads the status, headers and body, and records the server's own
 * certificate in a fresh channel-binding map. Results live in fields read by the getters, so those
 * return defaults or null until sendRequest has run.
 */
package com.dorrotro.android.client.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

	public enum HttpMethod {
		GET,
		POST,
		DELETE
	}

	private static final String logTag = HttpClient.class.getSimpleName();

	private URL url;
	private HttpMethod method;
	/**
	 * Created on the first addHeader or addCookies call, and stays null when no header is set.
	 */
	private Map<String, String> headers;
	private SSLSocketFactory sslSocketFactory;

	private int statusCode;
	private String message;
	private String response = "";
	private Map<String, List<String>> responseHeaders;
	private boolean followRedirects = true;

	/**
	 * Null until sendRequest or createChannelBindings runs, so getTlsCert before then throws
	 * NullPointerException.
	 */
	private Map<String, String> channelBindings = null;

	/**
	 * The URL must use https, because sendRequest casts the opened connection to
	 * HttpsURLConnection.
	 */
	public HttpClient(String url, HttpMethod method) throws MalformedURLException {
		this.url = new URL(url);
		this.method = method;
	}

	public HttpClient disableFollowRedirects() {
		followRedirects = false;
		return this;
	}

	/**
	 * A null list keeps the platform's default socket factory.
	 */
	public HttpClient setAllowedSSLProtocols(String[] protocols) {
		if (protocols != null) {
			sslSocketFactory = new TlsSocketFactory(protocols);
		}
		return this;
	}

	public HttpClient addHeader(String key, String value) {
		if(headers == null) headers = new HashMap<>();
		headers.put(key, value);
		return this;
	}

	public HttpClient setCookies(String value) {
		return addHeader("Cookie", value);
	}

	/**
	 * New cookies go in front of existing ones: with Cookie set to a=1, adding b=2 stores b=2;a=1.
	 */
	public HttpClient addCookies(String value) {
		if(headers == null) headers = new HashMap<>();
		else if (headers.containsKey("Cookie"))
			value = value + ";" + headers.get("Cookie");
		headers.put("Cookie", value);
		return this;
	}

	public HttpClient setMessage(String message) {
		this.message = message;
		return this;
	}

	public HttpClient sendRequest() throws IOException, CertificateEncodingException {
		try {
			HttpsURLConnection connection = null;
			try {
				connection = (HttpsURLConnection) url.openConnection();

				if (sslSocketFactory != null) {
					connection.setSSLSocketFactory(sslSocketFactory);
				}

				connection.setDoInput(true);
				// Allows 15 seconds to connect and 15 seconds for each read.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestMethod(method.name());
				connection.setInstanceFollowRedirects(followRedirects);

				if (headers != null) {
					for (String key : headers.keySet()) {
						connection.setRequestProperty(key, headers.get(key));
					}
				}

				Logger.d(logTag, "The request headers: " + connection.getRequestMethod() + " " + connection.getURL() + " " + connection.getRequestProperties());
				if (message != null) {
					Logger.d(logTag, "The request message: " + message);
				}

				// A body is sent only for POST or DELETE with a non-empty message. A GET message
				// is logged but never written.
				if (message != null && message.length() > 0 && method != HttpMethod.GET) {
					connection.setDoOutput(true);
					// write message to output stream
					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.write(message.getBytes(Charsets.utf8Charset));
					wr.flush();
					wr.close();
				}

				statusCode = connection.getResponseCode();
				responseHeaders = connection.getHeaderFields();

				// The body is read for OK, bad request, internal error and unauthorized responses
				if(statusCode == HttpsURLConnection.HTTP_OK
						|| statusCode == HttpsURLConnection.HTTP_BAD_REQUEST
						|| statusCode == HttpsURLConnection.HTTP_INTERNAL_ERROR
						|| statusCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
					// read server's response stream; an error without a body has none
					InputStream body = statusCode == HttpsURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
					// A missing error stream is replaced by an empty one, so the response becomes
					// empty instead of failing. readLine drops line breaks, so a body with the
					// lines a and b becomes ab.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(
									body != null ? body : new ByteArrayInputStream(new byte[0]),
									Charsets.utf8Charset
							));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();

					response = sb.toString();
				} else {
					// Any other status, such as a 302 when redirects are not followed, leaves the
					// body unread and the response empty.
					response = "";
					Logger.e(logTag, "HTTPs request failed with error code: " + statusCode + " : " + url.toString());
				}

				// grab server cerficate
				String cert = Base64.encodeToString(connection.getServerCertificates()[0].getEncoded(), Base64.URL_SAFE);
				cert = cert.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
				setTlsCert(cert);

				Logger.d(logTag, "The response headers: " + connection.getHeaderFields());
				if (response != null) {
					Logger.d(logTag, "The response message: " + response);
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} catch (IOException e) {
			throw e;
		}

		return this;
	}

	public Map<String, String> createChannelBindings() {
		channelBindings = new HashMap<>();
		channelBindings.put("serverEndPoint", null);
		channelBindings.put("tlsServerCertificate", null);
		channelBindings.put("cid_pubkey", null);
		channelBindings.put("tlsUnique", null);

		return channelBindings;
	}

	public Map<String, String> getChannelBindings() {
		return channelBindings;
	}

	public String getTlsCert() {
		return channelBindings.get("tlsServerCertificate");
	}

	public void setTlsCert(String cert) {
		// Each call starts from a new map with all four bindings null, replacing any map returned
		// earlier by createChannelBindings.
		Map<String, String> channelBindings = createChannelBindings();
		channelBindings.put("tlsServerCertificate", cert);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getHeader(String name, int index) {
		String value = null;
		if(responseHeaders != null) {
			List<String> list = responseHeaders.get(name);
			// Returns null when the header is absent or has no value at the given index; for
			// example, index 1 of a header with one value gives null.
			if (list != null && list.size() > index) {
				value = list.get(index);
			}
		}
		return value;
	}

	public List<String> getHeader(String name) {
		List<String> list = null;
		if(responseHeaders != null) {
			list = responseHeaders.get(name);
		}
		return list;
	}

	public String getResponse() {
		return response;
	}

	public HttpClient setFollowRedirects(boolean val) {
		followRedirects = val;
		return this;
	}
}
