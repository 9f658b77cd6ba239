/*
 * Wraps a commons-httpclient HttpClient on a multi-threaded connection manager that holds the
 * target host, a base path, optional extra headers and credentials. The constructors, setUrl,
 * setHost and setPort set the target. createMethod builds each request by prefixing basePath,
 * adding headers and turning on authentication when credentials exist. The command methods run it
 * and turn a non-200 status or any failure into HttpException. get and post return the method with
 * its connection still held, so the caller reads the body and releases it; postForm,
 * postFormStream and head release their connections themselves.
 */
package com.rj.common.apache.abstraction;

import com.rj.common.io.FileTools;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

/**
 * 
 * A wrapper around Jakarta Commons HTTP Client to handle simple basic and NTLM
 * authentication. Helper functions for posting form parameters and streams to
 * remote servers and for downloading files.
 */
public class SimpleHTTPClient {

	/* PROPERTIES */

	private HttpClient client;
	/**
	 * Looked up from loggerName at construction, so setLoggerName affects only clients built
	 * afterwards.
	 */
	private Logger logger;

	/**
	 * Null means no extra headers are added.
	 */
	private HashMap<String, String> headers = null;

	/**
	 * Joined to each request path with no separator: basePath /api plus path /x gives /api/x.
	 */
	private String basePath = "";

	private static String loggerName = "com.rj.common.apache.abstraction.SimpleHTTPClient";
	
	static {
	// Runs when the class loads, before any client exists, and names the commons-logging Log
	// implementation, so httpclient logging goes through ApacheLog2JavaLog.
	System.setProperty("org.apache.commons.logging.Log", "com.rj.common.apache.abstraction.ApacheLog2JavaLog");
}

	/* CLASSES */

	public enum AuthPolicy {

		BASIC,
		NTLM ;


		/**
		 * Returns enum element given the element's name
		 * 
		 * @param name string 
		 * @return AuthPolicy
		 */
		public static AuthPolicy fromName(String name) {

			// Exact, case-sensitive match: "basic" throws IllegalArgumentException.
			return Enum.valueOf(AuthPolicy.class, name);
		}
	}

	/* CONSTRUCTORS AND INITIALIZATION */

	public SimpleHTTPClient() {

		this.logger = Logger.getLogger(loggerName);
		this.client = new HttpClient(new MultiThreadedHttpConnectionManager());
		// Zero means a failed method is not retried.
		this.setRetryCount(0);
	}

	public SimpleHTTPClient(String url) {

		this.logger = Logger.getLogger(loggerName);
		this.client = new HttpClient(new MultiThreadedHttpConnectionManager());
		// setUrl parses the URL and can throw MalformedURLException, which @SneakyThrows passes on
		// unchecked.
		this.setUrl(url);
		this.setRetryCount(0);
	}

	public SimpleHTTPClient(String host, int port) {
		
		if(port < 1 || port > 65536){
			throw new IllegalArgumentException("Port must be integer value between 1 and 65536");
		}
		
		if(host == null) {
			throw new NullPointerException("Host can not be null");
		}
		
		//route the org.apache.commons.httpclient logs to this client's logger
		System.setProperty(ApacheLog2JavaLog.loggerPrefix + "log.org.apache.commons.httpclient", loggerName);
		//route the httpclient wire log to this client's logger
		System.setProperty(ApacheLog2JavaLog.loggerPrefix + "log.httpclient.wire", loggerName);
		
		this.logger = Logger.getLogger(loggerName);
		this.client = new HttpClient(new MultiThreadedHttpConnectionManager());

		// Only host and port are set here; no base path, so request paths go to the server root.
		HostConfiguration hcl = new HostConfiguration();
		HttpHost hh = new HttpHost(host, port);
		hcl.setHost(hh);

		this.client.setHostConfiguration(hcl);
		this.setRetryCount(0);
		}
	


	/* HTTP COMMANDS */

