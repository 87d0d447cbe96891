/*
 * Reads one HTTP request from a socket while the object is being built, then writes an HTTP/1.0
 * response back over the same socket. The constructor parses the request line and headers into one
 * Properties table. It then fills the cookie table and the GET or POST parameter tables from it,
 * so every getter sees finished data once the object exists. Callers set response headers and
 * write into the buffered body. They then call sendResponseHead, sendResponseBody (possibly more
 * than once, since each call empties the buffer) and finally sendResponseEnd.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpExchange implements HttpConstants{
	/**
	 * Caps a single request line (readLine accepts at most 8191 bytes before failing) and each
	 * chunk read from a POST body.
	 */
	private static final int BUFFER_SIZE = 8192;
	private final InputStream request;              
	private final OutputStream response;        
	/**
	 * Holds the real header lines plus keys added by parseHttpHeaders: method, uri, the uri.*
	 * parts, version and Range.start. Values are Strings except uri, which holds a URI object.
	 */
	private final Properties requestHeaders;        
	private final Properties requestCookies;        
	private final Properties getParameters;     
	/**
	 * Maps form field names to decoded Strings, or the key octetStream to the raw byte array of a
	 * binary body.
	 */
	private final Properties postParameters;        
	private final Properties responseHeaders;       
	/**
	 * Collects body bytes written by the caller until sendResponseBody writes them to the socket.
	 */
	private final ByteArrayOutputStream responseBody; 

	private final static String TAG = "dl_mp3";
	
	/**
	 * Set only by the public constructor; sendResponseBody reads it before writing.
	 */
	private Socket mSocket;
	
	public HttpExchange(Socket socket) throws IOException {
		this(socket.getInputStream(), socket.getOutputStream());
		mSocket = socket;
	}
	
	private HttpExchange(InputStream requestStream, OutputStream responseStream)
		throws IOException
	{
		this.request = requestStream;
		this.response = responseStream;
		requestHeaders = new Properties();
		requestCookies = new Properties();
		getParameters = new Properties();
		postParameters = new Properties();
		responseHeaders = new Properties();
		responseBody = new ByteArrayOutputStream();

		// Header parsing must come first, because cookies and parameters are read back out of
		// requestHeaders.
		try {
			validRequest = parseHttpHeaders();
		} catch (HttpException e) {
			// The client gets a text error before the constructor fails, so no instance exists for
			// a request that cannot be parsed.
			sendDebugErrorResponse(responseStream, e);
			throw new IOException(e.toString());
		}
		parseCookies();
		if ("GET".equals(requestHeaders.get("method"))) {
			parseGetParameters();
		}
		else if ("POST".equals(requestHeaders.get("method"))) {
			parsePostParameters();
		}
	}
	
	/**
	 * Example: bytes=31154176- yields 31154176. The whole value must match, so bytes=0-99 or a
	 * list of ranges yields the default 0.
	 */
	private String parseRangeStartByte(String headerValue) {
		String result="0";
		// Range=bytes=31154176-
		Pattern rangeP = Pattern.compile("bytes=(\\d+)-");
		Matcher m = rangeP.matcher(headerValue);
		if (m.matches()) {
			result = m.group(1);
		}
		return result;
	}
	
	/**
	 * Stays true for every constructed instance: parseHttpHeaders either returns true or throws,
	 * and then the constructor fails.
	 */
	private boolean validRequest = true;
	public boolean isValidRequest() {
		return validRequest;
	}

	/**
	 * Splits the request line into method, target and version. Each group may be empty, so even a
	 * blank line matches.
	 */
	private static final Pattern RX_HTTP_METHOD =
		Pattern.compile("([A-Z]*)[ \t]*([^ \t]*)[ \t]*([^ \t]*)");
	/**
	 * The name is the blank-free text before the colon that precedes the value. Example: Range:
	 * bytes=10- gives Range and bytes=10-.
	 */
	private static final Pattern RX_HTTP_HEADER =
		Pattern.compile("([^ \t]*):[ \t]*(.*)");
		
	private boolean parseHttpHeaders() throws HttpException{
		String line;
		try {
			line = readLine();
		} catch (IOException e) {
			throw new HttpException(400,
				"Failed reading input stream");
		}
		Matcher m = RX_HTTP_METHOD.matcher(line);

		if (!m.matches()) {
			throw new HttpException(400, line);
		}
		requestHeaders.put("method", m.group(1));
		// The target is kept both as the raw string under uri.string and as a parsed URI under
		// uri.
		String uriString = m.group(2);
		requestHeaders.put("uri.string", uriString);
		URI uri;
		// A target that is not valid URI syntax is answered with the not-found code rather than
		// 400.
		try {
			uri = new URI(m.group(2));
		} catch (URISyntaxException e) {
			throw new HttpException(HTTP_NOT_FOUND, uriString);
		}
		requestHeaders.put("uri", uri);
		if (uri.getScheme() != null)
			requestHeaders.put("uri.scheme", uri.getScheme());
		if (uri.getUserInfo() != null)
			requestHeaders.put("uri.userinfo", uri.getUserInfo());
		if (uri.getHost() != null)
			requestHeaders.put("uri.host", uri.getHost());
		if (uri.getPort() >= 0)
			requestHeaders.put("uri.port", Integer.toString(uri.getPort()));
		if (uri.getPath() != null) {
			requestHeaders.put("uri.path", uri.getPath());
		} else {
			// getPath is null only for opaque URIs such as x:y, so those targets are rejected
			// here.
			throw new HttpException(HTTP_NOT_FOUND,
				uriString + ": path is required");
		}
		// kept encoded: parseGetParameters splits it and decodes each pair once
		if (uri.getRawQuery() != null)
			requestHeaders.put("uri.query", uri.getRawQuery());
		if (uri.getFragment() != null)
			requestHeaders.put("uri.fragment", uri.getFragment());
		requestHeaders.put("version", m.group(3));

		// Runs until the empty line that ends the header block. Lines not matching the header
		// pattern are dropped, and a repeated header keeps only its last value because put
		// replaces.
		for (;;) {
			try {
				line = readLine();
			} catch (IOException e) {
				throw new HttpException(400,
					"Can't read input stream");
			}
			if (line.length() == 0) break;
			m = RX_HTTP_HEADER.matcher(line);
			if (m.matches()) {
				String headKey = m.group(1);
				String headValue = m.group(2);
				requestHeaders.put(headKey,headValue);
				// Range.start lets callers read the resume offset without parsing the header
				// again.
				if (headKey.equalsIgnoreCase("Range")) {
					requestHeaders.put("Range.start", parseRangeStartByte(headValue));
				}
				Logger.log(TAG, "parse client HeadLine: key=[" + headKey + "], value=[" +m.group(2)+ "]\n", true);
			}
			
		}
		return true;
	}

	private void parseCookies() {
		// Only a header spelled exactly Cookie is found, since Properties keys are case-sensitive.
		Object cookiesObject = getRequestHeader("Cookie");
		if (cookiesObject instanceof Collection<?>) {
			@SuppressWarnings("unchecked")
			Collection<String> cookies = (Collection<String>) cookiesObject;
			for (String cookie : cookies) {
				parseCookie(cookie);
			}
		}
		else {
			String cookie = (String) cookiesObject;
			parseCookie(cookie);
		}
	}
	
	private void parseCookie(String cookie) {
		if (cookie != null) {
			// Example: a=1; b; c=x=y gives a to 1, b to an empty string, and c to x=y, because the
			// split limit of 2 keeps later equals signs in the value.
			String[] parts = cookie.split(";");
			for (String ss : parts) {
				String[] arr = ss.trim().split("=", 2);
				requestCookies.put(arr[0], arr.length > 1 ? arr[1] : "");
			}
		}
	}
	
	private void parseGetParameters() {
		String getData = (String) getRequestHeader("uri.query");
		if (getData != null) {
			String[] arr = getData.split("&");
			for (String ss : arr) {
				try {
					// Decoding comes before the search for =, so the first equals sign after
					// decoding splits the pair. Example: a=b=c gives a to b=c.
					ss = URLDecoder.decode(ss, "UTF-8");
					int index = ss.indexOf("=");
					if (index >= 0) {
						String key = ss.substring(0, index);
						String value = ss.substring(index + 1);
						getParameters.put(key, value);
						Logger.log(TAG, "parseGetParameters: key=[" + key + "], value=[" + value + "]\n", true);
					}
					else {
						getParameters.put(ss, "");
					}
				} catch (UnsupportedEncodingException e) {
				}
				
			}
		}
	}
	
	private void parsePostParameters() throws IOException {
		String type = (String) getRequestHeader("Content-Type");
		// For POST, Content-Length must be present and numeric; otherwise parseInt throws and
		// construction fails.
		int length = Integer.parseInt((String) getRequestHeader("Content-Length"));

		// Content-Type is compared exactly, so a value carrying extra parameters falls through to
		// the unsupported branch.
		if ("application/x-www-form-urlencoded".equals(type)) {
			parsePostFormData(length);
		}
		else if ("application/octet-stream".equals(type)) {
			parsePostOctetStream(length);
		}
		else {
			throw new UnsupportedOperationException(type + " not yet implemented");
		}
	}
	
	private void parsePostFormData(int len) throws IOException {
		String postData = new String(readPostData(len), "UTF-8");
		String[] postDataArr = postData.split("&");
		for (String ss : postDataArr) {
			try {
				ss = URLDecoder.decode(ss, "UTF-8");
				int index = ss.indexOf("=");
				if ((index >= 0)) {
					String key = ss.substring(0, index);
					String value = ss.substring(index + 1);
					
					postParameters.put(key, value);
				}
				else {
					postParameters.put(ss, "");
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	private void parsePostOctetStream(int len) throws IOException {
		byte[] data = readPostData(len);
		postParameters.put("octetStream", data);

	}
	
	/**
	 * Loops because a single read may return fewer bytes than asked. Each read is capped at len -
	 * total, so no bytes past the body are consumed. A length of zero returns an empty array
	 * without reading.
	 */
	private byte[] readPostData(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid Content-Length: " + len);
		}
		// The starting capacity is capped, so a large declared length is not allocated up front.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(len, BUFFER_SIZE));
		byte[] chunk = new byte[BUFFER_SIZE];
		int total = 0;
		while (total < len) {
			int count = request.read(chunk, 0, Math.min(chunk.length, len - total));
			if (count < 0) {
				throw new IOException("Unexpected end of input");
			}
			buffer.write(chunk, 0, count);
			total += count;
		}
		return buffer.toByteArray();
	}
	
	public boolean requestHeaderContains(String name) {
		return requestHeaders.containsKey(name);
	}
	
	public Object getRequestHeader(String name) {
		return requestHeaders.get(name);
	}
	
	public Object getRequestCookie(String name) {
		return requestCookies.get(name);
	}
	
	public Object getGetParameter(String name) {
		return getParameters.get(name);
	}
	
	public Object getPostParameter(String name) {
		return postParameters.get(name);
	}
	
	/**
	 * Checks POST, then GET, then cookies, then headers, and the first table holding the name
	 * wins. Example: a form field hides a query parameter with the same name.
	 */
	public Object getParameter(String name) {
		if (postParameters.containsKey(name)) {
			return postParameters.get(name);
		}
		else if (getParameters.containsKey(name)) {
			return getParameters.get(name);
		}
		else if (requestCookies.containsKey(name)) {
			return requestCookies.get(name);
		}
		else if (requestHeaders.containsKey(name)) {
			return requestHeaders.get(name);
		}
		else {
			return null;
		}
	}
	
	public void setResponseHeader(String name, String value) {
		responseHeaders.put(name, value);
	}
	
	public OutputStream getResponseBody() {
		return responseBody;
	}
	
    /**
     * A new formatter is built on each call, and US symbols keep day and month names in English.
     */
    public static final String toGMT(Date date) {
        DateFormat sdf = new SimpleDateFormat("EEE,d MMM yyyy hh:mm:ss z", new DateFormatSymbols(Locale.US));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }
    
    private Date getDate() {
    	Calendar calendar = Calendar.getInstance();
    	calendar.set(2012, 12, 21);
    	return calendar.getTime();
    }
    
	/**
	 * Writes the status line, every response header and then the blank line that ends the head, so
	 * it must run before sendResponseBody. Date and Last-Modified are added only when the caller
	 * has not set them, and Date objects print through their toString. Write failures are ignored.
	 */
	public void sendResponseHead(int statusCode, String statusMessage) {
		try {
			String prefix = "HTTP/1.0 " + statusCode + " " + statusMessage + "\r\n";
			response.write(prefix.getBytes());
			Logger.log(TAG, prefix, true);
			if (!responseHeaders.containsKey("Last-Modified")) {
				responseHeaders.put("Last-Modified", getDate());
			}
			if (!responseHeaders.containsKey("Date")) {
				responseHeaders.put("Date", new Date());
			}
			
			for (Object name : responseHeaders.keySet()) {
				String output = name + ": " + responseHeaders.get(name)+"\r\n"; 
				response.write(output.getBytes());
				Logger.log(TAG, output, true);
			}

			response.write("\r\n".getBytes());
			
			response.flush();
		} catch (IOException e) {
		}
		
	}
	
	/**
	 * When send is false or the socket is closed, the buffered bytes are dropped. In every case
	 * the buffer is emptied, so the next call sends only new data.
	 */
	public void sendResponseBody(boolean send) throws IOException {
		try {
			if (send && !mSocket.isClosed()) {
				response.write(responseBody.toByteArray());
				response.flush();
			}
			responseBody.reset();
		} catch (IOException e) {
			throw e;
		}
	}
	
	public void sendResponseBody() throws IOException {
		sendResponseBody(true);
	}
	
	/**
	 * Closes the body buffer and the socket's output stream; a failure is only logged.
	 */
	public void sendResponseEnd() {
		Logger.log(TAG, "========sendResponseEnd()", true);
		try {
			responseBody.close();
			response.close();
		} catch (IOException e) {
			Logger.log(TAG, "!!![sendResponseEnd]: " + e.getMessage(), true);
		}
	}
	
	/**
	 * Reads one byte at a time so nothing after the header block is taken from the stream, which
	 * leaves POST bodies for readPostData. On CR or LF one more byte is read and dropped as the
	 * second half of the terminator. The line is decoded with the platform charset.
	 */
	private String readLine() throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		for (int i = 0; i < buffer.length; ++i) {
			int d = request.read();
			if (d < 0) {
				throw new IOException("Unexpected end of input");
			}
			if (d == '\n' || d == '\r') {
				// skip the second byte of the line terminator
				request.read();
				String line = new String(buffer, 0, i);
				return line;
			}
			buffer[i] = (byte)d;
		}
		throw new IOException("Input line too long");
	}
	
	/**
	 * Sends a minimal status line and a blank separator, then the exception's stack trace as the
	 * body.
	 */
	public static void sendDebugErrorResponse(OutputStream out, HttpException e) {
		PrintStream ps = new PrintStream(out);
		ps.print("HTTP " + e.code + " " + e.getMessage() + "\r\n");
		ps.println("\r\n");
		e.printStackTrace(ps);
	}
}
