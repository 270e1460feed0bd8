/*
 * Routes license checks for activities, services, contexts and widget updates. When a package
 * named com.lorrivia.xgen is installed, the checks go to an inspector class loaded from that
 * package and called by reflection; otherwise they go to the locally compiled
 * LorriviaDrmInspector. Each entry point first checks that a strings asset exists, then probes for
 * the store package, then picks the route. The probe stores the loaded class in a static field
 * that all calls share, so the package lookup and class loading repeat only until one succeeds.
 * Failures become LorriviaException with a numeric code and an E-string, and the store URL for the
 * not-found intent is read from a line-based name=value strings asset.
 */
package com.lorrivia.host.drm;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Main Manager Class for Assets Native DRM mechanism. The inspector provides
 * the validation services: isValidActivity, isValidContext, isValidService,
 * isValidWidgetUpdate. When the store package is installed, the inspector
 * class is loaded from it at run-time and called by reflection; otherwise the
 * internal inspector is used.
 */
public class LorriviaDrm {
	/**
	 * Used both as the log tag and as the prefix of exception messages; it is public and not
	 * final, so reassigning it changes both.
	 */
	public static String TAG = LorriviaDrm.class.getSimpleName();
	
	/* DRM debug mode: ON/OFF */
	private static boolean debug = true;
	
	/* holds the loaded DRM inspector class */
	private static Class<?> inspectorClass = null;

	/* hide utility class construct */
	private LorriviaDrm() {
	}

	/* Generic exception for Lorrivia DRM errors. */
	public static class LorriviaException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Codes 0 through 6 pair with the descriptions E7000 through E7006 by the same name
		 * suffix; callers read them back through getErrorCode and getErrorDescription.
		 */
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_CODE = 0;
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_CODE = 1;
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_CODE = 2;
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_CODE = 3;
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_CODE = 4;
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_CODE = 5;
		public static final int LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_CODE = 6;

		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_DESC = "E7000";
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_DESC = "E7001";
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_DESC = "E7002";
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_DESC = "E7003";
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_DESC = "E7004";
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_DESC = "E7005";
		public static final String LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_DESC = "E7006";

		/**
		 * The message and cause are kept in these fields rather than passed to Exception's
		 * constructor, so they must be read through getMessage and getThrowable; getCause on this
		 * object stays null.
		 */
		private final String message;
		private final int errorCode;
		private final String errorDesc;
		private final Throwable throwable;

		private LorriviaException(int code, String desc, String message,
				Throwable t) {
			this.errorCode = code;
			this.errorDesc = desc;
			this.message = message;
			this.throwable = t;
		}

		/* the two trailing exceptions are ignored */
		LorriviaException(int code, String desc, String message,
				Throwable t, LorriviaException first, LorriviaException second) {
			this(code, desc, message, t);
		}

		public int getErrorCode() {
			return errorCode;
		}

		public String getErrorDescription() {
			return errorDesc;
		}

		@Override
		public String getMessage() {
			return message;
		}