	@SneakyThrows
	public String fetchString(String path) {

		String res = null;
		HttpMethod method = null;
		
		try {
			method = this.get(path);
			res = FileTools.readStream(method.getResponseBodyAsStream());
		} catch (Exception ex) {
			// Only the message of the caught exception is carried into the new HttpException.
			throw new HttpException(ex.getMessage());
		}

		return res;
	}


	/**
	 * Executes a GET and returns the executed method, so responses can be checked too
	 */
	@SneakyThrows
	public HttpMethod get(String path) {

		GetMethod method = null;
		InputStream response = null;

		try {
			// createMethod instantiates GetMethod through reflection and prepares path, headers
			// and authentication.
			method = (GetMethod) this.createMethod(GetMethod.class, path);
			this.client.executeMethod(method);

			// Only 200 counts as success, so 201 or 204 also throw; the HttpException thrown here
			// is caught below and rethrown with the same message.
			if (method.getStatusCode() != 200) {
				method.releaseConnection();
				throw new HttpException("Server returned an error: " +
										method.getStatusText() + " (" + method.getStatusCode() + ")");
			}

		} catch (Exception ex) {
			throw new HttpException(ex.getMessage());
		}

		// The connection is still held so the caller can read the body; the caller must release
		// it.
		return method;
	}

	@SneakyThrows
	public HttpMethod post(String path, InputStream body) {

		PostMethod method = null;

		try {
			method = (PostMethod) this.createMethod(PostMethod.class, path);
			method.setRequestEntity(new InputStreamRequestEntity(body));
			// The declared charset has to match how the caller encoded the stream; postText
			// encodes as ISO-8859-1.
			method.setRequestHeader("Content-type", "text/xml; charset=ISO-8859-1");
			this.client.executeMethod(method);

			if (method.getStatusCode() != 200) {
				method.releaseConnection();
				throw new HttpException("Server returned an error: " +
										method.getStatusText() + " (" + method.getStatusCode() + ")");
			}

		} catch (Exception ex) {
			throw new HttpException(ex.getMessage());
		}

		return method;
	}

	@SneakyThrows
	public String postForm(String path, String key, String val) {

		PostMethod method = null;
		String res = null;

		try {
			method = (PostMethod) this.createMethod(PostMethod.class, path);
			method.setRequestHeader("charset","ISO-8859-1");
			// Sends a single form field as the request body.
			method.addParameter(key, val);
			this.client.executeMethod(method);

			if (method.getStatusCode() != 200) {
				throw new HttpException("Server returned an error: " +
										method.getStatusText() + " (" + method.getStatusCode() + ")");
			}

			// The body must be read before releaseConnection below, which frees the connection.
			res = FileTools.readStream(method.getResponseBodyAsStream());

		} catch (Exception ex) {
			// A non-200 status throws inside the try without releasing, so this branch releases
			// for both error paths.
			if (method != null) {
				method.releaseConnection();
			}
			throw new HttpException(ex.getMessage());
		}
		
		if(method != null) {
			method.releaseConnection();
		}

		return res;
	}

	@SneakyThrows
	public InputStream postFormStream(String path, String key, String val) {

		PostMethod method = null;
		String res = null;
		InputStream stream = null;
		try {
			method = (PostMethod) this.createMethod(PostMethod.class, path);
			method.setRequestHeader("charset", "ISO-8859-1");
			method.addParameter(key, val);
			this.client.executeMethod(method);

			if (method.getStatusCode() != 200) {
				method.releaseConnection();
				throw new HttpException("Server returned an error: " + method.getStatusText() + " (" + method.getStatusCode() + ")");
			}

			// getResponseBody buffers the whole body in memory, so the returned stream stays
			// readable after the release below.
			stream = new ByteArrayInputStream(method.getResponseBody());

		} catch (Exception ex) {
			throw new HttpException(ex.getMessage());
		}

		if (method != null) {
			method.releaseConnection();
		}

		return stream;
	}

