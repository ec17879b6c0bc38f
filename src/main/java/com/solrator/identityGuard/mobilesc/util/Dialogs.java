package com.solrator.identityGuard.mobilesc.util;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.solrator.identityGuard.mobilesc.R;

/**
 * Common dialog methods
 */
public class Dialogs {
	/**
	 * Shared finish for the displayMessage variants. A negative titleId selects the error style:
	 * default error title and alert icon. Any other value is used as the title resource with the
	 * info icon.
	 */
	private static Dialog constructDialog(Context context, Builder alertBuilder,
                                          int titleId, DialogInterface.OnClickListener listener) {

		// displayAlert passes -1 to reach the error title.
		alertBuilder.setTitle(titleId < 0 ? R.string.error_dialog_title : titleId )
		.setIcon(titleId < 0 ? 
				android.R.drawable.ic_dialog_alert :
					android.R.drawable.ic_dialog_info)
					.setPositiveButton(context.getString(android.R.string.ok), listener );
		// show() both creates and displays the dialog. The cancel flags are then set on the shown
		// dialog, so neither the back key nor an outside touch dismisses it; only the OK button
		// does.
		Dialog dialog = alertBuilder.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * TextView variant, for content that needs more than a plain message string.
	 */
	private static Dialog displayMessage(Context context, TextView content, int titleId,
                                         DialogInterface.OnClickListener listener) {
		// Wrapping the caller's context applies the app theme to the dialog whatever theme that
		// context carries.
		ContextThemeWrapper cw = new ContextThemeWrapper( context, R.style.Theme_entrust);
		Builder alertBuilder = new Builder(cw);
		alertBuilder.setView(content);
		return constructDialog(context, alertBuilder, titleId, listener);
	}
	
	private static Dialog displayMessage(Context context, String message, int titleId,
                                         DialogInterface.OnClickListener listener) {
		ContextThemeWrapper cw = new ContextThemeWrapper( context, R.style.Theme_entrust);
		Builder alertBuilder = new Builder(cw);
		alertBuilder.setMessage(message);
		return constructDialog(context, alertBuilder, titleId, listener);
	}

	/** Displays an error message using a dialog.
	 * 
	 * @param context Context for the alert dialog.
	 * @param message message to display
	 */
	public static Dialog displayAlert(Context context, String message) {
		// The default listener only dismisses, so the caller gets no callback.
		return displayMessage(context, message, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} });
	}
	
	/** Displays an error message using a dialog.
	 * 
	 * @param context Context for the alert dialog.
	 * @param message message to display
	 * @param listener listener for when button clicked on dialog
	 */
	public static Dialog displayAlert(Context context, String message,
                                      DialogInterface.OnClickListener listener ) {
		return displayMessage( context, message, -1, listener );
	}

	/** Displays a message using a dialog.
	 * 
	 * @param context Context for the alert dialog.
	 * @param message message to display
	 * @param titleId Id for string to use as title
	 */
	public static Dialog displayInfo(Context context, String message, int titleId) {
		return displayMessage(context, message, titleId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} });
	}
	
	/** Displays a message using a dialog.
	 * 
	 * @param context Context for the alert dialog.
	 * @param message message to display
	 * @param titleId Id for string to use as title
	 * @param listener listener for the "Ok" click
	 */
	public static Dialog displayInfo(Context context, String message,
                                     int titleId, DialogInterface.OnClickListener listener) {
		return displayMessage(context, message, titleId, listener );
	}
	
	/** Displays a message using a dialog.
	 * 
	 * @param context Context for the alert dialog.
	 * @param contentView text to display
	 * @param titleId Id for string to use as title
	 */
	public static Dialog displayInfo(Context context, TextView contentView,
                                     int titleId ) {
		return displayMessage(context, contentView, titleId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} });
	}
	
	/**
	 * The same listener receives both buttons; distinguish them by the which argument. yesNo
	 * selects the on/off switch labels instead of OK/Cancel.
	 */
	private static Dialog askConfirm(Context context, String message, 
                                     DialogInterface.OnClickListener listener,
                                     boolean yesNo) {
		ContextThemeWrapper cw = new ContextThemeWrapper( context, R.style.Theme_entrust);
		Builder alertBuilder = new Builder(cw);
		alertBuilder.setMessage(message)
		.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(context.getString(
				yesNo?R.string.labeled_switch_on:android.R.string.ok),
						listener )
		.setNegativeButton(context.getString(yesNo?R.string.labeled_switch_off:android.R.string.cancel), 
				listener);
		// This is set on the builder before show(), so the back key and outside touches do not
		// close the dialog. Only the two buttons can.
		alertBuilder.setCancelable(false);
		return alertBuilder.show();
	}

	/**
	 * Same as the other askConfirm, but with a literal title string instead of the dialog_confirm
	 * resource.
	 */
	private static Dialog askConfirm(Context context, String message, String title,
                                     DialogInterface.OnClickListener listener,
                                     boolean yesNo) {
		ContextThemeWrapper cw = new ContextThemeWrapper( context, R.style.Theme_entrust);
		Builder alertBuilder = new Builder(cw);
		alertBuilder.setMessage(message)
		.setTitle(title)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(context.getString(
				yesNo?R.string.labeled_switch_on:android.R.string.ok),
						listener )
		.setNegativeButton(context.getString(yesNo?R.string.labeled_switch_off:android.R.string.cancel), 
				listener);
		alertBuilder.setCancelable(false);
		return alertBuilder.show();
	}

	/**
	 * Displays a Yes/No confirmation dialog
	 * @param message String message to display
	 * @param listener listener for yes/no selection
	 */
	public static Dialog askYesNo(Context context, String message, DialogInterface.OnClickListener listener) {
		return askConfirm(context,
				message,
				listener, true);
	}

	/**
	 * Displays an OK/Cancel confirmation dialog
	 * @param message String message to display
	 * @param listener listener for ok/cancel selection
	 */
	public static Dialog askOkCancel(Context context,
                                     String message, DialogInterface.OnClickListener listener) {
		return askConfirm(context,
				message,
				listener, false);
	}
	
	/**
	 * Displays a Yes/No confirmation dialog
	 * @param message String message to display
	 * @param title title of Dialog
	 * @param listener listener for yes/no selection
	 */
	public static Dialog askYesNo(Context context, String message, String title,
                                  DialogInterface.OnClickListener listener) {
		return askConfirm(context,
				message, title,
				listener, true);
	}
	
	/** Displays an OK confirmation dialog
	 * @param message String message to display
	 * @param listener listener for ok selection
	 */
	public static Dialog askOk(Context context, String message, DialogInterface.OnClickListener listener) {
		return askOk(context, message, listener, true);
	}
	
	/**
	 * A single OK button titled with dialog_confirm. The listener is the only response to the tap.
	 */
	private static Dialog askOk(Context context, String message, 
                                DialogInterface.OnClickListener listener, boolean yesNo) {
		ContextThemeWrapper cw = new ContextThemeWrapper( context, R.style.Theme_entrust);
		Builder alertBuilder = new Builder(cw);
		alertBuilder.setMessage(message)
		.setTitle(R.string.dialog_confirm)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(context.getString(
				android.R.string.ok),
						listener );
		alertBuilder.setCancelable(false);
		return alertBuilder.show();
	}
	
	/** Displays a message;
	 * 
	 * @param context to use for dialog 
	 * @param message message to display
	 */
	public static Dialog displayInfo(Context context, String message) {
		// Built directly rather than through constructDialog, so the dialog has no title and no
		// icon.
		ContextThemeWrapper cw = new ContextThemeWrapper( context, R.style.Theme_entrust);
		Builder alertBuilder = new Builder(cw);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} });
		Dialog dialog = alertBuilder.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
}
