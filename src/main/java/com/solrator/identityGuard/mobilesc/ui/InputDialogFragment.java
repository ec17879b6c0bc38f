/*
 * Shows a modal text prompt whose input rules depend on DialogType: masked and length-capped for
 * PIN and password, length-capped for an identity name. Callers pass title, message and type
 * through setArguments before the dialog is built. The result goes to the listener set with
 * setListener, or else to the host activity, which must then implement InputDialogListener.
 * Non-blank input confirmed with OK is reported trimmed; Cancel, Back or any cancellation reports
 * null. alreadyProcessed keeps a confirmed entry from being reported twice and is reset on every
 * cancel path.
 */
package com.solrator.identityGuard.mobilesc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.solrator.identityGuard.mobilesc.R;

public class InputDialogFragment extends AppCompatDialogFragment implements TextView.OnEditorActionListener, DialogInterface.OnClickListener {

	private String message;
	private int title;
	private EditText inputField;
	/**
	 * Set once a confirmed entry has been reported; cleared on every cancel path so a later
	 * confirm is accepted.
	 */
	private boolean alreadyProcessed;
	private InputDialogListener listener;
	private DialogType dialogType;
    private int ID_1 = 1;
    public InputDialogListener getListener() {
		return listener;
	}
	public void setListener(InputDialogListener listener) {
		this.listener = listener;
	}
	/**
	 * title is read as a string resource id and message as plain text. A dialogType string must be
	 * present, and onCreateDialog needs it to match one of the three enum names so dialogType is
	 * set.
	 */
	@Override
	public void setArguments(Bundle bundle){
		super.setArguments(bundle);
		this.title = bundle.getInt("title");
		this.message = bundle.getString("message");
		
		String sdTempType = bundle.getString("dialogType");
		if (sdTempType.equals(DialogType.IDENTITY_NAME.toString())) {
			this.dialogType = DialogType.IDENTITY_NAME;
			
		}
		else if (sdTempType.equals(DialogType.PIN_PROMPT.toString())) {
			this.dialogType = DialogType.PIN_PROMPT;
		}
        else if (sdTempType.equals(DialogType.PASSWORD.toString())) {
            this.dialogType = DialogType.PASSWORD;
        }
		
	}

