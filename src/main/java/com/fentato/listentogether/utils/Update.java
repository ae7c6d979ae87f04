/*
 * Checks in the background whether a newer build of the app is published. A new thread GETs a JSON
 * document, reads its integer version_code and compares it with the installed version code from
 * SystemFacade. Results reach OnUpdateNotify on that worker thread, not the UI thread, so a
 * listener that touches views must post back itself. checkUpdate returns at once.
 */
package com.fentato.listentogether.utils;

import android.content.Context;

import com.utils.SystemFacade;
import com.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Update {
	private static final String TAG = "Update";
	private static final String UPDATE_URL = "http://update-server.example/app/appupdate.php";
	private static final String VERSION_CODE = "version_code"; 
	
	/**
	 * Receives true when a newer version exists, and false when the reply could not be read as
	 * JSON with an integer version_code.
	 */
	public interface OnUpdateNotify{
		void updateNotify(boolean sucess);
	}
	
	public final static int PRODUCT_ID = 1;
	
	public static void checkUpdate(final Context context, final OnUpdateNotify listener){
		Thread thread = new Thread()
		{
			@Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                StringBuilder builder = new StringBuilder();
                // The system property listentogether.update_url points the check at another server.
                HttpGet get = new HttpGet(System.getProperty("listentogether.update_url", UPDATE_URL));
                HttpResponse response;
                try {
					response = client.execute(get);
					
					// Reads with the platform default charset; readLine strips line breaks, which
					// the JSON parser does not need.
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	                String s = reader.readLine();
	                while (s != null) {
	                    builder.append(s);
	                    s = reader.readLine();
	                }
	                
	                JSONObject res;
					res = new JSONObject(builder.toString());
					
					// getInt throws JSONException when the key is missing or not numeric, which
					// leads to the false callback below.
					int version = res.getInt(VERSION_CODE);
					// An equal or older remote version gives no callback at all.
					if(version>SystemFacade.getVerCode(context) && listener!=null)
						listener.updateNotify(true);
				} catch (JSONException e) {
					if(listener!=null)
						listener.updateNotify(false);
				} catch (ClientProtocolException e) {
					// Protocol and I/O failures are only logged; the listener is not called in
					// that case.
					Utils.loge(TAG, e.getMessage());
				} catch (IOException e) {
					Utils.loge(TAG, e.getMessage());
				} finally {
					// Closes the connection and the response stream with it.
					client.getConnectionManager().shutdown();
				}
                
            }
		};
		thread.start();
	}
}
