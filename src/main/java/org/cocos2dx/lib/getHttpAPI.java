/*
 * Fetches ad settings in the background and stores them in static fields of Cocos2dxActivity once
 * the request returns. The XML reply is converted to JSON. The Priority list under
 * MobileAds/Android fills the three ad priorities and selects adFalconPriority, and RefreshTime
 * sets refTime. Malformed JSON or numbers reset every field to fixed defaults.
 */
package org.cocos2dx.lib;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

class getHttpAPI extends AsyncTask<String, Void, String> 
{
	private Exception exception;

    @Override
    protected String doInBackground(String... params) 
    {
		String lResult = null;
		try
		{
		    HttpClient Client = new DefaultHttpClient();
		    String URL = "http://settings.cardgame.example/v0.1/settings/mobileAds/?Platform=android";
	        HttpGet httpget = new HttpGet(URL);
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
			lResult = Client.execute(httpget, responseHandler);
			
			
		}
		catch(Exception pException)
		{
			lResult = null;
			// A failed request returns null, so onPostExecute leaves every field unchanged.
			exception = pException;		
		}
		return lResult;
    }
    	
    @Override
    protected void onPostExecute(final String feed) 
    {
    	try 
    	{
            if(feed != null)
            {
    	    	JSONObject jsonObj = XML.toJSONObject(feed);
    	    	// The list arrives as one bracketed, comma-separated string; the brackets are
    	    	// stripped and the ends trimmed, so "[3,1,2]" becomes the parts 3, 1 and 2.
    	    	String priorityText=(jsonObj.getJSONObject("MobileAds")).getJSONObject("Android").getJSONObject("Priority").getString("int").replace("[" , "").replace("]", "").trim();
    	    	String[] priorities = priorityText.split(",");
    	    	
    	    	// Each slot is parsed on its own: a missing or non-numeric entry sets only that
    	    	// slot to -1, so "[3,1]" leaves thirdAdPriority at -1.
    	    	try
    	    	{
    	    		Cocos2dxActivity.firstAdPriority = Integer.parseInt(priorities[0]);
    	    	}
    	    	catch(Exception exp){
    	    		Cocos2dxActivity.firstAdPriority =-1;
    	    	}
    	    	try
    	    	{
    	    		Cocos2dxActivity.secondAdPriority = Integer.parseInt(priorities[1]);
    	    	}

    	    	catch(Exception exp){
    	    		Cocos2dxActivity.secondAdPriority =-1;
    	    	}

    	    	try
    	    	{
    	    		Cocos2dxActivity.thirdAdPriority = Integer.parseInt(priorities[2]);
    	    	}

    	    	catch(Exception exp){
    	    		Cocos2dxActivity.thirdAdPriority =-1;
    	    	}
    	    	
    	    		        	    	    	
    	    	// This parse is not guarded: a non-numeric first value gives the defaults below.
    	    	if(Integer.parseInt(priorities[0]) == 2)
    	    	{
    	    		 // With a first value of 3, as in "[3,1,2]", adFalconPriority becomes 1; a
    	    		 // first value of 2 gives 3, and any other number gives 2.
    	    		 Cocos2dxActivity.adFalconPriority  = 3;
    	    	}else if(Integer.parseInt(priorities[0]) == 3)
    	    	{
    	    		Cocos2dxActivity.adFalconPriority = 1;
    	    	}else
    	    	{
    	    		Cocos2dxActivity.adFalconPriority = 2;
    	    	}
    	    	
        		Cocos2dxActivity.refTime=Integer.parseInt(((jsonObj.getJSONObject("MobileAds").getJSONObject("Android")).getString("RefreshTime")));
      		}
		}catch (JSONException | NumberFormatException e)
		{
            // Also reached when RefreshTime is not numeric, so values already assigned above are
            // overwritten with these defaults.
            Cocos2dxActivity.adFalconPriority = 1;
	    	Cocos2dxActivity.firstAdPriority = 3;
        	Cocos2dxActivity.secondAdPriority = 2;
    	    Cocos2dxActivity.thirdAdPriority = 1;
        	Cocos2dxActivity.refTime=45;
			e.printStackTrace();
		}
    }
}
