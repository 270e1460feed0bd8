package com.lorrivia.host.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.lorrivia.host.drm.ActionDialog.ActionButton;
import com.lorrivia.host.drm.SDKResponse.LorriviaDRMResponseStatus;

import java.util.Comparator;

import org.json.JSONException;

/**
 * Each instance is identified by sigId: equals, toString and the comparator all use it, so it must
 * not be null.
 */
abstract class Lorrivia {
	public static final String TAG = Lorrivia.class.getSimpleName();
			
	public static final String LORRIVIA_SDK_RESPONSE_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_RESPONSE";
	public static final String DRM_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_REQUEST";
	public static final String DRM_EXIT_ACTION_FILTER = "com.lorrivia.xgen.drm.TRIGGER_EXIT";
	/**
	 * the wait time for a response, 10 seconds == 10 * 1000
	 */
	public static final int RESPONSE_WAIT_MAX_TIME = 10 * 1000;
	public static final String LORRIVIA_SDK_DRM_PERMISSION = "com.lorrivia.xgen.drm.permission.TRIGGER_RESPONSE";
	
	/**
	 * comperator for Lorrivia class
	 */
	public static Comparator<Lorrivia> LorriviaSignatureIdComparator = new Comparator<Lorrivia>() {
		@Override
		public int compare(Lorrivia lhs, Lorrivia rhs) {
			return lhs.getSigId().compareTo(rhs.getSigId());
		}
	};
	/**
	 * The HOST SDK application context
	 */
	private Context context = null;
	/**
	 * The signatureId
	 */
	private String sigId = null;
	/**
	 * the broadcast receiver
	 */
	private DrmBroadcastReceiver drmBroadcastReceiver = null;
	/**
	 * Lorrivia DRM SDK interface for reporting about what happened in the initializion process
	 */
	private LorriviaDrmObserver observer = null;
	/**
	 * if the drm BroadcastReceiver has registered
	 * PS: make sure to unregister the receiver before releasing the application
	 */
	private boolean isReceiverRegistered = false;
	private TimeHandler timeHandler;
	
	/**
	 * Created without a Looper argument, so it posts to the thread that called startInitlization.
	 * That thread must have a Looper, such as the main thread.
	 */
	private static class TimeHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Reports the DRM service as not available when no response arrived in time
	 */
	private Runnable runnable = new Runnable() {
		// Only runs if no service-available reply removes it within RESPONSE_WAIT_MAX_TIME.
		@Override
		public void run() {
			String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
			String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
			ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_HELP"), "mma://contact");
			ActionButton negActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"), null);
			ActionDialog actionDialog = new ActionDialog(title, message, posActionButton, negActionButton);
			observer.onInitFailuer(LorriviaDRMInitStatus.DRM_SERVICE_NOT_AVAILABLE_FAILURE,
					actionDialog);
		}
	};
	
	/**
	 * Create new Lorrivia object
	 * @param sigId the signatureId
	 */
	public Lorrivia(String sigId, Context context) {
		super();
		this.sigId = sigId;
		this.context = context;
	}

	/**
	 * The signatureId fro the host app
	 * @return the sigId
	 */
	public String getSigId() {
		return sigId;
	}
	
	/**
	 * Start the initialization process.
	 * IT is using the asynchronous mechanism of Lorrivia 
	 */
	public void startInitlization(LorriviaDrmObserver observer){
		this.observer = observer;
		try {
			drmBroadcastReceiver = new DrmBroadcastReceiver();
			if(PackageHelper.isStorePackageInstalled(context)){
				Logger.debug(TAG + ": startInitlization: STORE INSTALLED.");
				// The receiver is registered before the request goes out so that a fast reply is
				// not lost. The timer starts last, after the broadcast.
				registerReceiver();
				sendServiceAvailable();
				startResponeTimeHandler();
			}
			else{
				Logger.error(TAG + ": startInitlization: STORE NOT FOUND.");
				String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
				String message = AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE");
				String url = AssetsHelper.get(context, "LORRIVIA_STORE_URL");
				ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT"), url);
				ActionButton negActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_NEG_BTN_TEXT"), null);
				ActionDialog actionDialog = new ActionDialog(title, message, posActionButton, negActionButton);
				observer.onInitFailuer(LorriviaDRMInitStatus.APP_STORE_NOT_INSTALLED_FAILURE, actionDialog);
			}
		} catch (Exception e) {
			// Any exception during setup, including one from registering or from creating the
			// handler, is reported as REGISTRATION_FAILURE.
			Logger.printStackTrace(e);
			String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
			String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
			ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_HELP"), "mma://contact");
			ActionButton negActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"), null);
			ActionDialog actionDialog = new ActionDialog(title, message, posActionButton, negActionButton);
			this.observer.onInitFailuer(LorriviaDRMInitStatus.REGISTRATION_FAILURE,
					actionDialog);
		}
	}
	
