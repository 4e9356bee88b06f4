package com.rt.tarneeb.util;

public class THEEditTextWrapper 
{
	/**
	 * Forwards to native code, which must be loaded before this is called.
	 */
	public static void showKeyboard(){	
		onKeyBoardShow();
	}
	
	public static void hideKeyboard(){
		onKeyBoardHide();
	}
	// to show keyboard
	public static native void onKeyBoardShow();
	// to hide keyboard
	public static native void onKeyBoardHide();
	
}
