package com.rt.tarneeb.iap.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the Samsung IAP inbox (the purchased items), read from its JSON text.
 */
public class InBoxVO {
	private final JSONObject mItem;

	public InBoxVO(String jsonString) throws JSONException {
		// Text that is not a JSON object throws here, so no InBoxVO is made from it.
		mItem = new JSONObject(jsonString);
	}
}
