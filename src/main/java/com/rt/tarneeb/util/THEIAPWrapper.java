/*
 * Bridges the game's native code to in-app billing, using either a Google Play helper or Samsung
 * billing components as chosen by miIapType. Static request methods post message codes to a
 * Handler built in the constructor, and handleMessage starts the matching purchase, inventory,
 * install or remove-ads flow, so the constructor must run before any request. Store results come
 * back through the listener fields or the Samsung callback methods, which forward them to the
 * native methods on the GL thread via runOnGLThread. Static state (currentIndex, fromGame and the
 * prices c1 to c5) and the miReqType field carry context from a request to its asynchronous
 * result.
 */
package com.rt.tarneeb.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.rt.tarneeb.R;
import com.rt.tarneeb.THETarneeb;
import com.rt.tarneeb.iap.helper.SamsungIapHelper;
import com.rt.tarneeb.iap.helper.SamsungIapInbox;
import com.rt.tarneeb.iap.helper.SamsungIapList;
import com.rt.tarneeb.iap.helper.SamsungIapPurchase;
import com.rt.tarneeb.iapgoogleplay.util.IabHelper;
import com.rt.tarneeb.iapgoogleplay.util.IabResult;
import com.rt.tarneeb.iapgoogleplay.util.Inventory;
import com.rt.tarneeb.iapgoogleplay.util.Purchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

public class THEIAPWrapper implements SamsungIapPurchase.SamsungIapPurchaseListener, SamsungIapList.SamsungListListener, SamsungIapInbox.SamsungIapInboxListener
{
	
	//Handler
	static Handler mHandler;
	
	/**
	 * Holds the last request code handled; the purchase listener and onSamsungHandleActResult read
	 * it to tell a remove-ads purchase, list or inbox result from an item purchase.
	 */
	int miReqType;
	/**
	 * Set to 2, so the Google Play branch is the one taken wherever miIapType is tested.
	 */
	int miIapType = 2;
	/**
	 * 1 selects M_REAL: real catalog IDs are bought and crystal prices are loaded at setup; M_TEST
	 * buys TEST_ID instead and loads no prices.
	 */
	int mTestORReal = 1;
	private static final int M_TEST = 0 , M_REAL = 1;
	
	//Item IDS
	public static final String ITEM_ID[] = {
		"genius_1",
		"genius_2",
		"genius_3",
		"genius_4",
		"remove_ads",
		"crystals_1",
		"crystals_2",
		"crystals_3",
		"crystals_4",
		"crystals_5"
	};
	
	//Item Prices
	
	public static String c1="",c2="",c3="",c4="",c5="";
	
	/**
	 * Bought in place of the real product ID when mTestORReal is M_TEST.
	 */
	public static final String TEST_ID = "android.test.purchased";
	
	//iapTypes
	private static final int ksmiIAP_SAMSUNG = 1;
	private static final int ksmiIAP_GOOGLEPLAY = 2;
	
	//Request Types
	private static final int HANDLER_PURCHASE = 3;
	private static final int HANDLER_LIST = 4;
	private static final int HANDLER_INBOX = 5;
	private static final int HANDLER_INSTALL = 6;
	private static final int HANDLER_ADS = 7;
	
	SamsungIapPurchase mSamsungIapPur;
	SamsungIapList mSamsungIapList;
	SamsungIapInbox mSamsungIapInbox;
	public boolean listOrInbox = false;
	
	static IabHelper mHelper;
	private ProgressDialog mProgressDialog = null; 
	Activity mContext;
	
	//GooglePlay Consts
	public static final String BASE_64_KEY = "YOUR_BASE64_LICENSE_KEY";
	public static final int RC_REQUEST = 10001;
	/**
	 * Index into ITEM_ID of the product being bought, shared with the purchase and consume
	 * listeners; values 5 and above are the crystal packs, which get consumed.
	 */
	public static int currentIndex = 0;
	
	/**
	 * 1 only when the restore button started the list query, which makes mGotInventoryListener
	 * report its outcome to native code; 0 keeps that query silent.
	 */
	static int fromGame = 0;
	