	/**
	 * Release the LORRIVIA instance
	 */
	public void destroy() throws NullPointerException{
		unregisterReceiver();
	}
	
	/**
	 * Registers the broadcast receiver for the responses of the DRM service.
	 * PS: make sure to unregister the receiver before releasing the application
	 */
	private void registerReceiver(){
		Logger.debug(TAG + ": registerReceiver()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LORRIVIA_SDK_RESPONSE_ACTION_FILTER);
		// Only senders holding LORRIVIA_SDK_DRM_PERMISSION can deliver responses to this receiver.
		context.registerReceiver(drmBroadcastReceiver, intentFilter, LORRIVIA_SDK_DRM_PERMISSION, null);
		isReceiverRegistered = true;
	}
	
	/**
	 * unregister the receiver that trigger every time the DRM SERVICE
	 * is sent to the application
	 */
	private void unregisterReceiver(){
		Logger.debug(TAG + ": unregisterReceiver(): isReceiverRegistered: " + isReceiverRegistered);
		if(drmBroadcastReceiver != null && context != null){
			if(isReceiverRegistered){
				context.unregisterReceiver(drmBroadcastReceiver);
			}
			// Clearing the flag makes a second destroy skip unregisterReceiver, which throws
			// IllegalArgumentException for a receiver that is not registered.
			isReceiverRegistered = false;
		}
		if(drmBroadcastReceiver == null){
			Logger.error(TAG + ": unregisterReceiver: drmBroadcastReceiver IS NULL");
		}
		if(context == null){
			Logger.error(TAG + ": unregisterReceiver: context IS NULL");
		}
	}
	
	/**
	 * Sending DRM request for service available
	 * to check if the drm service is available and the app is ready
	 */
	private void sendServiceAvailable(){
		final DRMRequest drmRequest = DRMRequest.createNewRequest(DRMRequest.DRM_REQUEST_SERVICE_AVAILABLE, context);
		BroadcastHelper.sendDrmBroadcast(context, drmRequest);
	}

	/**
	 * Start the responseTimeHandler that waite the time of RESPONSE_WAIT_MAX_TIME
	 */
	private void startResponeTimeHandler(){
		timeHandler = new TimeHandler();
		// After 10000 ms the runnable reports DRM_SERVICE_NOT_AVAILABLE_FAILURE, unless a
		// service-available reply has removed it first.
		timeHandler.postDelayed(runnable, RESPONSE_WAIT_MAX_TIME);
	}
	
	/**
	 * verify that the application that is running against without any crack or steal
	 */
	public void verifyApp(){
		sendVerifyApp();
	}
	
	/**
	 * sending exit from application
	 */
	public void sendExit(){
		final DRMRequest drmRequest = DRMRequest.createNewRequest(DRMRequest.DRM_REQUEST_APP_EXIT, context);
		BroadcastHelper.sendDrmBroadcast(context, drmRequest);
	}
	
	/**
	 * sending verifyApp to the DRM service
	 */
	private void sendVerifyApp(){
		final DRMRequest drmRequest = DRMRequest.createNewRequest(DRMRequest.DRM_REQUEST_VERFIY_APP, context);
		BroadcastHelper.sendDrmBroadcast(context, drmRequest);
	}
	
	/**
	 * proccess the response that came from the Lorrivia DRM services
	 * @param sdkResponse The response (SDKResponse) the came back to the device
	 */
	private void processSDKResponse(SDKResponse sdkResponse){
		Logger.debug(TAG + ": processSDKResponse: " + sdkResponse.toString());
		
		switch (sdkResponse.getResponseId()) {
		case DRMRequest.DRM_REQUEST_VERFIY_APP:
			String packageName = sdkResponse.getResponseMap().get("PackageName");
			String androidID = sdkResponse.getResponseMap().get("AndroidID");
			String apiMessage = sdkResponse.getResponseMap().get("ApiMessage");
			ActionDialog actionDialog = ActionDialog.buildResponseDialog(sdkResponse.getResponseMap().get("ActionDialog"));
			// A response for another package is ignored and no callback is made. The status string
			// must exactly name a LorriviaDRMResponseStatus constant, or valueOf throws.
			if(packageName.equals(context.getPackageName())){
				LorriviaDRMResponseStatus lorriviaResponseStatus = LorriviaDRMResponseStatus.valueOf(sdkResponse.getResponseMap().get("LorriviaDRMResponseStatus"));
				// A device id mismatch is reported as SECURITY_THREAT, whatever status the service
				// sent.
				if(androidID.equals(HardwareHelper.getDeviceId(context))){
					if(lorriviaResponseStatus == LorriviaDRMResponseStatus.APP_IS_VALID){
						observer.onVerifyAppSuccess();
					}
					else{
						observer.onServiceFailure(lorriviaResponseStatus, apiMessage, actionDialog);
					}
				}
				else{
					observer.onServiceFailure(LorriviaDRMResponseStatus.SECURITY_THREAT,
							AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_SECURITY_THREAT"), actionDialog);
				}
			}
			break;
		case DRMRequest.DRM_REQUEST_SERVICE_AVAILABLE:
			// The timeout is cancelled first, then the verify request is sent. Its reply arrives
			// later in a separate broadcast.
			if(timeHandler != null &&  runnable != null){
				timeHandler.removeCallbacks(runnable);
			}
			verifyApp();
			break;
		// Response id 4096 is reported as an unknown request and 256 as a parse error. Each passes
		// on the dialog the service sent, which may be null.
		case 4096:
			actionDialog = ActionDialog.buildResponseDialog(sdkResponse.getResponseMap().get("ActionDialog"));
			observer.onServiceFailure(LorriviaDRMResponseStatus.SERVICE_UNKNOWN_REQUEST_ERROR,
					AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_UNKNOWN_REQUEST_ID"), actionDialog);
			break;
		case 256:
			actionDialog = ActionDialog.buildResponseDialog(sdkResponse.getResponseMap().get("ActionDialog"));
			observer.onServiceFailure(LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR,
					AssetsHelper.get(context,  "LORRIVIA_DRM_RESPONSE_PARSE_ERROR"), actionDialog);
			break;
		default:
			break;
		}
			
	}
	
	@Override
	public boolean equals(Object o) {
		// For anything that is not a Lorrivia this falls back to identity, so null gives false.
		boolean isEquals = super.equals(o);
		if(o instanceof Lorrivia){
			Lorrivia lorrivia = (Lorrivia) o;
			isEquals = sigId.equals(lorrivia.getSigId());
		}
		return isEquals;
	}
	
	@Override
	public String toString() {
		return sigId;
	}
	
	/**
	 * handle the broadcast that came from the DRM service
	 */
	private class DrmBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals(LORRIVIA_SDK_RESPONSE_ACTION_FILTER)){
				// The "Response" extra holds the JSON text. A JSONException while parsing is
				// reported as a parse error with no dialog.
				String jsonSDKResponse = intent.getStringExtra("Response");
				try {
					SDKResponse sdkResponse = DrmJsonHelper.getSDKResponse(jsonSDKResponse);
					processSDKResponse(sdkResponse);
				} catch(JSONException e) {
					observer.onServiceFailure(LorriviaDRMResponseStatus.SERVICE_PARSER_ERROR,
							AssetsHelper.get(context, "LORRIVIA_DRM_RESPONSE_PARSE_ERROR"), null);
				}
			}
		}
	}
	public enum LorriviaDRMInitStatus{
		REGISTRATION_FAILURE,
		APP_STORE_NOT_INSTALLED_FAILURE,
		DRM_SERVICE_NOT_AVAILABLE_FAILURE
	}
	
	public abstract void onInitFailure(LorriviaDRMInitStatus failureStatus, ActionDialog dialog);
	public abstract void onServiceFailure(LorriviaDRMResponseStatus serviceFailureStatus, ActionDialog dialog);
	public abstract void onVerifyAppSuccess();
}
