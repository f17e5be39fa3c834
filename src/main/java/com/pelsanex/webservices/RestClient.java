package com.pelsanex.webservices;

import android.net.http.AndroidHttpClient;
import android.support.v4.app.KogiApplication;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
* @hide
*/
public class RestClient {

	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;

	private String url;
	private String response;
	private String message;
	private int responseCode;
	/**
	 * This is static, so it is shared by every instance. It stays null until the first response
	 * finishes, which makes the first read fall back to UTF-8.
	 */
	private static String encodingType;
	private Header[] responseHeaders;
	/** Redirects followed for this request; a loop stops after MAX_REDIRECTS. */
	private int redirects;
	private static final int MAX_REDIRECTS = 10;

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return message;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Default Constructor
	 * 
	 * @param url
	 *            Target URL.
	 */
	public RestClient(String url) {

		this.url = url;
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();

	}

	/**
	 * Constructor that allows us to set a default response.
	 * 
	 * @param url
	 *            Target URL.
	 * @param defaultResponse
	 *            A default Response.
	 */
	public RestClient(String url, String defaultResponse) {
		this.url = url;
		this.params = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<NameValuePair>();
		this.response = defaultResponse;
	}

	/**
	 * Adds post/get params to the request.
	 * 
	 * @param name
	 *            Param name.
	 * @param value
	 *            Param value.
	 */
	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Adds header params to the request.
	 * 
	 * @param name
	 *            Header param name.
	 * @param value
	 *            Header param value.
	 */
	public void addHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Method that runs the request.
	 * 
	 * @param method
	 *            Request type GET or POST.
	 * @throws Exception
	 */
	public void execute(String method) throws Exception {
		// Matching is case-sensitive. Any other method sends nothing and leaves response as it
		// was.
		if (method.equals("GET")) {
			// add parameters
			String combinedParams = "";
			if (!params.isEmpty()) {
				combinedParams += "?";
				for (NameValuePair p : params) {
					// Only values are URL-encoded, not names. Pairs a="x y" and b="1" give
					// "?a=x+y&b=1".
					String paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
					// A length above 1 means a pair already follows the "?".
					if (combinedParams.length() > 1) {
						combinedParams += "&" + paramString;
					} else {
						combinedParams += paramString;
					}
				}
			}

			// The query is appended directly, so url must not carry a query of its own.
			HttpGet request = new HttpGet(url + combinedParams);
			Log.d("***GET>", url + combinedParams);

			// add headers
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}
			executeRequest(request, url);

		}

		else if (method.equals("POST")) {
			HttpPost request = new HttpPost(url);
			Log.d("***POST>", url);
			// add headers
			for (NameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}

			if (!params.isEmpty()) {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			executeRequest(request, url);

		}

	}

	private void executeRequest(HttpUriRequest request, String url)
			throws Exception {
		AndroidHttpClient client = KogiApplication.getAppClient();
		// This asks for gzip. getUngzippedContent below undoes the compression when it was
		// applied.
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
		HttpResponse httpResponse = client.execute(request);
		responseCode = httpResponse.getStatusLine().getStatusCode();

		if (responseCode == HttpStatus.SC_MOVED_PERMANENTLY
				|| responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
			// Handling 301/302 redirects:
			Header moveTo = httpResponse.getFirstHeader("Location");
			// The body is released before the follow-up request goes out on the shared client.
			httpResponse.getEntity().consumeContent();
			if (moveTo != null && redirects++ < MAX_REDIRECTS) {
				String redirectUrl = URLUtil.guessUrl(moveTo.getValue())
						.replace(" ", "%20");
				this.url = redirectUrl;
				// The target of a GET already carries its query, so the params are not added again.
				if (request.getMethod().equals("GET"))
					params.clear();
				Log.d("RestClient", redirectUrl);
				// RE-RUN Execute
				execute(request.getMethod());
				return; // AVOID running as well what it follows :
			}
		}

		message = httpResponse.getStatusLine().getReasonPhrase();
		HttpEntity entity = httpResponse.getEntity();

		InputStream instream = AndroidHttpClient
				.getUngzippedContent(entity);       
		
		
		response = convertStreamToString(instream);
		instream.close();
		// This is set after the read, so the first response ever read uses the fallback charset.
		setEncodingType("UTF-8");
		entity.consumeContent();

		setResponseHeaders(httpResponse.getAllHeaders());
		Log.d("***FINISH REQUEST>", url);

	}

	private static String convertStreamToString(InputStream is)
			throws IOException {
		String s = "";
		try {

			String charset = getEncodingType() != null ? getEncodingType() : "UTF-8";
			// "\\A" matches only at the start of input, so next() returns the whole stream. An
			// empty stream throws and yields "".
			s = new Scanner(is, charset).useDelimiter("\\A").next();			

		} catch (NoSuchElementException e) {

		}
		return s;
	}

	public void setResponseHeaders(Header[] responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public Header[] getResponseHeaders() {
		return responseHeaders;
	}

	public static String getEncodingType() {
		return encodingType;
	}

	public static void setEncodingType(String encondingTypeIn) {
		encodingType = encondingTypeIn;
	}
}
