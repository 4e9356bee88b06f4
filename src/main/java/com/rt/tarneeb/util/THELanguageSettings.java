/*
 * Switches the app's locale and checks the system's locales for Arabic; the constructor stores the
 * Context in a static field that setLanguage uses, so an instance must be created first.
 */
package com.rt.tarneeb.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class THELanguageSettings 
{
	
	private static Context mContext;
	public THELanguageSettings(Context context)
	{
		mContext = context;
	}
	public static void setLanguage(String languageToLoad)
	{
		Locale locale = new Locale(languageToLoad); 
		Locale currentLocale = Locale.getDefault();
	    // Skips the resource update when the requested language already equals the default locale.
	    if (currentLocale == null || !currentLocale.equals(locale))
	    {
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        mContext.getResources().updateConfiguration(config, mContext.getResources().getDisplayMetrics());
	    }
	}
	public static int isArabicSupported()
	{
	    Log.d("ARABIC", "Arabic Language check");
		String[] langs;
		int isSupported= 0;
		 // Any locale string containing "ar" counts; the scan returns 1 at the first match and 0
		 // if none is found.
		 langs = Resources.getSystem().getAssets().getLocales();
		 for(int i=0;i<langs.length;i++)
		 {
		        Log.d("Languages2", langs[i].toString().split("_")[0]);	 
			if(langs[i].toString().contains("ar"))
			{
				Log.d("ARABIC", "Language is supported");
				isSupported = 1;
				return isSupported;
			}
		 }
		
		Log.d("ARABIC", "Language is not supported");
		return isSupported;
	}
}
