package com.lorrivia.host.drm;

import com.lorrivia.host.drm.Lorrivia.LorriviaDRMInitStatus;
import com.lorrivia.host.drm.SDKResponse.LorriviaDRMResponseStatus;

/**
 * Lorrivia DRM SDK interface for reporting what happened in the initialization process
 */
interface LorriviaDrmObserver {
	/**
	 * Reports a failed initialization by its status; service failures go to onServiceFailure,
	 * which adds a message.
	 */
	void onInitFailuer(LorriviaDRMInitStatus failureStatus, ActionDialog dialog);

	void onServiceFailure(LorriviaDRMResponseStatus serviceFailureStatus, String message, ActionDialog dialog);

	void onVerifyAppSuccess();
}
