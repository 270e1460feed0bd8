package com.lorrivia.host.drm;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the DRM requests to the store's DRM service.
 */
class BroadcastHelper {
	/**
	 * Broadcasts the request's JSON as the "Request" extra: on the exit action for the exit
	 * request, on the request action for the others.
	 */
	public static void sendDrmBroadcast(Context context, DRMRequest drmRequest) {
		// The exit request goes on an action of its own, so it can be told apart from the other
		// requests.
		final String action = drmRequest.getRequestId() == DRMRequest.DRM_REQUEST_APP_EXIT
				? Lorrivia.DRM_EXIT_ACTION_FILTER : Lorrivia.DRM_REQUEST_ACTION_FILTER;
		Intent intent = new Intent(action);
		intent.putExtra("Request", drmRequest.toString());
		Logger.debug("sendDrmBroadcast: " + action + ": " + drmRequest);
		// An implicit broadcast: any receiver registered for the action gets it.
		context.sendBroadcast(intent);
	}
}