	/**
	 * The field is detached from its inflated parent so it can be passed to the final setView,
	 * which replaces the earlier layout and leaves the field as the dialog's only content.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.dialog_edit_text, null);
		inputField = (EditText) dialogLayout.findViewById(R.id.dialog_inputText);
		ViewGroup inputParent = (ViewGroup) inputField.getParent();
		inputParent.removeView(inputField);
        inputField.setId(ID_1);
		inputField.setSingleLine();
		inputField.setTextColor(getResources().getColor(android.R.color.black));
		if (dialogType.equals(DialogType.PIN_PROMPT)) {
			inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			// Caps entry at the maximum_pin_length resource; the PASSWORD branch uses the same
			// cap.
			inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.getResources().getInteger(R.integer.maximum_pin_length)) });
			inputField.setImeOptions(0x02000000);
			
		}
        else if (dialogType.equals(DialogType.PASSWORD)) {
            inputField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.getResources().getInteger(R.integer.maximum_pin_length)) });
            inputField.setRawInputType(3);
            inputField.setImeOptions(0x02000000);

        }
		else if (dialogType.equals(DialogType.IDENTITY_NAME)) {
			// Identity names get only a length cap and keep the default input type.
			inputField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.getResources().getInteger(R.integer.maximum_name_length)) });

		}
		final AlertDialog alertDialog =  new AlertDialog.Builder(new ContextThemeWrapper(this.getActivity(), R.style.Theme_entrust))
		.setView(dialogLayout)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Clears any typed text and reports null, so a later showing starts empty.
			public void onClick(DialogInterface dialog, int id) {
				InputDialogFragment.this.alreadyProcessed = false;
                InputDialogFragment.this.inputField.setText("");
                InputDialogListener handler = InputDialogFragment.this.listener;
                if (handler == null) {
                    handler = (InputDialogListener) InputDialogFragment.this.getActivity();
                }
                handler.onFinishedDialog(null, dialogType);
                dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Any cancellation resets alreadyProcessed, clears the field and reports null.
			@Override
			public void onCancel(DialogInterface dialog) {
                InputDialogFragment.this.alreadyProcessed = false;
                InputDialogFragment.this.inputField.setText("");
                InputDialogListener handler = InputDialogFragment.this.listener;
                if (handler == null) {
                    handler = (InputDialogListener) InputDialogFragment.this.getActivity();
                }
                handler.onFinishedDialog(null, dialogType);
                dialog.cancel();
            }
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Back is acted on only at key release, which the handler consumes; the press and all
			// other keys return false and pass through.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    InputDialogFragment.this.alreadyProcessed = false;
                    InputDialogFragment.this.inputField.setText("");
                    InputDialogListener handler = InputDialogFragment.this.listener;
                    if (handler == null) {
                        handler = (InputDialogListener) InputDialogFragment.this.getActivity();
                    }
                    handler.onFinishedDialog(null, dialogType);
                    dialog.cancel();
					return true;
				} else {
					return false;
				}
			}
		})
		.setView(inputField).create();
		// The positive button exists only once the dialog is shown, so its handler is attached
		// here. Replacing the button's own click listener means the dialog no longer closes by
		// itself on OK, which keeps it open for blank input.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                                // Blank input is ignored and the dialog stays open; for example,
                                // three spaces trim to an empty string.
                                if (InputDialogFragment.this.inputField != null && !InputDialogFragment.this.inputField.getText().toString().trim().equals("")) {
						
								InputMethodManager inputManager = 
										(InputMethodManager) InputDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(InputDialogFragment.this.inputField.getWindowToken(), 0);
								// Reports at most once until a cancel clears the flag, even if OK
								// is tapped again before the dialog closes.
								if (!InputDialogFragment.this.alreadyProcessed){
									InputDialogFragment.this.alreadyProcessed = true;
                                    InputDialogListener handler = InputDialogFragment.this.listener;
                                    if (handler == null) {
                                        handler = (InputDialogListener) InputDialogFragment.this.getActivity();
                                    }
                                    // Trimmed, so " 1234 " is reported as "1234".
                                    handler.onFinishedDialog(InputDialogFragment.this.inputField.getText().toString().trim(), dialogType);

									alertDialog.dismiss();
									alertDialog.cancel();
								}
							
						}
					}
				});
				
			}
		});
        // Forces the soft keyboard visible whenever the field gains focus.
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Only the buttons or Back close the dialog; a tap outside it does nothing.
        alertDialog.setCanceledOnTouchOutside(false);
		// On API 28 and later the field is focused up front, which through the focus listener
		// above also shows the keyboard.
		if ( !inputField.hasFocus() && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.P ) {
            inputField.requestFocus();
        }
        return alertDialog;
	}

	/**
	 * On the Done editor action the text is reported untrimmed and the dialog dismissed; this path
	 * checks neither for blank input nor alreadyProcessed. Other actions return false so default
	 * handling continues.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		if (EditorInfo.IME_ACTION_DONE == actionId) {
			InputDialogListener handler = this.listener;
			if (handler == null) {
				
				handler = (InputDialogListener) getActivity();
			}
			handler.onFinishedDialog(this.inputField.getText().toString(), this.dialogType);
			this.dismiss();
			return true;

		}

		return false;
	}

	/**
	 * For dialogs that route clicks here: the positive button reports trimmed text, any other
	 * button reports null, and only the first click after a reset is reported.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
		if (!this.alreadyProcessed){
			this.alreadyProcessed = true;
			InputDialogListener handler = this.listener;
			if (handler == null) {
				handler = (InputDialogListener) getActivity();
			}

			if (which == DialogInterface.BUTTON_POSITIVE) {
				handler.onFinishedDialog(this.inputField.getText().toString().trim(), this.dialogType);
				dialog.dismiss();
				dialog.cancel();

			} else {
				handler.onFinishedDialog(null, this.dialogType);
				dialog.cancel();
			}
		}

	}

	/**
	 * Receives the entered text, or null when the user backed out, together with the type that was
	 * asked for.
	 */
	public interface InputDialogListener{
		void onFinishedDialog(String inputText, DialogType dialogType);
	}

	public enum DialogType {
        IDENTITY_NAME,
        PIN_PROMPT,
        PASSWORD
    }

}
