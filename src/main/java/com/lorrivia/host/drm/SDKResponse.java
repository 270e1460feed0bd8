package com.lorrivia.host.drm;

import java.util.Map;

/**
 * Represent a response of the DRM service: the fields of the DRMRequest it answers, with the
 * response map in place of the request map.
 */
class SDKResponse {
	/**
	 * The observer's onServiceFailure reports one of these statuses.
	 */
	public enum LorriviaDRMResponseStatus {
		APP_IS_VALID,
		SECURITY_THREAT,
		SERVICE_UNKNOWN_REQUEST_ERROR,
		SERVICE_PARSER_ERROR
	}

	private final int responseId;
	private final String packageName;
	private final String signature;
	private final String libraryVersionName;
	private final int libraryVersionCode;
	private final Map<String, String> responseMap;

	public SDKResponse(int responseId, String packageName, String signature,
			String libraryVersionName, int libraryVersionCode, Map<String, String> responseMap) {
		this.responseId = responseId;
		this.packageName = packageName;
		this.signature = signature;
		this.libraryVersionName = libraryVersionName;
		this.libraryVersionCode = libraryVersionCode;
		// The map is kept as passed, not copied, so getResponseMap hands out that same map.
		this.responseMap = responseMap;
	}

	public int getResponseId() {
		return responseId;
	}

	public Map<String, String> getResponseMap() {
		return responseMap;
	}

	@Override
	public String toString() {
		// Fields in constructor order, with the map's own toString last.
		return "SDKResponse[" + responseId + ", " + packageName + ", " + signature + ", "
				+ libraryVersionName + ", " + libraryVersionCode + ", " + responseMap + "]";
	}
}
