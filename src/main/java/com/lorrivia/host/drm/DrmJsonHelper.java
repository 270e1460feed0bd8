package com.lorrivia.host.drm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DrmJsonHelper {
	/**
	 * Reads a response of the DRM service, in the JSON form of DRMRequest with "responseId" and
	 * "responseMap" for "requestId" and "requestMap".
	 */
	public static SDKResponse getSDKResponse(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		Map<String, String> responseMap = new HashMap<String, String>();
		JSONObject jsonResponseMap = jsonObject.optJSONObject("responseMap");
		if (jsonResponseMap != null) {
			Iterator<String> it = jsonResponseMap.keys();
			while (it.hasNext()) {
				String key = it.next();
				// getString turns a number or boolean value into its text. A missing responseMap
				// leaves the map empty.
				responseMap.put(key, jsonResponseMap.getString(key));
			}
		}
		// responseId is required: without it JSONException is thrown. Missing strings become null,
		// and a missing version code becomes 0.
		return new SDKResponse(jsonObject.getInt("responseId"),
				jsonObject.optString("packageName", null),
				jsonObject.optString("signature", null),
				jsonObject.optString("libraryVersionName", null),
				jsonObject.optInt("libraryVersionCode"),
				responseMap);
	}
}
