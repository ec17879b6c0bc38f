/*
 * Shows the security-challenge tab, either as a placeholder prompt or as a filled-in result
 * screen. onCreateView asks the main activity for its stored result map; when there is none it
 * builds the placeholder, otherwise it clears the activity's copy and renders the result from the
 * map. The map is also kept in resultMap so that onPrepareOptionsMenu can decide which menu items
 * and up navigation to show. Map keys and the date pattern come from the lkup table, which the
 * static initializer builds before any instance exists.
 */
package com.solrator.identityGuard.mobilesc;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeData;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class SecurityChallengeTabFragment extends SherlockFragment {

	private Map<String, Object> resultMap;
	
	private View getSecurityChallengeResultView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.activity_challenge_response, container, false);

		TextView titleView;
		TextView responseMessageView;

		titleView = (TextView) mainLayout.findViewById(R.id.titleView);
		titleView.setText(R.string.result_title);

		boolean debug = SmartCredentialMainActivity.debugFlag;
		
		String identityName;
		ChallengeResult challengeResult;
		ChallengeData challengeData;

		// Index 0 keys the identity, 3 the result and 2 the challenge data, and index 1 is the
		// date pattern. All three looked-up values must be non-null, since methods are called on
		// each without checks.
		SmartCredentialIdentity identity = (SmartCredentialIdentity) resultMap
				.get(lkup[0]);

		challengeResult = (ChallengeResult) resultMap
				.get(lkup[3]);
		challengeData = (ChallengeData) resultMap.get(lkup[2]);

		// Identity name
		identityName = identity.getName();
		TextView identityNameView = (TextView) mainLayout.findViewById(R.id.identityNameView);
		identityNameView.setTextSize(20.0F);
		identityNameView.setTypeface(null, Typeface.BOLD);
		identityNameView.setTextColor(Color.BLACK);
		identityNameView.setText(identityName);

		// Response messages
		responseMessageView = (TextView) mainLayout.findViewById(R.id.responseTextView);
		responseMessageView.setTextSize(20.0F);
		// The message has precedence: a non-empty message is shown as is. Otherwise non-empty
		// threat attributes pick a warning_legit text and their absence a phishing_detected text,
		// each with the reason when it is non-empty. For example, message "", two threat
		// attributes and reason null gives warning_legit with origin and identity name.
		if (challengeResult.getMessage() != null
				&& !challengeResult.getMessage().equals("")) {
			responseMessageView.setText(challengeResult.getMessage());
		} else if (challengeResult.getThreatAttributes() != null && challengeResult.getThreatAttributes().size() > 0) {
			if (challengeResult.getReason() != null
					&& !challengeResult.getReason().equals("")) {
				responseMessageView.setText(getString(
						R.string.warning_legit_with_reason,
						challengeResult.getReason(),
						challengeResult.getOrigin(), identityName));
			} else {
				responseMessageView.setText(getString(
						R.string.warning_legit, challengeResult
								.getOrigin(), identityName));
			}
		} else if (challengeResult.getReason() != null
				&& !challengeResult.getReason().equals("")) {
			responseMessageView.setText(getString(
					R.string.phishing_detected_with_reason,
					challengeResult.getReason(),
					challengeResult.getOrigin(), identityName
				));
		} else { // No unusual threat attributes
			responseMessageView.setText(getString(
					R.string.phishing_detected, challengeResult
							.getOrigin(), identityName));
		}
		((TextView) mainLayout.findViewById(R.id.threatAttrLabel))
		.setTextSize(20.0F);
		((TextView) mainLayout.findViewById(R.id.threatAttrText))
		.setTextSize(20.0F);
		((TextView) mainLayout
				.findViewById(R.id.challengeResultLabel))
				.setTextSize(20.0F);
		TextView challengeResultText = (TextView) mainLayout.findViewById(R.id.challengeResultText);
		challengeResultText.setTextSize(20.0F);
		// Threat attributes outrank an error, so a result that has both is flagged suspicious
		// rather than invalid.
		if (challengeResult.getThreatAttributes() != null
				&& challengeResult.getThreatAttributes().size() > 0) {
			challengeResultText.setText(getResources().getText(
					R.string.suspicious_flag));
		} else if(challengeResult.getError() != null){
			challengeResultText.setText(getResources().getText(
					R.string.invalid_flag));	
		} else{
			challengeResultText.setText(getResources().getText(
					R.string.valid_flag));
		}

		// Date
		TextView dateView = (TextView) mainLayout.findViewById(R.id.dateView);
		dateView.setTextSize(20.0F);
		// The date shown is the moment the view is built, not a time carried in the result.
		Date currentDate = new Date(
				System.currentTimeMillis());
		String dateString = new SimpleDateFormat(lkup[1])
				.format(currentDate);
		dateView.setText(dateString);
		

		// Challenge status
		TextView challengeStatusView = (TextView) mainLayout
				.findViewById(R.id.challengeStatusTextView);
		challengeStatusView.setTextSize(20.0F);
		ImageView challengeStatusImageView = (ImageView) mainLayout
				.findViewById(R.id.challengeStatusImageView);
		// A value other than these four leaves the status text and image as the layout defines
		// them.
		if (challengeData.equals(ChallengeData.CANCEL)) {
			challengeStatusView.setText(getString(R.string.status_cancel));
			challengeStatusImageView.setImageResource(R.drawable.ic_action_cancel);
		} else if (challengeData.equals(ChallengeData.CONCERN)) {
			challengeStatusView.setText(getString(R.string.status_concern));
			challengeStatusImageView.setImageResource(R.drawable.ic_action_alert_warning);
		} else if (challengeData.equals(ChallengeData.CONFIRM)) {
			challengeStatusView.setText(getString(R.string.status_confirm));
			challengeStatusImageView.setImageResource(R.drawable.ic_action_alert_confirmation);
		} else if (challengeData.equals(ChallengeData.ERROR)) {
			challengeStatusView.setText(getString(R.string.status_error));
			challengeStatusImageView.setImageResource(R.drawable.ic_action_error);
		}

		// Phishing attacks
		if (challengeResult.getThreatAttributes() != null
				&& challengeResult.getThreatAttributes().size() > 0) {
			TableLayout tableLayout = (TableLayout) mainLayout
					.findViewById(R.id.phishingAttacksTable);
			// count is above zero for every row but the first, so separators fall only between
			// rows: three attributes give row, separator, row, separator, row.
			int count = 0;
			for (Map.Entry<String, String> entry : challengeResult.getThreatAttributes()
					.entrySet()) {
				addRow(inflater, tableLayout, entry.getKey(),
						entry.getValue(), (count > 0));
				// In debug mode the loop stops after the first row, before count grows, and the
				// block below then hides the whole section anyway.
				if(debug) break;
				count++;
			}
			if (debug) {
				((TextView) mainLayout.findViewById(R.id.phishingAlertsSectionHeading)).setVisibility(View.GONE);
				((LinearLayout) mainLayout.findViewById(R.id.phishingAlertsTable)).setVisibility(
						View.GONE);
			}

		} else {
			((TextView) mainLayout.findViewById(R.id.phishingAlertsSectionHeading)).setVisibility(View.GONE);
			((LinearLayout) mainLayout.findViewById(R.id.phishingAlertsTable)).setVisibility(
					View.GONE);
		}

		RelativeLayout spinnerLayout = (RelativeLayout) mainLayout
				.findViewById(R.id.spinnerLayout);
		spinnerLayout.setVisibility(View.GONE);
		
		// Needed so the activity calls onPrepareOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		return mainLayout;
	}
	
	
	/**
	 * savedInstanceState is not read; the message is placed in a ScrollView created in code so it
	 * can scroll inside imageLayout.
	 */
	private View getDefaultChallengeTabView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(R.layout.default_with_cancel_option,
				container, false);
		LinearLayout imgLayout = (LinearLayout) mainLayout.findViewById(R.id.imageLayout);
		ScrollView lockImgScrollView = new ScrollView(getSherlockActivity());
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    int margin  = getResources().getInteger(R.integer.layoutMargin);
	    // The top margin is doubled: a layoutMargin of 8 gives 8, 16, 8, 8 for left, top, right,
	    // bottom.
	    params.setMargins(margin, margin*2, margin, margin);
	    lockImgScrollView.setLayoutParams(params);
	    imgLayout.addView(lockImgScrollView);
		
	    TextView textView = new TextView(getSherlockActivity());
	    textView.setText(R.string.pre_security_challenge_screen_message);
	    textView.setTextAppearance(getSherlockActivity(), R.style.defaultImgText);
	    lockImgScrollView.addView(textView);
		
		setHasOptionsMenu(true);
		return mainLayout;
	}
	
	/**
	 * The table is passed as parent only so the inflated layout params resolve; attachToRoot is
	 * false, so each view is added explicitly, separator first.
	 */
	private void addRow(LayoutInflater inflater, TableLayout tableLayout,
			String key, String value, boolean isRowAdditionalRow) {

		if (isRowAdditionalRow) {
			View separator = inflater
					.inflate(R.layout.separator, tableLayout, false);
			tableLayout.addView(separator);
		}

		TableRow row = (TableRow) inflater.inflate(
				R.layout.phishing_alerts_table_row, tableLayout, false);
		
		TextView labelTextView = (TextView) row.findViewById(R.id.textView1);
		labelTextView.setText(key);
		labelTextView.setTextSize(18.0F);

		TextView valueTextView = (TextView) row.findViewById(R.id.textView2);
		valueTextView.setText(value);
		valueTextView.setTextSize(18.0F);

		tableLayout.addView(row);

	}
	
	/**
	 * Four strings built once per class load; lookups index them directly, so the order of entries
	 * in the initializer matters.
	 */
	private static final String[] lkup;
	
	static {
		lkup = new String[] {
				decrypt(stringToChars("")),
				decrypt(stringToChars("")),
				decrypt(stringToChars("")),
				decrypt(stringToChars(""))
		};
	}
	
	/**
	 * A char array is returned for decrypt to change in place; for input shorter than two
	 * characters the first char is XORed with 123 first.
	 */
	private static char[] stringToChars(String input) {
		char[] inputChars = input.toCharArray();
		if(inputChars.length < 2) {
			inputChars[0] ^= 123;
		}
		return inputChars;
	}
	
	/**
	 * Each char is XORed with a key chosen by its index modulo 5, cycling 33, 78, 33, 33, 123;
	 * index 7 gives 7 % 5 = 2, so key 33. The array is modified in place and the interned String
	 * is returned.
	 */
	private static String decrypt(char[] ch) {
		int limit = ch.length;
		int xorVal = 0;
		for ( int i = 0; limit > i; i += 1 ) {
			switch(i % 5) {
			case 0: xorVal = 33; break;
			case 1: xorVal = 78; break;
			case 2: xorVal = 33; break;
			case 3: xorVal = 33; break;
			default: xorVal = 123; break;
			}
			ch[i] ^= xorVal;
		}
		return new String(ch).intern();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity's result is read on every view creation, so the tab shows the result only
		// once: the activity copy is reset right after, and the next creation falls back to the
		// placeholder.
		resultMap = ((SmartCredentialMainActivity) getSherlockActivity())
				.getSecurityChallengeResult();
		View view = null;
		if (resultMap == null) {
			view = getDefaultChallengeTabView(inflater, container, savedInstanceState);
		} else {
			((SmartCredentialMainActivity) getSherlockActivity()).resetSecurityChallengeResult();
			view = getSecurityChallengeResultView(inflater, container, savedInstanceState);
		}
		
		return view;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		// The menu must contain all these ids, because each findItem result is used without a null
		// check.
		MenuItem menuItem = menu.findItem(R.id.actually_verify_transaction);
		menuItem.setEnabled(true);
		menuItem.setVisible(true);
		
		menuItem = menu.findItem(R.id.simulate_transaction);
		menuItem.setEnabled(false);
		menuItem.setVisible(false);
		
		menuItem = menu.findItem(R.id.get_transaction_data);
		menuItem.setEnabled(false);
		menuItem.setVisible(false);

		// With no result, home is hidden and up navigation is off unless debugFlag is set; with a
		// result, up is always enabled.
		if (resultMap == null) {
			menuItem = menu.findItem(R.id.home);
			menuItem.setEnabled(false);
			menuItem.setVisible(false);
			
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			if (SmartCredentialMainActivity.debugFlag) getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {		
		super.onStart();
	}
}
