package com.lorrivia.host.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lorrivia.host.drm.ActionDialog.ActionButton;
import com.lorrivia.host.drm.Lorrivia.LorriviaDRMInitStatus;
import com.lorrivia.host.drm.SDKResponse.LorriviaDRMResponseStatus;

/**
 * The internal inspector, used when the store package brings none: it runs a Lorrivia client
 * for the app. A failure shows the client's ActionDialog in the activity, or is logged where
 * there is no activity; success lets the app go on.
 */
public class LorriviaDrmInspector {
	/**
	 * Put before each message, since Logger writes every line under LorriviaDrm.TAG.
	 */
	private static final String TAG = LorriviaDrmInspector.class.getSimpleName();

	private LorriviaDrmInspector() {
	}

	public static void isValidActivity(Activity activity) {
		// The activity is the client's context and also hosts the failure dialog.
		startLorrivia(activity, activity);
	}

	public static void isValidContext(Context context) {
		// With no activity, a failure is only logged.
		startLorrivia(context, null);
	}

	public static void isValidService(Context context) {
		startLorrivia(context, null);
	}

	/**
	 * The widget arguments are not read. Only the context is used.
	 */
	public static void isValidWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		startLorrivia(context, null);
	}

	public static void isValidWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		startLorrivia(context, null);
	}

	/**
	 * Creates the app's Lorrivia client and starts it; its outcome reaches the client's own
	 * callbacks through the observer.
	 */
	private static void startLorrivia(final Context context, final Activity activity) {
		final Lorrivia lorrivia = new Lorrivia(PackageHelper.getSHAKey(context), context) {
			@Override
			public void onInitFailure(LorriviaDRMInitStatus failureStatus, ActionDialog dialog) {
				Logger.error(TAG + ": onInitFailure: " + failureStatus);
				// fail calls destroy first, then shows the dialog or logs it, so the client is
				// released either way.
				fail(dialog);
			}

			@Override
			public void onServiceFailure(LorriviaDRMResponseStatus serviceFailureStatus, ActionDialog dialog) {
				Logger.error(TAG + ": onServiceFailure: " + serviceFailureStatus);
				fail(dialog);
			}

			@Override
			public void onVerifyAppSuccess() {
				Logger.debug(TAG + ": onVerifyAppSuccess");
				// On success the client is destroyed and nothing is shown, so the app goes on.
				destroy();
			}

			private void fail(ActionDialog dialog) {
				destroy();
				if (activity != null) {
					showActionDialog(activity, dialog);
				} else {
					Logger.error(TAG + ": " + dialog);
				}
			}
		};
		// The observer only forwards each outcome to the client's overridden callbacks above.
		lorrivia.startInitlization(new LorriviaDrmObserver() {
			@Override
			public void onInitFailuer(LorriviaDRMInitStatus failureStatus, ActionDialog dialog) {
				lorrivia.onInitFailure(failureStatus, dialog);
			}

			@Override
			public void onServiceFailure(LorriviaDRMResponseStatus serviceFailureStatus, String message, ActionDialog dialog) {
				// The service's own dialog goes first; else the message is shown with an exit button.
				if (dialog == null) {
					// A key missing from the assets leaves the title or the label null.
					dialog = new ActionDialog(AssetsHelper.get(context, "LORRIVIA_TITLE"), message,
							new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"), null));
				}
				lorrivia.onServiceFailure(serviceFailureStatus, dialog);
			}

			@Override
			public void onVerifyAppSuccess() {
				lorrivia.onVerifyAppSuccess();
			}
		});
	}

	/**
	 * Shows the dialog with a button per ActionButton: one with an action opens it as a URL,
	 * one without finishes the activity.
	 */
	private static void showActionDialog(final Activity activity, ActionDialog actionDialog) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(actionDialog.getTitle());
		builder.setMessage(actionDialog.getMessage());
		// Not cancelable, so back or a touch outside cannot dismiss it. The dialog ends only
		// through a button.
		builder.setCancelable(false);
		ActionButton pos = actionDialog.getPosActionButton();
		if (pos != null) {
			builder.setPositiveButton(pos.getLabel(), onClick(activity, pos));
		}
		ActionButton neg = actionDialog.getNegActionButton();
		if (neg != null) {
			builder.setNegativeButton(neg.getLabel(), onClick(activity, neg));
		}
		ActionButton neu = actionDialog.getNeuActionButton();
		if (neu != null) {
			builder.setNeutralButton(neu.getLabel(), onClick(activity, neu));
		}
		builder.show();
	}

	private static DialogInterface.OnClickListener onClick(final Activity activity, final ActionButton button) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (button.getAction() != null) {
					// An action opens as a URL with ACTION_VIEW, and the activity is left open.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(button.getAction())));
				} else {
					activity.finish();
				}
			}
		};
	}
}