		public Throwable getThrowable() {
			return throwable;
		}
	}

	/* Lorrivia Store not found exception, carries an intent to view the store */
	public static class LorriviaStoreNotFoundException extends
			LorriviaException {

		private static final long serialVersionUID = 1L;
		/**
		 * Filled by getStoreViewIntent at the moment the exception is built, and may carry no data
		 * URI if the store URL string could not be read.
		 */
		private Intent intent;

		private LorriviaStoreNotFoundException(Intent intent_, int code,
				String desc, String message, Throwable t) {
			super(code, desc, message, t);
			intent = intent_;
		}

		public Intent getStoreIntent() {
			return intent;
		}
	}

	// List of public API (delegation methods to DRM)

	/** try invoke "LorriviaDrmInspector.isValidActivity" */
	public static void validateActivity(Activity activity)
			throws LorriviaStoreNotFoundException, LorriviaException {
		Class<?> drm_ = null;
		Method m_ = null;

		// Runs before routing, so a missing strings asset throws code 6 on both routes, even when
		// the store package is present.
		checkAssetsAvailable(activity);
		// hasDrmOnStore itself loads and caches the inspector class, so in the else branch
		// getLorriviaDrmInspectorClass just returns the cached class.
		if (!hasDrmOnStore(activity)) {
            LorriviaDrm.logDebug(TAG + ": validateActivity: Inernal route is enabled");
			LorriviaDrmInspector.isValidActivity(activity);
		} else {
			drm_ = getLorriviaDrmInspectorClass(activity);
			// getMethod finds only public methods, and the parameter list must match exactly, so
			// the loaded inspector needs a public isValidActivity(Activity).
			m_ = getInspectorMethod(drm_, "isValidActivity", Activity.class);
			// Invoked with a null receiver, so the inspector method must be static.
			callMethodInvoker(m_, activity);
		}
	}

	/** try invoke "LorriviaDrmInspector.isValidWidgetUpdate" */
	public static void validateWidgetUpdate(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId)
			throws LorriviaStoreNotFoundException, LorriviaException {
		Class<?> drm_ = null;
		Method m_ = null;

		checkAssetsAvailable(context);
		if (!hasDrmOnStore(context)) {
			LorriviaDrm.logDebug(TAG + ": validateWidgetUpdate: Inernal route is enabled");
			LorriviaDrmInspector.isValidWidgetUpdate(context, appWidgetManager,
					appWidgetId);
		} else {
			drm_ = getLorriviaDrmInspectorClass(context);
			// int.class selects the single-id overload; the array overload below asks for
			// int[].class, and the two would not resolve to each other.
			m_ = getInspectorMethod(drm_, "isValidWidgetUpdate", Context.class,
					AppWidgetManager.class, int.class);
			// appWidgetId is boxed to Integer for the varargs array, and Method.invoke unboxes it
			// back to the int parameter.
			callMethodInvoker(m_, context, appWidgetManager, appWidgetId);
		}
	}

	/** try invoke "LorriviaDrmInspector.isValidWidgetUpdate" */
	public static void validateWidgetUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds)
			throws LorriviaStoreNotFoundException, LorriviaException {
		Class<?> drm_ = null;
		Method m_ = null;

		checkAssetsAvailable(context);
		if (!hasDrmOnStore(context)) {
			LorriviaDrm.logDebug(TAG + ": validateWidgetUpdate: Inernal route is enabled");
			LorriviaDrmInspector.isValidWidgetUpdate(context, appWidgetManager,
					appWidgetIds);
		} else {
			drm_ = getLorriviaDrmInspectorClass(context);
			m_ = getInspectorMethod(drm_, "isValidWidgetUpdate", Context.class,
					AppWidgetManager.class, int[].class);
			// An int[] is not an Object[], so it is passed as one varargs element rather than
			// spread; the argument array holds three entries, matching the three parameters.
			callMethodInvoker(m_, context, appWidgetManager, appWidgetIds);
		}
	}

	/** try invoke "LorriviaDrmInspector.isValidContext" */
	protected static void validateContext(Context context)
			throws LorriviaStoreNotFoundException, LorriviaException {
		Class<?> drm = null;
		Method m_ = null;

		checkAssetsAvailable(context);
		if (!hasDrmOnStore(context)) {
			LorriviaDrm.logDebug(TAG + ": validateContext: Inernal route is enabled");
			LorriviaDrmInspector.isValidContext(context);
		} else {
			// Same sequence as the public validators, but only classes in this package or
			// subclasses can call it.
			drm = getLorriviaDrmInspectorClass(context);
			m_ = getInspectorMethod(drm, "isValidContext", Context.class);
			callMethodInvoker(m_, context);
		}
	}

	/** try invoke "LorriviaDrmInspector.isValidService" */
	public static void validateService(Context context)
			throws LorriviaStoreNotFoundException, LorriviaException {
		Class<?> drm = null;
		Method m_ = null;
		
		checkAssetsAvailable(context);
		if (!hasDrmOnStore(context)) {
			LorriviaDrm.logDebug(TAG + ": validateService: Inernal route is enabled");
			LorriviaDrmInspector.isValidService(context);
		} else {
			drm = getLorriviaDrmInspectorClass(context);
			m_ = getInspectorMethod(drm, "isValidService", Context.class);
			callMethodInvoker(m_, context);
		}
	}

	// DRM "base" routines and utilities

	/** return resident drmInspector or try to load DRM from the store package */
	private static Class<?> getLorriviaDrmInspectorClass(Context context)
			throws LorriviaException {

		Class<?> clazzDrmClass = null;

		/* check resident drm instance */
		if (inspectorClass != null)
			clazzDrmClass = inspectorClass;
		else {
			/* load DRM */
			try {

				// Throws NameNotFoundException when the store package is not installed; mode 0
				// requests no extra flags.
				Context appContext = context.createPackageContext(
						"com.lorrivia.xgen", // package name
						0 // mode
				);

                // Logged only when debug logging is on.
                LorriviaDrm.logDebug("getLorriviaDrmInspectorClass: appContext:" + appContext.getPackageName());

				// Loads from the store package's code path, with that package's own class loader
				// as parent.
				PathClassLoader pcl = new PathClassLoader(
						appContext.getPackageCodePath(),
						appContext.getClassLoader()); // parent

				/* load inspector class */
				inspectorClass =  Class.forName("com.lorrivia.host.drm.LorriviaDrmInspector", false, pcl); // don't initialize
						
			} catch (PackageManager.NameNotFoundException e1) {
				// Constants are reached through the subclass name but are inherited from
				// LorriviaException; only this case carries a store intent.
				throw new LorriviaStoreNotFoundException(getStoreViewIntent(context),
						LorriviaStoreNotFoundException.LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_CODE,
						LorriviaStoreNotFoundException.LORRIVIA_EXCEPTION_CLASS_LOADER_NAME_NOT_FOUND_DESC, TAG
							+ ": getLorriviaDrmInspectorClass" + e1, e1);
				
			} catch (ClassNotFoundException e2) {
				throw new LorriviaException(
						LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_CODE,
						LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_CLASS_NOT_FOUND_DESC, TAG
							+ ": getLorriviaDrmInspectorClass" + e2, e2);
			}
			
			/* return class */
			clazzDrmClass = inspectorClass; 
		}

		// Only NameNotFoundException and ClassNotFoundException are translated here; unchecked
		// exceptions from the loading steps propagate unchanged.
		return clazzDrmClass;
	}

	/** validate if DRM exist on local device */
	private static boolean hasDrmOnStore(Context context) {
		// Any LorriviaException counts as absent: for example, if the package is installed but
		// lacks the inspector class (code 1), this returns false and the caller takes the internal
		// route.
		boolean result = false;

		try {
			getLorriviaDrmInspectorClass(context);
			result = true;
		} catch (LorriviaException e) {
			result = false;
		}

		return result;
	}

	/** get inspector Java method for DRM validation */
	private static Method getInspectorMethod(Class<?> clazzDrmClass,
			String methodName, Class<?>... parameterTypes)
			throws LorriviaException {

		try {
			// Called with the class returned by the probe, so clazzDrmClass is not null on the
			// reflective route.
			return clazzDrmClass.getMethod(methodName, parameterTypes);

		} catch (NoSuchMethodException e) {
			throw new LorriviaException(
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_CODE,
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_METHOD_NOT_FOUND_DESC,
					TAG + ": getInspectorMethod" + e, e);
		}
	}

	/** invocation of DRM validation "API" method */
	private static void callMethodInvoker(Method methodDrm, Object... arg)
			throws LorriviaException {
		try {
			// An exception thrown inside the inspector arrives wrapped in
			// InvocationTargetException, so the caller finds it as getThrowable().getCause() on
			// code 5.
			methodDrm.invoke(null, arg);
		} catch (IllegalAccessException e) {
			throw new LorriviaException(
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_CODE,
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ACCESS_DESC,
					TAG + ": callMethodInvoker: " + e, e);
		} catch (IllegalArgumentException e) {
			throw new LorriviaException(
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_CODE,
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ILLEGAL_ARGUMENT_DESC,
					TAG + ": callMethodInvoker: " + e, e);
		} catch (InvocationTargetException e) {
			throw new LorriviaException(
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_CODE,
					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_INVOCATION_TARGET_DESC,
					TAG + ": callMethodInvoker: " + e, e);
		}
	}

	/** gain application "store" intent */
	private static Intent getStoreViewIntent(Context context) {

		// Null when the strings asset cannot be read or has no LORRIVIA_STORE_URL line.
		String storeURL = null;
		storeURL = getString(context, "LORRIVIA_STORE_URL");

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The data URI is skipped when there is no URL, leaving a bare ACTION_VIEW intent.
		if (storeURL != null)
			intent.setData(Uri.parse(storeURL));
		// NEW_TASK lets the intent be started from a non-Activity context such as a service or
		// widget provider.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}
	
	/** Asset path base enumeration: localized strings file, falling back to the default one */
	private static ArrayList<String> loadLorriviaStrings(Context context) throws Exception {
	     ArrayList<String> lines = new ArrayList<String>();
	     // For a default locale whose language is "de", this asks for LorriviaStrings_de.txt
	     // before falling back to LorriviaStrings.txt.
	     String fileLangName = "LorriviaStrings_" + Locale.getDefault().getLanguage() + ".txt";
	     AssetManager am = context.getAssets();
	     InputStream  inputStream;
	     try {
	        inputStream = am.open(fileLangName);
	     }
	     catch(Exception e) {
	    	 // If the fallback also fails, its exception propagates and getString turns it into a
	    	 // null result.
	    	 inputStream = am.open("LorriviaStrings.txt");
	     }
	     // Lines are decoded as UTF-8, whatever the platform default charset is.
	     InputStreamReader inputreader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
	     BufferedReader bufferedreader = new BufferedReader(inputreader);
	     try {
	         String line;
	         while (( line = bufferedreader.readLine()) != null) {
	              lines.add(line);
	         }   
	    } 
	    catch (Exception e) 
	    {
	           // A read failure is rethrown as an IOException carrying only the original's text.
	           throw new IOException(e.toString());
	    } 
	    finally
	    {
	        if (inputStream != null) {
	            // The stream is closed whether or not reading succeeded.
	            inputStream.close();
	        }
	    }
		return lines;
	}

	/** assure asset files existence or throw exception */
	private static boolean checkAssetsAvailable(Context context) throws LorriviaException {
		boolean res = true;
		// Same file choice as loadLorriviaStrings, so the check passes exactly when one of the two
		// assets can be opened.
		String fileLangName = "LorriviaStrings_" + Locale.getDefault().getLanguage() + ".txt";
		AssetManager am = context.getAssets();
        try {
           am.open(fileLangName);
        }
        catch(IOException e) {
        	 try {
        		 am.open("LorriviaStrings.txt");
        	 }
        	 catch(IOException e1) {
        		 // Throws with an empty message; the cause holds the failure to open the default
        		 // file.
        		 throw new LorriviaException(
     					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_CODE,
     					LorriviaException.LORRIVIA_EXCEPTION_CLASS_LOADER_ASSETS_NOT_FOUND_DESC,
     					"", e1);
        	 }
        }
		// Returns true or throws; there is no false result.
		return res;
	}
	
	
	/** RegEx match name with resource strings */
	private static String match(String name, ArrayList<String> stringsArray) {
		// The name is inserted as regex text, followed by "=", optional spaces, then a lazily
		// matched value with trailing spaces trimmed.
		String match = "\\b(%s)=\\s*(.+?)\\s*$";
		String res = null;
		// Example: name GREETING against the line "  GREETING=  Hello there  " gives "Hello
		// there". MY_GREETING=x does not match, because underscore is a word character and leaves
		// no word boundary before G.
		Pattern p = Pattern.compile(String.format(Locale.getDefault(), match, name));
		for (String line : stringsArray) {
			Matcher m = p.matcher(line);
			// find is used, so the key may appear anywhere on the line; the first matching line
			// wins and later duplicates are ignored.
			if (m.find()) {
				res = m.group(2);
				break;
			}
		}
		return res;
	}

	/** static internal getString methods, shared through AssetsHelper */
	static String getString(Context context, String name) {
		// Any failure to load or match yields null after the stack trace is printed, so callers
		// must handle null.
		String res = null;
		try {
			ArrayList<String> strings = loadLorriviaStrings(context);
			res = match(name, strings);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/** Debug log routines */
	public static void logDebug(String message) {
		// Debug and warn output depend on the static debug flag, which starts true.
		if (LorriviaDrm.isDebugLog())
			Log.d(LorriviaDrm.TAG, message);
	}

	/** Error log routine, always logs */
	public static void logError(String message) {
		// Unlike logDebug and logWarn, this ignores the debug flag.
		Log.e(LorriviaDrm.TAG, message);
	}

	/** Debug log routines */
	public static void logWarn(String message) {
		if (LorriviaDrm.isDebugLog())
			Log.w(LorriviaDrm.TAG, message);
	}
	
	// Public getters/setters

	public static boolean isDebugLog() {
		return debug;
	}

	public static void setDebugLog(boolean enable) {
		// Also switches Logger's debug mode, so both logging paths follow one setting.
		debug = enable;
		Logger.setDebugMode(enable ? Logger.DebugMode.ON : Logger.DebugMode.OFF);
	}
}
