package com.pelsanex.webservices;

import android.content.Context;
import android.support.v4.app.KogiApplication;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WSCommand {

	protected String url = "";
	protected String TAG = "";

	private String statusString = null;

	private ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();

	private ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();

	private boolean cacheEnabled = true;

	private boolean autoUpdateCacheEnabled = true;

	private String encodingType = "UTF-8";

	public String getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	protected boolean isAutoUpdateCacheEnabled() {
		return autoUpdateCacheEnabled;
	}

	protected void setAutoUpdateCacheEnabled(boolean autoUpdateCacheEnabled) {
		this.autoUpdateCacheEnabled = autoUpdateCacheEnabled;
	}

	private CacheFileManager cfm;

	protected CacheFileManager getCfm() {
		return cfm;
	}

	protected void setCfm(CacheFileManager cfm) {
		this.cfm = cfm;
	}

	protected HashMap<String, Object> parameterMap = new HashMap<String, Object>();
	protected HashMap<String, Object> resultMap = new HashMap<String, Object>();

	protected Context context;

	public WSCommand(Context context) {
		// getResult() reads the entry stored under this key, which is the concrete subclass's
		// class name.
		TAG = this.getClass().getName();
		this.context = context;
		cfm = new CacheFileManager(context);
	}

	/**
	 * Each command has diferent features, so each one have to process the data
	 * that comes from the request And pass to the resultMap
	 */
	protected abstract void doParse(RestClient response);

	protected String getURL() {
		return this.url;
	}

	/**
	 * Used to set the url in the inherit classes.
	 */
	public abstract void setUrl(JSONObject dataHash) throws JSONException;

	/**
	 * Each Web Service command has own parameters, that comes into a
	 * parameterMap, that you can populate with this method, from there it will
	 * use execution
	 */
	public void setParameter(String key, Object value) {
		this.parameterMap.put(key, value);
	}

	/**
	 * Returns the result stored under the given key in the resultMap
	 */
	public Object getResult(String key) {
		return resultMap.get(key);
	}

	/**
	 * Uses field TAG to return result
	 */
	public Object getResult() {
		return resultMap.get(TAG);
	}

	/**
	 * Returns the error message reported by the last request
	 */
	public String status() {
		return this.statusString;
	}

	/**
	 * Runs the request, using the cache when enabled or when there is no
	 * internet connection
	 */
	public boolean execute() throws Exception {
		// The encoding is set on RestClient as a whole rather than on one request, so each run
		// resets it to this command's value before any client is built.
		RestClient.setEncodingType( this.getEncodingType() );
		if (this.cacheEnabled) {
			return executeWithCache();
		} else {

			// Disabling the cache only skips it while online; offline runs still read it.
			if (((KogiApplication) context.getApplicationContext())
					.isConnectedToInternet()) {
				return executeWithoutCache();
			} else {
				return executeWithCache();
			}
		}

	}

	/**
	 * Sets the url from the parameters and runs the request, online without the cache, and
	 * returns the parsed answer, or null when the request fails
	 */
	public JSONObject executeForResult(JSONObject params) {
		try {
			setCacheEnabled(false);
			setUrl(params);
			return execute() ? (JSONObject) getResult() : null;
		} catch (Exception e) {
			Log.w(TAG, "Request failed: " + url, e);
			return null;
		}
	}

	/**
	 * Returns the cached response when it is valid or when offline, otherwise
	 * performs the request
	 */
	private boolean executeWithCache() throws Exception {
		// Clearing first keeps results from an earlier run out of this one.
		this.resultMap.clear();

		boolean statusBoolean = false;
		CacheFileManager cm = this.cfm;

		// use the cache if it is still valid or if there is no connection
		if (cm.isCacheValid(getURL().hashCode())
				|| (!((KogiApplication) context.getApplicationContext())
						.isConnectedToInternet())) {
			String result = cm.getFromCache(getURL().hashCode());

			// A miss while offline still goes to the network and does not fail here.
			if (result != null) {

				this.resultMap.put("_response", result);
				this.resultMap.put("_save", true);
				Log.i(TAG, "Returning from Cache");
				// The cached text is wrapped in a RestClient so doParse gets the same type on both
				// paths.
				RestClient response = new RestClient(getURL(), result);
				doParse(response);
				statusBoolean = true;
			} else {
				Log.i(TAG, "Cache empty, trying with internet one more time...");
				statusBoolean = executeWithoutCache();
			}

		} else {
			Log.i(TAG, "Not Returning from Cache");
			statusBoolean = executeWithoutCache();
		}

		return statusBoolean;
	}

	private boolean executeWithoutCache() throws Exception {
		this.resultMap.clear();

		boolean status = false;

		RestClient client = new RestClient(getURL());
		// Sets the Params
		ArrayList<NameValuePair> paramsList = getParams();
		// Both lists start as empty non-null lists, so parameterMap is used only when getParams or
		// getHeaders yields null. In that case every map entry is sent as both a param and a
		// header.
		if (paramsList == null) {
			for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
				// A null value in parameterMap throws here, because getParam calls toString on it.
				NameValuePair param = getParam(entry.getKey(), entry.getValue());
				client.addParam(param.getName(), param.getValue());
			}
		} else {
			for (NameValuePair param : paramsList) {
				client.addParam(param.getName(), param.getValue());
			}
		}
		// Sets Headers
		ArrayList<NameValuePair> headerList = getHeaders();
		if (headerList == null) {
			for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
				NameValuePair header = getHeader(entry.getKey(),
						entry.getValue());
				client.addHeader(header.getName(), header.getValue());
			}
		} else {
			for (NameValuePair header : headerList) {
				client.addHeader(header.getName(), header.getValue());
			}
		}
		client.execute(getMethod());

		Log.d("Client Response:", client.getResponse());

		// This is set on every network run, even a successful one. Cache hits leave the previous
		// value in place.
		statusString = client.getErrorMessage();

		// A 301 counts as success, so its body is parsed and cached like a 200.
		if (returnStatus(client)) {

			String result = client.getResponse();
			Log.d("***RESP>", result);

			this.resultMap.put("_response", result);
			this.resultMap.put("_save", true);

			// The cache is written before doParse, so the response stays cached even if parsing
			// throws.
			if (this.autoUpdateCacheEnabled) {
				// update cache
				cfm.updateCache(getURL().hashCode(), result, client.getResponseHeaders());
			}

			doParse(client);
			status = true;

		} else {
			try {
				Log.w("***RESP ERROR>",
						"The response wasnt OK, or redirected, i got: "
								+ client.getResponseCode()
								+ ", returning false on execute Method");
				// doParse still runs on failure. Anything thrown here or by getResponseCode is
				// logged and ignored, and execute returns false.
				doParse(client);
			} catch (Exception ex) {
				Log.w("***RESP ERROR>",
						"Couldn't even show response code, maybe no internet connection/wrong server url?",
						ex);
			}
		}

		return status;

	}

	/**
	 * Checks whether the status code from the request is 200 or 301.
	 */
	protected boolean returnStatus(RestClient response) {
		return (response.getResponseCode() == HttpStatus.SC_OK || response
				.getResponseCode() == HttpStatus.SC_MOVED_PERMANENTLY);
	}

	/**
	 * This is a method to be overridden, in here you must pass the appropriate
	 * HTTP method that this ws command needs. The default is "GET".
	 */
	protected String getMethod() {
		return "GET";
	}

	/**
	 * Set the params
	 */
	protected void setParamList(ArrayList<NameValuePair> paramList) {
		this.paramList = paramList;
	}

	/**
	 * Retrieves the List of Params, in the order set
	 */
	public ArrayList<NameValuePair> getParams() {
		return this.paramList;
	}

	/**
	 * Constructs a param, basically with a string name parameter and
	 * corresponding object, here you can cast whatever you like to do
	 */
	protected NameValuePair getParam(String paramString, Object param) {
		return new BasicNameValuePair(paramString, param.toString());
	}

	/**
	 * Set the param headers
	 */
	public void setHeaders(ArrayList<NameValuePair> headers) {
		this.headers = headers;
	}

	/**
	 * Retrieves the List of Headers, in the order set
	 */
	public ArrayList<NameValuePair> getHeaders() {
		return this.headers;
	}

	/**
	 * Constructs a header, basically with a string name parameter and
	 * corresponding object, here you can cast whatever you like to do
	 */
	protected NameValuePair getHeader(String paramString, Object param) {
		return new BasicNameValuePair(paramString, param.toString());
	}

	// Getters and Setters
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

}
