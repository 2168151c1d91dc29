/*
 * Covers two HTTP uses. connect and disconnect keep one HttpURLConnection in m_connection, while
 * sendData posts a gzip-compressed string through a new Apache client on each call. Both report
 * RES_OK or RES_FAIL and log failures instead of throwing.
 */
package com.demo.android.Advantel.Core;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Network {
	public static final int RES_OK = 0;
    public static final int RES_FAIL = 1;
    private HttpURLConnection m_connection;
    
	public int connect(String url) {
		try {
			URL fileurl = new URL(url);
			// openConnection only builds the connection object and sends nothing, so RES_OK means
			// that the URL was well formed.
			m_connection = (HttpURLConnection) fileurl.openConnection();
			return RES_OK;
		} catch (Exception e) {
			Log.d("[Advantel]", "Couldn't connect to " + url + ". "
					+ e.toString());
		}
		return RES_FAIL;
	}

	public void disconnect() {
		try {
			// If connect never succeeded, the field is null and the resulting exception is
			// swallowed here.
			m_connection.disconnect();
		} catch (Exception e) {
		}
	}

    public int sendData (String data, String url) {
    	int ret = RES_FAIL;
    	 DefaultHttpClient  httpclient = new DefaultHttpClient();
		 HttpContext localContext = new BasicHttpContext();
		 HttpResponse response = null;
		 try {
			 // Prepare a request object
			HttpPost httppost = new HttpPost(url); 
			httppost.setHeader("Content-Type","application/gzip");
        	//prepare data
			ByteArrayEntity entitydata;
			try {
				// getBytes uses the platform default charset. If compression fails, the entity is
				// null and the POST is still executed.
				entitydata = new ByteArrayEntity(Utils.gzip(data.getBytes()));
			} catch (Exception ex) {
				entitydata = null;
				Log.e ("[Advantel]", "sendData Error: "+ ex);
			}		
			httppost.setEntity(entitydata);
        	//send and read response
			response = httpclient.execute(httppost, localContext);
			Log.d("[Advantel]", "Sent data - HTTP response code:" + response.getStatusLine().getStatusCode());
			// Only status 200 counts as success; any other 2xx code returns RES_FAIL.
			if (response.getStatusLine().getStatusCode() == 200 ) ret = RES_OK;
		 } catch (Exception ex) {
			 Log.e ("[Advantel]", "Error sending data : " + ex.toString());
		 }
    	return ret;
    }
}
