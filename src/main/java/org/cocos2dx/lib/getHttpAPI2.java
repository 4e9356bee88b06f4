/*
 * Fetches the device version list in the background and reports the outcome through
 * Cocos2dxActivity.goAhead. It is set to 1 once versionNumber1 holds the first entry's Version,
 * and to 2 if the request fails or the reply cannot be parsed.
 */
package org.cocos2dx.lib;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

class getHttpAPI2 extends AsyncTask<String, Void, String> 
{
	private Exception exception;

    @Override
    protected String doInBackground(String... params) 
    {
		String lResult = null;
		try
		{
		    HttpClient Client = new DefaultHttpClient();
		    String URL = "http://settings.cardgame.example/v0.1/versions/devicesVersion";
	        HttpGet httpget = new HttpGet(URL);
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String response = Client.execute(httpget, responseHandler);
			lResult=response;
			
			
		}
		catch(Exception pException)
		{
			lResult = null;
			// Set here on the background thread, because a null result makes onPostExecute do
			// nothing.
			Cocos2dxActivity.goAhead=2;
			exception = pException;		
		}
		return lResult;
    }
    	
    @Override
    protected void onPostExecute(final String feed) 
    {
    	if(feed != null)
    	{
			try
			{
				// The XML is converted to JSON and read as ArrayOfDevicesContract/DevicesContract.
				// Only index 0 is used, so a Version of "1.5" there sets versionNumber1 to 1.5.
				JSONObject jsonObj = XML.toJSONObject(feed);
				JSONObject jsonObj2=jsonObj.getJSONObject("ArrayOfDevicesContract");
				JSONArray jsonObj3=jsonObj2.getJSONArray("DevicesContract");
				String ver=jsonObj3.getJSONObject(0).getString("Version");
				// A version that is not numeric fails the check like a malformed document.
				Cocos2dxActivity.versionNumber1=Double.parseDouble(ver);
				Cocos2dxActivity.goAhead = 1;
			}
			catch (JSONException | NumberFormatException e) 
			{
	    		Cocos2dxActivity.goAhead = 2;
				e.printStackTrace();
			}
    	}    	    	
    }
}