	@SneakyThrows
	public void head(String path) {

		HeadMethod method = null;

		try {
			method = (HeadMethod) this.createMethod(HeadMethod.class, path);
			this.client.executeMethod(method);

			if (method.getStatusCode() != 200) {
				method.releaseConnection();
				throw new HttpException("Server returned an error: " +
										method.getStatusText() + " (" + method.getStatusCode() + ")");
			}

		} catch (Exception ex) {
			throw new HttpException(ex.getMessage());
		}

		if(method != null) {
			method.releaseConnection();
		}
	}

	public HttpMethod postText(String path, String body) {
		// Encoded as ISO-8859-1 to match the charset declared in the Content-type header.
		return this.post(path, new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@SneakyThrows
	public String postStreamForBody(String path, InputStream body) {

		HttpMethod result = null;
		String res = null;

		try {
			// post has checked the status; the body is read before the connection is released.
			result = this.post(path, body);
			res = FileTools.readStream(result.getResponseBodyAsStream());
			result.releaseConnection();
		} catch (Exception ex) {
			throw new HttpException(ex.getMessage());
		}

		if(result != null) {
			result.releaseConnection();
		}

		return res;
	}

	public String postTextForBody(String path, String body) {
		// getBytes() uses the platform default charset, while postText encodes as ISO-8859-1.
		return this.postStreamForBody(path, new ByteArrayInputStream(body.getBytes()));
	}

	@SneakyThrows
	public void downloadTo(String path, String localPath) {

		String remote[] = path.split("/");
		String remoteName = remote[remote.length - 1];
		// get throws on a non-200 status before the local file is opened.
		HttpMethod method = this.get(path);
		OutputStreamWriter out = null;
		try {
			// ISO-8859-1 maps each byte to one char and back, so the bytes written match the bytes
			// received.
			InputStreamReader in = new InputStreamReader(method.getResponseBodyAsStream(), "ISO-8859-1");
			out = new OutputStreamWriter(new FileOutputStream(localPath), "ISO-8859-1");

			int totalBytes = 0, bytes = 0;
			int tempChar;
			while ((tempChar = in.read()) != -1) {
				out.write(tempChar);
				totalBytes += tempChar + 1;
			}
		} finally {
			// Runs on success and on failure, so the connection is freed and the file closed
			// either way.
			method.releaseConnection();

			if (out != null) {
				out.close();
			}
		}
	}

	/* CONNECTION SETTINGS */

	public void setSocketTimeout(int socketTimeout) {

		// Value in milliseconds, set on the connection manager's params and so shared by every
		// connection this client opens.
		this.client.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
	}

	public int getSocketTimeout() {
		return this.client.getHttpConnectionManager().getParams().getSoTimeout();
	}


	public void setConnectTimeout(int connectTimeout) {

		// Value in milliseconds, kept in the connection manager's params like the socket timeout.
		this.client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeout);
	}

	public void refreshConnectTimeout(int connectTimeout) {

		this.setConnectTimeout(connectTimeout);

		int ct = this.client.getHttpConnectionManager().getParams().getConnectionTimeout();
	}


	public String getBaseUrl() {

		return this.client.getHostConfiguration().getHostURL() + this.basePath;
	}

	@SneakyThrows
	public void setUrl(String url) {

		URL netUrl = new URL(url);
		HostConfiguration hcl = new HostConfiguration();

		this.basePath = netUrl.getPath();

		HttpHost hh = new HttpHost(netUrl.getHost(), netUrl.getPort());
		hcl.setHost(hh);

		this.client.setHostConfiguration(hcl);

		//in case of SSL
		if (netUrl.getProtocol().equals("https")) {
			// For https the host is set again with a Protocol built on SSLProtocolSocketFactory;
			// getDefaultPort gives 443 for https.
			Protocol authhttps = new Protocol("https", new SSLProtocolSocketFactory(), netUrl.getDefaultPort());

			this.client.getHostConfiguration().setHost(netUrl.getHost(), netUrl.getPort(), authhttps);

		}

	}

	public Credentials getCredentials() {

		// Returns the credentials stored for AuthScope.ANY, or null when none are set.
		return this.client.getState().getCredentials(AuthScope.ANY);
	}

	public void setCredentials(Credentials creds) {

		this.client.getState().setCredentials(AuthScope.ANY, creds);

		ArrayList<String> authPrefs = new ArrayList<String>(1);

		//Choose the authentication scheme for those credentials
		if (creds instanceof NTCredentials) {
			authPrefs.add("NTLM");
		} else if (creds instanceof UsernamePasswordCredentials) {
			authPrefs.add("Basic");
		}

		this.client.getParams().setParameter("http.auth.scheme-priority", authPrefs);
	}

	@SneakyThrows
	public void setAuthentication(AuthPolicy authPolicy, String user, String pass, String domain) {
		Credentials creds = null;

		if (authPolicy == null) {
			throw new NullPointerException("AuthPolicy may not be null");
		}

		// Clears the previous credentials before the new ones are stored.
		this.clearCredentials();

		ArrayList<String> authPrefs = new ArrayList<String>(1);

		if (authPolicy == AuthPolicy.BASIC) {
			creds = new UsernamePasswordCredentials(user, pass);

			authPrefs.add("Basic");

			// Preemptive mode sends the Basic credentials with the first request instead of
			// waiting for a 401 challenge.
			client.getParams().setAuthenticationPreemptive(true);
		} else if (authPolicy == AuthPolicy.NTLM) {

			creds = new NTCredentials(user, pass, InetAddress.getLocalHost().toString(), domain);

			authPrefs.add("NTLM");
		}

		this.client.getState().setCredentials(AuthScope.ANY, creds);

		//Choose the authentication scheme for those credentials
		this.client.getParams().setParameter("http.auth.scheme-priority", authPrefs);
	}

	/* HTTP HELPERS */

	@SneakyThrows
	private HttpMethod createMethod(Class methodType, String path) {

		// The class needs a public no-argument constructor; GetMethod, PostMethod and HeadMethod
		// have one.
		HttpMethod method = (HttpMethod) methodType.newInstance();
		method.setPath(this.basePath + path);

		if (this.headers != null) {
			for (String key : this.headers.keySet()) {
				method.addRequestHeader(key, this.headers.get(key));
			}
		}

		// Checked when the method is created, so credentials set later do not affect a method
		// already built.
		if (this.client.getState().getCredentials(AuthScope.ANY) != null) {
			method.setDoAuthentication(true);
		}

		return method;
	}

	/* ACCESSORS */

	public void clearCredentials() {

		this.client.getState().clearCredentials();
	}

	public HttpClient getClient() {

		return this.client;
	}

	public void setHost(String host) {

		HostConfiguration hcl = new HostConfiguration();
		// Keeps the current port and replaces the whole host configuration, including any https
		// Protocol set by setUrl.
		HttpHost hh = new HttpHost(host, this.getPort());
		hcl.setHost(hh);

		this.client.setHostConfiguration(hcl);
	}

	public String getHost() {

		return this.client.getHostConfiguration().getHost();
	}

	public void setPort(int port) {

		// Keeps the current host name and changes only the port.
		this.client.getHostConfiguration().setHost(new HttpHost(this.getHost(), port));
	}

	public int getPort() {

		return this.client.getHostConfiguration().getPort();
	}


	/**
	 * Sets how many times a failed method is retried
	 */
	public void setRetryCount(int retryCount) {

		// The true argument allows a retry even after the request was fully sent; the handler is
		// set on the client's params, so it applies to every method.
		DefaultHttpMethodRetryHandler retryhandler = new DefaultHttpMethodRetryHandler(retryCount, true);
		this.client.getParams().setParameter("http.method.retry-handler", retryhandler);
	}

	public void setHeaders(HashMap<String, String> headers) {

		// The map is stored, not copied, so later changes to it affect the headers of requests
		// built afterwards.
		this.headers = headers;
	}

	
	public static void setLoggerName(String loggerName) {
		// Static and shared: affects the logger of clients built afterwards and the routing that
		// the host and port constructor sets up.
		SimpleHTTPClient.loggerName = loggerName;
	}
}
