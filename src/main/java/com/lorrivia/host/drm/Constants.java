/*
 * Holds the library version values that DRMRequest.createNewRequest writes into each request it
 * builds.
 */
package com.lorrivia.host.drm;

class Constants {
	public static final int LIBRARY_VERSION_CODE = 4;
	public static final String LIBRARY_VERSION_NAME = "0.0.0.4";
	
}
