package com.lorrivia.host.drm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a title, a message and up to three buttons. toString and buildResponseDialog use the same
 * JSON keys, so a dialog can be turned into a string and parsed back.
 */
class ActionDialog {
	/**
	 * the Title of dialog
	 */
	private final String title;
	/**
	 * The message that shows in the body of e dialog
	 */
	private final String message;
	/**
	 * the positive button
	 */
	private final ActionButton posActionButton;
	/**
	 * the negative button, may be null
	 */
	private final ActionButton negActionButton;
	/**
	 * the nutral button, may be null
	 */
	private final ActionButton neuActionButton;
	
	/**
	 * Create a new ActionDialog
	 * @param title Title of dialog
	 * @param message the message in the body of the dialog
	 */
	public ActionDialog(String title, String message) {
		// Passes two nulls to the four-argument constructor, so this dialog has no buttons at all,
		// not even a positive one.
		this(title, message, null, null);
	}
	
	/**
	 * Create a new ActionDialog
	 * @param title Title of dialog
	 * @param message the message in the body of the dialog
	 * @param posActionButton The positive button to show in the dialog
	 */
	public ActionDialog(String title, String message,
			ActionButton posActionButton) {
		this(title, message, posActionButton, null, null);
	}
	
	/**
	 * Create a new ActionDialog
	 * @param title Title of dialog
	 * @param message the message in the body of the dialog
	 * @param posActionButton The positive button to show in the dialog
	 * @param negActionButton The negative button to show in the dialog
	 */
	public ActionDialog(String title, String message,
			ActionButton posActionButton, ActionButton negActionButton) {
		this(title, message, posActionButton, negActionButton, null);
	}
	
	/**
	 * Create a new ActionDialog
	 * @param title Title of dialog
	 * @param message the message in the body of the dialog
	 * @param posActionButton The positive button to show in the dialog
	 * @param negActionButton The negative button to show in the dialog
	 * @param neuActionButton The nutral button to show in the dialog
	 */
	public ActionDialog(String title, String message, 
			ActionButton posActionButton, ActionButton negActionButton,
			ActionButton neuActionButton) {
		super();
		this.title = title;
		this.message = message;
		this.posActionButton = posActionButton;
		this.negActionButton = negActionButton;
		this.neuActionButton = neuActionButton;
	}

	/**
	 * the Title of dialog
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * the message in the body of the dialog
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The positive button
	 * @return the posActionButton
	 */
	public ActionButton getPosActionButton() {
		return posActionButton;
	}

	/**
	 * The negative button
	 * @return the negActionButton, may be null
	 */
	public ActionButton getNegActionButton() {
		return negActionButton;
	}

	/**
	 * The nutral button
	 * @return the neuActionButton, may be null
	 */
	public ActionButton getNeuActionButton() {
		return neuActionButton;
	}

	/**
	 * Null fields are left out rather than written as null. Each button is stored as its own JSON
	 * text inside a string value, which is why buildResponseDialog parses each button string a
	 * second time.
	 */
	private String toJSONString() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		if (title != null) {
			jsonObject.put("title", title);
		}
		if (message != null) {
			jsonObject.put("message", message);
		}
		if (posActionButton != null) {
			jsonObject.put("posActionButton", posActionButton.toString());
		}
		if (negActionButton != null) {
			jsonObject.put("negActionButton", negActionButton.toString());
		}
		if (neuActionButton != null) {
			jsonObject.put("neuActionButton", neuActionButton.toString());
		}
		return jsonObject.toString();
	}
	
	@Override
	public String toString() {
		// Falls back to Object.toString when the JSON cannot be built, so this never returns null.
		String retutn = super.toString();
		try {
			retutn = toJSONString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		return retutn;
	}
	
	/**
	 * Returns null on any failure, including null or malformed input. A missing key only leaves
	 * that field null. A button whose text holds neither label nor action comes back null while
	 * the dialog is still built.
	 */
	public static ActionDialog buildResponseDialog(String jsonString){
		ActionDialog dialog	= null;
		String title = null;
		String message = null;
		ActionButton posActionButton = null;
		ActionButton negActionButton = null;
		ActionButton neuActionButton = null;
		String jsonPosActionButton = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if(jsonObject.has("title")){
				title = jsonObject.getString("title");
			}
			if(jsonObject.has("message")){
				message = jsonObject.getString("message");
			}
			if(jsonObject.has("posActionButton")){
				jsonPosActionButton = jsonObject.getString("posActionButton");
				posActionButton = buildActionButton(jsonPosActionButton);
			}
			if(jsonObject.has("negActionButton")){
				jsonPosActionButton = jsonObject.getString("negActionButton");
				negActionButton = buildActionButton(jsonPosActionButton);
			}
			if(jsonObject.has("neuActionButton")){
				jsonPosActionButton = jsonObject.getString("neuActionButton");
				neuActionButton = buildActionButton(jsonPosActionButton);
			}
			dialog = new ActionDialog(title, message, posActionButton, negActionButton, neuActionButton);
		} catch (Exception e) {
			// Do nothing
		}
		return dialog;
	}
	
	/**
	 * Returns null when parsing fails or when neither "label" nor "action" is present, so "{}"
	 * yields no button.
	 */
	public static ActionButton buildActionButton(String jsonString){
		ActionButton posActionButton = null;
		String label = null;
		String action = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if(jsonObject.has("label")){
				label = jsonObject.getString("label");
			}
			if(jsonObject.has("action")){
				action = jsonObject.getString("action");
			}
			if(label != null || action != null){
				posActionButton = new ActionButton(label, action);
			}
		} catch (Exception e) {
			// Do nothing
		}
		return posActionButton;
	}
	
	public static class ActionButton{
		/**
		 * The button label 
		 * Examples:OK, REGISTER, CANCEL, NEVER MIND, SEND, etc...
		 */
		private final String label;
		/**
		 * what to do when push the button
		 */
		private final String action;
		
		public ActionButton(String label, String action) {
			super();
			this.label = label;
			this.action = action;
		}

		/**
		 * The button label 
		 * Examples:OK, REGISTER, CANCEL, NEVER MIND, SEND, etc...
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Action to do when the button is press
		 * @return the action
		 */
		public String getAction() {
			return action;
		}
		
		/**
		 * Keys must match those read by buildActionButton, or a round trip loses the field.
		 */
		private String toJSONString() throws JSONException{
			JSONObject jsonObject = new JSONObject();
			if (label != null) {
				jsonObject.put("label", label);
			}
			if (action != null) {
				jsonObject.put("action", action);
			}
			return jsonObject.toString();
		}
		
		@Override
		public String toString() {
			String retutn = super.toString();
			try {
				retutn = toJSONString();
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}
			return retutn;
		}
	}
}
