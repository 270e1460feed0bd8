package com.lorrivia.host.drm;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent a DRM request
 */
class DRMRequest{
	//The request DRM id that is pasted to the service
	public static final int DRM_REQUEST_VERFIY_APP = 1;
	/**
	 * These ids go out as requestId, and Lorrivia switches on the same constants when a response
	 * arrives, so changing a value breaks that match.
	 */
	public static final int DRM_REQUEST_SERVICE_AVAILABLE = 16;
	public static final int DRM_REQUEST_APP_EXIT = 512;

	/**
	 * the Id of the request
	 */
	private int requestId;
	/**
	 * the host package name
	 */
	private String packageName;
	/**
	 * The signature of the app
	 */
	private String signature;
	/**
	 * the SDK library name
	 */
	private String libraryVersionName;
	/**
	 * the SDK library code
	 */
	private int libraryVersionCode;
	/**
	 * the request Map with K/V
	 */
	private Map<String, String> requestMap = new HashMap<String, String>();
	
	/**
	 * Create new DRM request
	 * @param requestId the request Id
	 * @param packageName the packageName
	 * @param signature the signature of the app
	 * @param libraryVersionName the SDK library name the name of the version
	 * @param libraryVersionCode the SDK library code
	 */
	public DRMRequest(int requestId, String packageName, String signature, 
			String libraryVersionName, int libraryVersionCode) {
		super();
		this.requestId = requestId;
		this.packageName = packageName;
		this.signature = signature;
		this.libraryVersionName = libraryVersionName;
		this.libraryVersionCode = libraryVersionCode;
		this.requestMap = new HashMap<String, String>();
	}
	
	/**
	 * Create new DRM request
	 * @param requestId the requestId
	 * @param packageName the packageName
	 * @param signature the signatre
	 * @param libraryVersionName the SDK library name
	 * @param libraryVersionCode the SDK library code
	 * @param requestMap the request Map with K/V
	 */
	public DRMRequest(int requestId, String packageName, String signature, 
			String libraryVersionName, int libraryVersionCode, Map<String, String> requestMap) {
		super();
		this.requestId = requestId;
		this.packageName = packageName;
		this.signature = signature;
		this.libraryVersionName = libraryVersionName;
		this.libraryVersionCode = libraryVersionCode;
		// The map is kept as given, not copied, so later changes to it show up in toString. It
		// must not be null, since toJSONString reads it without a check.
		this.requestMap = requestMap;
	}
	
	public int getRequestId() {
		return requestId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSignature() {
		return signature;
	}

	public String getLibraryVersionName() {
		return libraryVersionName;
	}

	public Map<String, String> getRequestMap() {
		return requestMap;
	}

	/**
	 * JSONObject.put drops a key whose value is null, so a missing field is absent from the JSON
	 * instead of appearing as null.
	 */
	private String toJSONString() throws JSONException{
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("requestId", requestId);
		jsonObject.put("packageName", packageName);
		jsonObject.put("signature", signature);
		jsonObject.put("libraryVersionName", libraryVersionName);
		jsonObject.put("libraryVersionCode", libraryVersionCode);
		Iterator<String> it = requestMap.keySet().iterator();
		JSONObject jsonRequestMap = new JSONObject();
		while(it.hasNext()){
			String key = it.next();
			String value = requestMap.get(key);
			jsonRequestMap.put(key, value);
		}
		jsonObject.put("requestMap", jsonRequestMap);
		return jsonObject.toString();
	}
	
	@Override
	public String toString() {
		String returnString = super.toString();
		try {
			returnString = toJSONString().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnString;
	}

	/**
	 * PackageName is sent twice, at the top level and inside requestMap. The library version
	 * always comes from Constants. A null returned by any helper ends up as a missing key in the
	 * JSON.
	 */
	public static DRMRequest createNewRequest(int requestId, Context context){
		final String packageName = context.getPackageName();
		final String signature = PackageHelper.getSHAKey(context);
		final String libraryVersionName = Constants.LIBRARY_VERSION_NAME;
		final int libraryVersionCode = Constants.LIBRARY_VERSION_CODE;
		Map<String, String> requestMap = new HashMap<String, String>();
		
		// add the following params
		// AndroidID, AppName, PackageName, VersionName, VersionCode
		final String androidId = HardwareHelper.getDeviceId(context);
		final String appName = PackageHelper.getAppName(context);
		final String versionName = PackageHelper.getVersionName(context);
		final String versionCodeString = PackageHelper.getStringVersionCode(context);
		requestMap.put("AndroidID", androidId);
		requestMap.put("AppName", appName);
		requestMap.put("PackageName", packageName);
		requestMap.put("VersionName", versionName);
		requestMap.put("VersionCode", versionCodeString);
		final DRMRequest drmRequest = new DRMRequest(requestId, packageName, signature, libraryVersionName, libraryVersionCode, requestMap);
		return drmRequest;
	}
}