	public THEIAPWrapper(Activity cstx)
	{
		mContext = cstx;
		fromGame = 0;
		if(miIapType == ksmiIAP_GOOGLEPLAY)
		{
			mHelper = new IabHelper(mContext, BASE_64_KEY);
			
			if(mTestORReal == M_TEST)
				mHelper.enableDebugLogging(true);
			else
				mHelper.enableDebugLogging(true);
			
			
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
			    public void onIabSetupFinished(IabResult result)
			    {
			        // Once billing is ready, load localized crystal prices
			        if(result.isSuccess() && mTestORReal == M_REAL)
			        {
			        	// The list holds ITEM_ID[5] to ITEM_ID[9], the five crystal SKUs whose
			        	// prices fill c1 to c5 in that order.
			        	ArrayList<String> lst = new ArrayList<String>();
						lst.add(ITEM_ID[5]);
						lst.add(ITEM_ID[6]);
						lst.add(ITEM_ID[7]);
						lst.add(ITEM_ID[8]);
						lst.add(ITEM_ID[9]);
						try 
						{
							mHelper.queryInventoryAsync(true,lst,null, mGotInventoryListener1);
						} 
						catch (IabHelper.IabAsyncInProgressException e)
						{
						}
			        }
			    }
			});
		}
		else
		{
			mSamsungIapPur = new SamsungIapPurchase();
			mSamsungIapList = new SamsungIapList();
			mSamsungIapInbox = new SamsungIapInbox();
		}
		
		// A Handler built with no Looper binds to the thread running the constructor, so every
		// request below runs on that thread whichever thread called the static request method.
		mHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);
				
				// Requests that arrive after the activity has started finishing are dropped
				// instead of starting a store flow on a closing activity.
				if(mContext.isFinishing())
					return;
				
				switch(msg.what)
				{
					case HANDLER_PURCHASE:
						if(miIapType == ksmiIAP_SAMSUNG)
							mSamsungIapPur.initialiseIAP(mContext, msg.arg1, THEIAPWrapper.this);
						else
						{
							// Clears the helper's async-in-progress flag so launchPurchaseFlow is
							// not rejected because an earlier inventory query is still marked as
							// running.
							if(null != mHelper)
								mHelper.flagEndAsync();
							if(mTestORReal == M_TEST)
							{
								currentIndex = msg.arg1-2;
								try 
								{
									mHelper.launchPurchaseFlow(mContext, TEST_ID, RC_REQUEST, mPurchaseFinishedListener);
								} 
								catch (IabHelper.IabAsyncInProgressException e)
								{
								}
							}
							else
							{
								// The native index is offset by 2: a request of 7 buys ITEM_ID[5]
								// and sets currentIndex to 5, so the result is consumed; a request
								// of 2 buys ITEM_ID[0] and ends in onPurchaseSuccess.
								currentIndex = msg.arg1-2;
								try 
								{
				        			mHelper.launchPurchaseFlow(mContext, ITEM_ID[msg.arg1-2], RC_REQUEST, mPurchaseFinishedListener);
								}
								catch (IabHelper.IabAsyncInProgressException e)
								{
								}
							}
							
						}
						// Set after the flow is launched; the purchase result listener reads it to
						// pick the remove-ads branch.
						miReqType = HANDLER_PURCHASE;
						break;
					case HANDLER_LIST:
						if(miIapType == ksmiIAP_SAMSUNG)
							mSamsungIapList.initIapList(mContext, THEIAPWrapper.this);
						else
						{
							listOrInbox = true;
							try 
							{
								// The result goes to mGotInventoryListener, which looks for an
								// owned remove_ads purchase.
								mHelper.queryInventoryAsync(mGotInventoryListener);
							} 
							catch (IabHelper.IabAsyncInProgressException e)
							{
							}
						}
						miReqType = HANDLER_LIST;
						break;
					case HANDLER_INBOX:
						if(miIapType == ksmiIAP_SAMSUNG)
							mSamsungIapInbox.initIapInbox(mContext, THEIAPWrapper.this);
						else
						{
							listOrInbox = false;
							try 
							{
								// On Google Play an inbox request re-runs the price listener,
								// refreshing c1 to c5, and returns no inbox list to native code.
								mHelper.queryInventoryAsync(mGotInventoryListener1);
							} 
							catch (IabHelper.IabAsyncInProgressException e)
							{
							}
						}
						miReqType = HANDLER_INBOX;
						break;
					case HANDLER_INSTALL:
						// Only the Samsung path installs a package; under Google Play this message
						// does nothing.
						if(miIapType == ksmiIAP_SAMSUNG)
							installPackage();
						break;
					case HANDLER_ADS:
						// Under Samsung nothing is launched here, but miReqType is still set
						// below.
						if(miIapType != ksmiIAP_SAMSUNG)
						{
							if(mTestORReal == M_TEST)
							{
								try 
								{
									mHelper.launchPurchaseFlow(mContext, TEST_ID, RC_REQUEST, mPurchaseFinishedListener);
								} 
								catch (IabHelper.IabAsyncInProgressException e)
								{
								}
							}
							else
							{
								try 
								{
				        			mHelper.launchPurchaseFlow(mContext, ITEM_ID[4], RC_REQUEST, mPurchaseFinishedListener);
								} 
								catch (IabHelper.IabAsyncInProgressException e) 
								{
								}
							}
						}
						miReqType = HANDLER_ADS;
						break;
				}
			}
		};
	}
	
	/**
	 * Installs the Samsung billing package; if no activity can handle the install, onInstallError
	 * is raised on the GL thread instead.
	 */
	public void installPackage() 
	{
		try 
		{
			SamsungIapHelper helper = new SamsungIapHelper(mContext);
			helper.installIapPackage(mContext);

        } 
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
			THETarneeb actv = (THETarneeb)mContext;
			actv.runOnGLThread(
        	        new Runnable()
        	        {
        	            public void run()
        	            {
        	            	onInstallError();
        	            }
        	        }
        	    );
        }
		
    }
	
	// INCOMMING REQUEST
	public static void requestPurchase(int purchaseIndex)
	{
		//Index of SKU
		mHandler.sendMessage(mHandler.obtainMessage(HANDLER_PURCHASE, purchaseIndex, 0));
	}
	
	public static void requestItemList()
	{
		// Each request method only posts a message to the static mHandler, which is null until a
		// THEIAPWrapper has been constructed.
		mHandler.sendEmptyMessage(HANDLER_LIST);
	}
	
	public static void requestItemInbox()
	{
		mHandler.sendEmptyMessage(HANDLER_INBOX);
	}
	
	public static void requestAppInstall()
	{
		mHandler.sendEmptyMessage(HANDLER_INSTALL);
	}
	
	public static void requestRemoveAds()
	{
		mHandler.sendEmptyMessage(HANDLER_ADS);
	}
	
	//NATIVE METHODS
	
	public static native void onPurchaseSuccess();
	/**
	 * Called after a consume with the ITEM_ID index, a seconds-since-epoch string and the store
	 * order ID, in that order.
	 */
	public static native void onPurchaseSuccessCrystal(int Index,String orderID,String OrderDate);
	/**
	 * dismiss is true for the restore-button messages from mGotInventoryListener and false for
	 * purchase failures; the restore path also sends success text such as "Ads removed
	 * Successfully" through this method.
	 */
	public static native void onPurchaseFailed(String code , String message, boolean isInteractive,boolean dismiss);
	public static native void onListRecieved(String powerList);
	public static native void onInboxRecieved(String inboxList);
	public static native void onIapError(String code,String message , boolean isInteractive);
	public static native void onInstallError();
	public static native void onLocalizedCrystalPrice(String price);
	
	public void disposeIabHelper()
	{
		// Only the Google path owns a helper; the static reference is set to null after dispose,
		// even if dispose threw.
		if(miIapType!=ksmiIAP_SAMSUNG)
		{
			System.out.println("helper dispose");
			if (mHelper != null)
			{
				try
				{
					mHelper.dispose();
				}
				catch (IabHelper.IabAsyncInProgressException e)
				{
				}
			}
			mHelper = null;
	
		}
	}
	
	public static void getPurchaseList()
	{
		// Both list methods post the same request and differ only in fromGame, which decides
		// whether the result reaches native code.
		fromGame = 0;
		mHandler.sendEmptyMessage(HANDLER_LIST);
	}
	public static void getPurchaseListRestoreButton()
	{
		fromGame = 1;
		mHandler.sendEmptyMessage(HANDLER_LIST);
	}
	
	//SAMSUNG Purchase Interfaces
	public boolean onSamsungHandleActResult(int _requestCode, int _resultCode, Intent _intent) 
	{
		// Samsung results go to the component of the last request type, returning false when none
		// matches or it is null; every Google result goes to mHelper, which decides whether the
		// request code is its own.
		if(miIapType == ksmiIAP_SAMSUNG)
		{
			if(miReqType == HANDLER_PURCHASE && mSamsungIapPur!=null)
				return mSamsungIapPur.handleActivityResultPurchase(_requestCode,_resultCode,_intent);
			else if(miReqType == HANDLER_LIST && mSamsungIapList!=null)
				return mSamsungIapList.handleActivityResultList(_requestCode, _resultCode, _intent);
			else if(miReqType == HANDLER_INBOX && mSamsungIapInbox!=null)
				return mSamsungIapInbox.handleActivityResultInbox(_requestCode, _resultCode, _intent);
				
		}
		else
		{
			return mHelper.handleActivityResult(_requestCode,_resultCode,_intent);
		}
		return false;
	}
	//Samsung PurHelper Callbacks
	public void onSamIAPPurSuccess() 
	{
		// The native call is posted to the GL thread, then the purchase service is unbound; the
		// failure callback below does the same.
		THETarneeb actv = (THETarneeb)mContext;
		actv.runOnGLThread(
    	        new Runnable()
    	        {
    	            public void run()
    	            {
    	            	onPurchaseSuccess();
    	            }
    	        }
    	    );
		mSamsungIapPur.unbindIAPPurchase();
	}

	public void onSamIAPPurFail(final String strErrCd,final String strErrMsg, final boolean isPubShow) 
	{
		THETarneeb actv = (THETarneeb)mContext;
		actv.runOnGLThread(
    	        new Runnable()
    	        {
    	            public void run()
    	            {
    	            	onPurchaseFailed(strErrCd , strErrMsg , isPubShow , false);
    	            }
    	        }
    	    );
		mSamsungIapPur.unbindIAPPurchase();
	}

	//List Inbox Callbacks
	public void onSamsungListRecieved(final String iapList) 
	{
		THETarneeb actv = (THETarneeb)mContext;
		actv.runOnGLThread(
    	        new Runnable()
    	        {
    	            public void run()
    	            {
    	            	onListRecieved(iapList);
    	            }
    	        }
    	    );
		mSamsungIapList.unbindIAPList();
	}

	public void onSamsungInboxRecieved(final String iapInbox) 
	{
		THETarneeb actv = (THETarneeb)mContext;
		actv.runOnGLThread(
    	        new Runnable()
    	        {
    	            public void run()
    	            {
    	            	onInboxRecieved(iapInbox);
    	            }
    	        }
    	    );
		mSamsungIapInbox.unbindIAPInbox();
	}

	public void onSamsungInboxError(final String strErrCd,final String strErrMsg, final boolean isPubShow)
	{
		// Inbox and list errors both map to onIapError with the same three arguments.
		THETarneeb actv = (THETarneeb)mContext;
		actv.runOnGLThread(
    	        new Runnable()
    	        {
    	            public void run()
    	            {
    	            	onIapError(strErrCd,strErrMsg,isPubShow);
    	            }
    	        }
    	    );
	}

	public void onSamsungListError(final String strErrCd,final String strErrMsg, final boolean isPubShow)
	{
		THETarneeb actv = (THETarneeb)mContext;
		actv.runOnGLThread(
    	        new Runnable()
    	        {
    	            public void run()
    	            {
    	            	onIapError(strErrCd,strErrMsg,isPubShow);
    	            }
    	        }
    	    );
	}
	
	//GOOGLE Purchase Interfaces
	/** Stores the localized crystal prices from the queried inventory. */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener1 = new IabHelper.QueryInventoryFinishedListener()
	{
	    public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
	    {
	    	// A failed query, or an exception while reading details, resets all five prices to "",
	    	// so a failed read never leaves prices from a partial pass.
	    	if (result.isFailure())
	    	{
	    		c1="";c2="";c3="";c4="";c5="";
	    	}
	    	else
	    	{
	    			try {
	    				// Each crystal SKU is read on its own; one with no details keeps its
	    				// previous value.
	    				if (inventory.hasDetails(ITEM_ID[5])) 
	    			{
	    				c1 = inventory.getSkuDetails(ITEM_ID[5]).getPrice();
	    			}
	    			if (inventory.hasDetails(ITEM_ID[6])) 
					{
						c2 = inventory.getSkuDetails(ITEM_ID[6]).getPrice();
					}
	    			if (inventory.hasDetails(ITEM_ID[7])) 
					{
						c3 = inventory.getSkuDetails(ITEM_ID[7]).getPrice();
					}
	    			if (inventory.hasDetails(ITEM_ID[8])) 
					{
						c4 = inventory.getSkuDetails(ITEM_ID[8]).getPrice();
					}
	    			if (inventory.hasDetails(ITEM_ID[9])) 
					{
						c5 = inventory.getSkuDetails(ITEM_ID[9]).getPrice();
					}
				}
				catch(Exception e)
				{
					c1="";c2="";c3="";c4="";c5="";
				}
	    	}
	    }
	};
	
	/** Restores the remove-ads purchase if the inventory contains it. */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
	    public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
	    {
	    	if (result.isFailure())
	    	{
	    		System.out.println("Error in inventory");
	    		// Failures are reported only for a restore-button query; the automatic query just
	    		// logs.
	    		if(fromGame == 1)
	    		{
	    			((THETarneeb)mContext).runOnGLThread(
	    	        	        new Runnable()
	    	        	        {
	    	        	            public void run()
	    	        	            {
	    	        	            	onPurchaseFailed("Error loading purchases, please try again later","",false,true);
	    	        	            }
	    	        	        }
	    	        	    );
	    		}
	    	}
	    	else
	    	{
       	        Purchase gaurPurchase = inventory.getPurchase(ITEM_ID[4]);
       	        if (gaurPurchase != null) 
       	        {
       	        	// An owned remove_ads purchase restores ad removal only for a restore-button
       	        	// query; with fromGame 0 a found purchase is ignored.
       	        	if(fromGame == 1)
       	        	{
       	        		THEConstants.setAdsRemoved(mContext,true);
       	        		Cocos2dxActivity.hideAds();
       	        		((THETarneeb)mContext).runOnGLThread(
    	        	        new Runnable()
    	        	        {
    	        	            public void run()
    	        	            {
    	        	            	onPurchaseFailed("Ads removed Successfully","",false,true);
    	        	            }
    	        	        }
    	        	    );
       	        	}
       	        }
       	        else
       	        {
       	        	if(fromGame == 1)
       	        	{
       	        		((THETarneeb)mContext).runOnGLThread(
	    	        	        new Runnable()
	    	        	        {
	    	        	            public void run()
	    	        	            {
	    	        	            	onPurchaseFailed("No purchase for remove Ads found.","",false,true);
	    	        	            }
	    	        	        }
	    	        	    );
       	        	}
       	        }
	    	}
	    }
	};
	
	//OnConsumeFinishedListener
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			if (result.isSuccess())
			{
				// Current time in whole seconds, e.g. 1700000000123 ms gives "1700000000".
				final String orderID = Long.toString(System.currentTimeMillis()/1000L);
				final String purchaseOrderID = purchase.getOrderId();
				((THETarneeb)mContext).runOnGLThread(
	    	        new Runnable()
	    	        {
	    	            public void run()
	    	            {
	    	            	// Only crystal indexes (5 and up) reach onPurchaseSuccessCrystal; a
	    	            	// failed consume sends nothing to native code.
	    	            	if(currentIndex >=5)
	    	            		onPurchaseSuccessCrystal(currentIndex,orderID,purchaseOrderID);
	    	            }
	    	        }
	    	    );
			}
		}
		
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
			{
				
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					if (result.isFailure())
					{
						((THETarneeb)mContext).runOnGLThread(
		    	        	        new Runnable()
		    	        	        {
		    	        	            public void run()
		    	        	            {
		    	        	            	// Any failure, including a user cancel, sends the
		    	        	            	// localized cancelled title with dismiss false.
		    	        	            	onPurchaseFailed(mContext.getString(R.string.dlg_title_payment_cancelled),"",false,false);
		    	        	            }
		    	        	        }
		    	        	    );
					}
					else
					{
						long time = System.currentTimeMillis();
						java.lang.Long.toString(time);
						
						// Remove-ads is saved as a flag and ads are hidden at once, with no native
						// callback; crystals (currentIndex 5 and up) are consumed so they can be
						// bought again and are reported from mConsumeFinishedListener; other items
						// report onPurchaseSuccess.
						if(miReqType == HANDLER_ADS)
						{
							THEConstants.setAdsRemoved(mContext,true);
							Cocos2dxActivity.hideAds();
            	        }
						else if(currentIndex >= 5)
						{
							try
							{
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}
							catch (IabHelper.IabAsyncInProgressException e) 
							{
								
							}
								
						}
						else
						{
							((THETarneeb)mContext).runOnGLThread(
		    	        	        new Runnable()
		    	        	        {
		    	        	            public void run()
		    	        	            {
		    	        	            	onPurchaseSuccess();
		    	        	            }
		    	        	        }
		    	        	    );
						}
						
						
					}
				}
			};
			
			/**
			 * Negative indexes select prices: -1 gives c1 (ITEM_ID[5]) through -5 giving c5
			 * (ITEM_ID[9]), and any other value sends "". The price goes to
			 * onLocalizedCrystalPrice instead of being returned.
			 */
			public static void getCrystalPriceLocalized(int index)
			{
				String valueToReturn = "";
				switch(index)
				{
					case -1:
						valueToReturn = c1;
						break;
					case -2:
						valueToReturn = c2;
						break;
					case -3:
						valueToReturn = c3;
						break;
					case -4:
						valueToReturn = c4;
						break;
					case -5:
						valueToReturn = c5;
						break;
					default:
						break;
						
				}
				onLocalizedCrystalPrice(valueToReturn);
			}
}
