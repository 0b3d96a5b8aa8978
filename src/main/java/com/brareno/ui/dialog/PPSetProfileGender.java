/*
 * Shows a two-choice gender picker and saves the tapped choice. init loads the current gender from
 * PPCore and preselects its row. A tap on the male or female row saves through setProfileGender.
 * Every exit path (API success, API error, back key, close icon) finishes the dialog first. It
 * then reports to whatever CallbackManager.getAndRemove returns for OPEN_PROFILE, and calls
 * invokeOnViewClose. btnClickedFlag blocks a second save while one is pending.
 */
package com.brareno.ui.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.HashMap;

public class PPSetProfileGender extends PPWhiteBaseDialog {

	/**
	 * Set by the first row tap and cleared only through btnRelease, so taps on either row are
	 * ignored until the save request answers.
	 */
	boolean btnClickedFlag = false;
	/**
	 * Clears the flag 300 ms later through a post on titleView, so a tap that lands right after
	 * the answer is still dropped.
	 */
	private void btnRelease(){
		titleView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				btnClickedFlag = false;
			}
		}, 300);
    }

	@Override
	protected int getContentId() {
		return R.layout.pp_white_diag_set_profile_gender;
	}

	@Override
	protected void init() {
		// 기존 성별 표시
		PPCore.getInstance().getProfileGender(new ApiCallbackAdapter<HashMap<String, String>>() {
			@Override
			public void onSuccess(HashMap<String, String> result) {
				// Only "M" or "F" preselects a row; a missing key or any other value leaves both
				// rows unselected.
				String gender = result.get("gender");
				if(gender != null){
					if (result.get("gender").equals("M")) {
						LinearLayout profileMale = (LinearLayout)findViewById(R.id.profile_male);
						profileMale.setSelected(true);
					} else 	if (result.get("gender").equals("F")) {
						LinearLayout profileFemale = (LinearLayout)findViewById(R.id.profile_female);
						profileFemale.setSelected(true);
					}
				}
			}
			
			// A failed lookup only means nothing is preselected; the rows still work.
			@Override
			public void onError(Throwable e) {
				// Don't do anything
			}
		});
	}
	
	/** Call SetGender Api with required parameters. */
	private void setGenderCall(final String gender) {

		PPCore.getInstance().setProfileGender(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				// The result sent on is a JSON object built by concatenation, e.g. gender "F"
				// gives {"gender":"F"}.
				btnRelease();
				finish();
				JSONManager.invokeOnProfile("gender", "{\"gender\":\""+gender+"\"}", CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}

			@Override
			public void onError(Throwable e) {
				btnRelease();
				finish();
				// false marks an API failure with its exception, unlike the back and close paths,
				// which pass true and no exception.
				JSONManager.invokeOnProfileFail("gender", false, e, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}
		}, gender);
	}

	@Override
	public void onBackPressed() {
		finish();
		JSONManager.invokeOnProfileFail("gender", true, null, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
		// success or error, the dialog should be closed.
		JSONManager.invokeOnViewClose(5);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // When the check fails the dialog finishes before any view lookup, so no listener is ever
        // attached.
        if(Utility.checkValidInstance(true) == false) {
        	finish();
        	return;
        }

		setTitle(getString(R.string.pp_profile_gender));

		// adjust screen size
		ViewGroup baseLayout = (ViewGroup) findViewById(R.id.pp_base_layout);
		// The cast requires pp_base_layout to sit in a FrameLayout. The gender-specific dimensions
		// and centered gravity then replace the layout file's size.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) baseLayout
				.getLayoutParams();

		params.width = getResources().getDimensionPixelSize(
				R.dimen.pp_white_base_gender_dialog_width);
		params.height = getResources().getDimensionPixelSize(
				R.dimen.pp_white_base_gender_dialog_height);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		baseLayout.setLayoutParams(params);

		titleView.setCloseImageClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				JSONManager.invokeOnProfileFail("gender", true, null, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}
		});
		
		final LinearLayout profileMale = (LinearLayout) findViewById(R.id.profile_male);
		profileMale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag makes the save run once per pending request, whichever row is tapped.
				if(!btnClickedFlag){
					btnClickedFlag = true;
					setGenderCall("M");
				}
			}
		});
		
		final LinearLayout profileFemale = (LinearLayout) findViewById(R.id.profile_female);
		profileFemale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!btnClickedFlag){
					btnClickedFlag = true;
					setGenderCall("F");
				}
			}
		});
		
	}

}
