/*
 * Wraps one AsyncHttpClient tied to a base URL and turns each request's outcome into delegate
 * callbacks keyed by the caller's request id. Every request method flattens a JSON object string
 * into RequestParams, joins the relative path to the base URL, and sends the request with a
 * response handler. Successes whose object holds an error_code key, and all failures, arrive in
 * the jsonError argument, while other successes arrive in jsonString. download hands back raw
 * bytes and upload also reports progress. Nothing is reported while the delegate is null.
 */
package com.calvitix.networkclient.httpclient;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDHttpClient {

	/**
	 * Each callback reads this field when it fires, so swapping the delegate mid-request sends
	 * that result to the new one.
	 */
	private GDHttpClientDelegate delegate;
	public GDHttpClientDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(GDHttpClientDelegate delegate) {
		this.delegate = delegate;
	}

	private String baseUrlString;
	private AsyncHttpClient client;

	public GDHttpClient(String baseUrlString) {
		this.baseUrlString = baseUrlString;
		// One client serves the instance, so headers added through setValueForHttpHeader apply to
		// every request sent afterwards.
		client = new AsyncHttpClient();
	}

	public void setValueForHttpHeader(String httpHeaderField, String httpHeaderValue) {
		client.addHeader(httpHeaderField, httpHeaderValue);
	}

	private String getAbsoluteUrl(String relativeUrl) {
	    // A slash is always inserted: base "api" with path "users" gives "api/users", and a base
	    // ending in "/" yields a doubled slash.
	    return baseUrlString + "/" + relativeUrl;
	}
	
	private void cancelRequest(String requestId) {
		
	}
	
	public void get(Context context, final String requestId, String urlString, String jsonParams) {
		RequestParams paramsObject = new RequestParams();
		// Each top-level key becomes one parameter. If the string is not valid JSON, the trace is
		// printed and the request still goes out with no parameters.
		if (jsonParams != null && jsonParams.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParams);
				Iterator<String> iter = jsonObject.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					try {
						Object value = jsonObject.get(key);
						paramsObject.put(key, value);
					} catch (JSONException e) {

					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		// Inside the anonymous handler, this refers to the handler, so the outer instance is
		// captured here.
		final GDHttpClient client = this;
		this.client.get(context, getAbsoluteUrl(urlString), paramsObject, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A success body that carries error_code is reported as an error, not as a result.
				if (response.has("error_code")) {
					if (client.delegate != null) {
						client.delegate.httpClientReceiveResponse(client, requestId, null, client.jsonStringFromJSONObject(response));
					}
				} else {
					if (client.delegate != null) {
						client.delegate.httpClientReceiveResponse(client, requestId, client.jsonStringFromJSONObject(response), null);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Array bodies are only logged, so the delegate never hears back for this request
				// id.
				Log.d("networkclient", "did not handle json array");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (client.delegate != null) {
					// errorResponse can be null, in which case jsonStringFromJSONObject makes
					// jsonError an empty string.
					client.delegate.httpClientReceiveResponse(client, requestId, null, client.jsonStringFromJSONObject(errorResponse));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				Log.d("networkclient", "did not handle json array");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (client.delegate != null) {
					// A failure body that isn't JSON is wrapped as an error object with code 0 and
					// the raw text as its message.
					client.delegate.httpClientReceiveResponse(client, requestId, null, client.errorString(0, responseString));
				}
			}

		});
	}
	
	public void post(Context context, final String requestId, String urlString, String jsonParams) {
		RequestParams paramsObject = new RequestParams();
		if (jsonParams != null && jsonParams.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParams);
				Iterator<String> iter = jsonObject.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					try {
						Object value = jsonObject.get(key);
						paramsObject.put(key, value);
					} catch (JSONException e) {

					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		final GDHttpClient client = this;
		// Parameters and responses are handled exactly as in get, but the request is sent as POST.
		this.client.post(context, getAbsoluteUrl(urlString), paramsObject, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response.has("error_code")) {
					if (client.delegate != null) {
						client.delegate.httpClientReceiveResponse(client, requestId, null, client.jsonStringFromJSONObject(response));
					}
				} else {
					if (client.delegate != null) {
						client.delegate.httpClientReceiveResponse(client, requestId, client.jsonStringFromJSONObject(response), null);
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Log.d("networkclient", "did not handle json array");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (client.delegate != null) {
					client.delegate.httpClientReceiveResponse(client, requestId, null, client.jsonStringFromJSONObject(errorResponse));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				Log.d("networkclient", "did not handle json array");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (client.delegate != null) {
					client.delegate.httpClientReceiveResponse(client, requestId, null, client.errorString(0, responseString));
				}
			}

		});
	}
	
	public void download(Context context, final String requestId, String urlString, String jsonParams, AbstractMap<String, File> filesDict) {
		RequestParams paramsObject = new RequestParams();
		if (jsonParams != null && jsonParams.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParams);
				Iterator<String> iter = jsonObject.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					try {
						Object value = jsonObject.get(key);
						paramsObject.put(key, value);
					} catch (JSONException e) {

					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// filesDict must be non-null. A file that cannot be opened is skipped silently here,
		// whereas upload aborts.
		Iterator<String> iter = filesDict.keySet().iterator();

		while(iter.hasNext()) {
			String key = iter.next();
			File myFile = filesDict.get(key);
			try {
				paramsObject.put(key, myFile);
			} catch (FileNotFoundException e1) {
			}
		}
		
		final GDHttpClient client = this;
		// Sent as GET even when files are attached.
		this.client.get(context, getAbsoluteUrl(urlString), paramsObject, new BinaryHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				if (client.delegate != null) {
					// The bytes go to httpClientReceiveData, never through
					// httpClientReceiveResponse.
					client.delegate.httpClientReceiveData(client, requestId, binaryData);
				}				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				if (client.delegate != null) {
					// The error object uses code 0 and the throwable's localized message.
					client.delegate.httpClientReceiveResponse(client, requestId, null, client.errorString(0, error.getLocalizedMessage()));
				}
			}
		});
	}
	
	public void upload(Context context, final String requestId, String urlString, String jsonParams, AbstractMap<String, File> filesDict) {
		RequestParams paramsObject = new RequestParams();
		if (jsonParams != null && jsonParams.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParams);
				Iterator<String> iter = jsonObject.keys();
				while(iter.hasNext()) {
					String key = iter.next();
					try {
						Object value = jsonObject.get(key);
						paramsObject.put(key, value);
					} catch (JSONException e) {

					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		Iterator<String> iter = filesDict.keySet().iterator();

		while(iter.hasNext()) {
			String key = iter.next();
			File myFile = filesDict.get(key);
			try {
				paramsObject.put(key, myFile);
			} catch (FileNotFoundException e1) {
				// The first file that cannot be opened is reported, and the method returns before
				// any request is sent. Later files are not tried.
				if (this.delegate != null) {
					this.delegate.httpClientReceiveResponse(this, requestId, null, this.errorString(0, e1.getLocalizedMessage()));
				}
				return;
			}
		}

		final GDHttpClient client = this;
		this.client.post(context, getAbsoluteUrl(urlString), paramsObject, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (client.delegate != null) {
					try {
						// The body is decoded as UTF-8 and passed as jsonString whatever its
						// content.
						client.delegate.httpClientReceiveResponse(client, requestId, new String(responseBody, "UTF-8"), null);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (client.delegate != null) {
					client.delegate.httpClientReceiveResponse(client, requestId, null, client.errorString(0, error.getLocalizedMessage()));
				}
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if (client.delegate != null) {
					// Multiplying by 1.0 forces floating division, so 512 of 2048 gives 0.25. A
					// totalSize of 0 gives infinity or NaN rather than an exception.
					client.delegate.httpClientReceiveProgress(client, requestId, (float) (bytesWritten * 1.0 / totalSize));
				}
			}
		});
		
	}
	
	private AbstractMap<String, Object> mapFromJSONObject(JSONObject jsonObject) {
		AbstractMap<String, Object> map = new HashMap<String, Object>();
		
		Iterator<String> keyIt = jsonObject.keys();
		
		while(keyIt.hasNext()) {
			String key = keyIt.next();
			try {
				map.put(key, jsonObject.get(key));
			} catch (JSONException e) {
			}
		}
		return map;
	}
	
	private String jsonStringFromJSONObject(JSONObject jsonObject) {
		// A null object becomes "", so callers never see a null or the text "null".
		return jsonObject == null ? "" : jsonObject.toString();
	}
	
	private AbstractMap<String, Object> errorMap(int code, String message) {
		AbstractMap<String, Object> map = new HashMap<String, Object>();
		map.put("error_code", new Long(code));
		map.put("message", message);
		return map;
	}
	
	/**
	 * For example, code 0 and message "timeout" give a JSON object with error_code 0 and message
	 * "timeout". Key order follows the HashMap and is not fixed.
	 */
	private String errorString(int code, String message) {
		AbstractMap<String, Object> map = new HashMap<String, Object>();
		map.put("error_code", new Long(code));
		map.put("message", message);
		
		JSONObject object = new JSONObject(map);
		return object.toString();
	}
	
	/**
	 * Every callback gets the calling client and the request id passed to the request method.
	 */
	public interface GDHttpClientDelegate {
		/**
		 * In every call made by GDHttpClient, exactly one of jsonString and jsonError is non-null.
		 */
		public void httpClientReceiveResponse(final GDHttpClient client, final String requestIdentifier, final String jsonString, final String jsonError);
		/**
		 * Fired only from upload, with the ratio of bytes written to the total size.
		 */
		public void httpClientReceiveProgress(final GDHttpClient client, final String requestIdentifier, final float completionRatio);
		/**
		 * Fired only from download on success.
		 */
		public void httpClientReceiveData(final GDHttpClient client, final String requestIdentifier, final byte[] rawData);
	}
}
