package at.pervasive.rallyeweiz.networking;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Static class with helper methods to perform HTTP requests
 */
@SuppressLint("SimpleDateFormat")
public final class HttpComms {
	/**
	 * Object to hold the response from the server
	 */
	public static final class ServerResponse {
		// server response data
		public String data;
		// HTTP status code
		public int status;
		// 'Last-Modified' sent back by the server
		public long last_modified;
		// 'ETag' sent back by the server
		public String etag;
	
		public ServerResponse(String d, int st, long lm, String tag) {
			// A null body becomes "", so callers never get null data.
			if(d == null)
				data = new String("");
			else
				data = d;
			status = st;
			last_modified = lm;
			etag = tag;
		}
	}

	/**
	 * Locale.US keeps English day and month names, so server dates such as "Tue, 15 Nov 1994
	 * 08:12:31 GMT" parse whatever the device locale is.
	 */
	public final static SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	
	/**
	 * Perform an HTTP GET or POST request (if additional params specified).
	 * The URL is taken from the Uri.
	 * Return an empty response if an error occured.
	 * @param uri_string - URL string
	 * @param params - parameter to send using POST request, empty string for GET
	 * @param add_headers - additional request headers to send (like 'If-None-Match')
	 * @return ServerResponse object or an empty response if error occurs
	 */
	public static ServerResponse doHttpQuery(String uri_string, String params,
			Header[] add_headers) {
		Uri uri = Uri.parse(uri_string);
		
		try {
			HttpUriRequest request;
			// params must not be null, because a NullPointerException here is not caught. An empty
			// string selects GET, and any other value is sent as the POST body.
			if(params.equals("")) {
				// Using GET - send no parameters
				request = new HttpGet();
			} else {
				HttpPost postreq = new HttpPost();
				StringEntity se = new StringEntity(params);
				// Creating HTTP entity with parameters to be sent
				postreq.setEntity(se);
				request = postreq;
			}
			((HttpRequestBase) request).setURI(new URI(uri.toString()));
			if(add_headers!= null) {
				for(Header h:add_headers) {
					request.addHeader(h);
				}
			}
			
			// Setting timeouts
			HttpParams httpParameters = new BasicHttpParams();
			// Both timeouts are in milliseconds: 10 s to connect and 15 s of silence while
			// reading.
			final int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			final int timeoutSocket = 15000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse resp = httpclient.execute(request);

			HttpEntity entity = resp.getEntity();
			StatusLine statusl = resp.getStatusLine();
			
			String data = entity != null? EntityUtils.toString(entity, "UTF-8") : ""; 
			// 0 means no status line was received, the same value as the error response below.
			int status = (statusl != null)? statusl.getStatusCode() : 0; 
			
			Header[] all_headers = resp.getAllHeaders();
			// -1 marks a missing or unparseable Last-Modified header, and a null etag marks a
			// missing ETag. If a header repeats, the last one wins.
			long last_modified = -1;
			String etag = null;
			for(Header h:all_headers) {
				if(h.getName().equalsIgnoreCase("Last-Modified")) {
					try {
						Date main_lm_date = HTTP_DATE_FORMAT.parse(h.getValue());
						
						// Last modified timestamp from server
						last_modified = main_lm_date.getTime();
						
					} catch (ParseException e) {
						// keep -1 if the date can't be parsed
					}
				} else if(h.getName().equalsIgnoreCase("ETag")) {
					etag = h.getValue();
				}
			}
			return new ServerResponse(data, status, last_modified, etag);
		} catch (URISyntaxException e) {
			// fall through to the empty response
		} catch (IOException e) {
			// fall through to the empty response
		}
		// Reached only on a bad URI or an I/O failure. Status 0 tells this apart from any real
		// HTTP status.
		return new ServerResponse("", 0, -1, null);
	}
}
