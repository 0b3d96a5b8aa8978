/*
 * Edits the profile nickname. Input is capped at 12 characters by a length filter plus
 * NonSpaceInputFilter, and OK requires at least 2. A save goes through setProfileNickname, then
 * getProfileNickname reloads the stored value. The reloaded map is sent as JSON to the
 * OPEN_PROFILE callback, alongside invokeOnProfileChange. An ApiFailException on save keeps the
 * dialog open with a message so the user can retry. Other failures, the back key and the close
 * icon finish the dialog and report failure.
 */
package com.brareno.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.HashMap;

public class PPSetProfileNickname extends PPWhiteBaseDialog {

	/**
	 * Set on OK tap and released by btnRelease after a too-short alert, a failed save, or the
	 * reload answer, so one request runs at a time.
	 */
	boolean btnClickedFlag = false;
	/**
	 * Posts through editNickname, so it relies on onCreate having assigned that field.
	 */
	private void btnRelease(){
		editNickname.postDelayed(new Runnable() {
			
			@Override
			public  void run() {
				btnClickedFlag = false;
			}
		}, 300);
    }
	
	@Override
	protected int getContentId() {
		return R.layout.pp_white_diag_set_profile_nickname;
	}

	@Override
	protected void init() {
		// No initialization required
	}
	
	/** Call SetNickname Api with required parameters. */
	private void setNickNameCall(final String newNickname)
	{
		PPCore.getInstance().setProfileNickname(new ApiCallbackAdapter<Boolean>() {
			@Override
			public void onSuccess(Boolean result) {
				
				// The reloaded map, not newNickname, is what the OPEN_PROFILE callback receives,
				// serialized by Gson. invokeOnProfileChange still gets the typed text.
				PPCore.getInstance().getProfileNickname(new ApiCallbackAdapter<HashMap<String, String>>() {
					@Override
					public void onError(Throwable e) {
						// Both reload outcomes close the dialog, since the save itself already
						// succeeded.
						btnRelease();
						finish();
						JSONManager.invokeOnProfileFail("nickname", false, e, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
						// success or error, the dialog should be closed.
						JSONManager.invokeOnViewClose(5);
					}
					
					@Override
					public void onSuccess(HashMap<String, String> result) {
						btnRelease();
						finish();
						
						JSONManager.invokeOnProfile(
								"nickname", Util.getGson().toJson(result), 
								CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
						JSONManager.invokeOnProfileChange(newNickname, null, false);
						
						// success or error, the dialog should be closed.
						JSONManager.invokeOnViewClose(5);
					}
				});
			}

			@Override
			public void onError(Throwable e) {
				// Released before branching so a user shown the error message can correct the name
				// and tap OK again.
				btnRelease();
				// If the error is ApiFailException, then display appropriate dialog message
				if (e instanceof ApiFailException) {
					ApiFailException exp = (ApiFailException) e;
					// A null message falls back to showErrorDialog; either way the dialog stays
					// open.
					String errMessage = Utility.getLoginErrorString(getApplicationContext(), exp);
	        		
	        		if (errMessage != null) {
	        			// Display the error message
	        			UIHelper.showAlertDialog(PPSetProfileNickname.this, errMessage);
	        		} else {
	        			// Default error message handling
	        			showErrorDialog(e);
	        		}
				} else {
					// Non-API failures end the dialog and report false with the exception, unlike
					// the cancel paths, which pass true.
					finish();
					JSONManager.invokeOnProfileFail("nickname", false, e, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
					// success or error, the dialog should be closed.
					JSONManager.invokeOnViewClose(5);
				}
			}
		}, newNickname);
	}
	
	EditText editNickname;
	@Override
	public void onBackPressed() {
		finish();
		JSONManager.invokeOnProfileFail("nickname", true, null, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
		// success or error, the dialog should be closed.
		JSONManager.invokeOnViewClose(5);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if(Utility.checkValidInstance(true) == false) {
        	finish();
        	return;
        }

		setTitle(getString(R.string.pp_profile_nickname));

		editNickname = (EditText) findViewById(R.id.edit_profile_nickname);
		
		editNickname.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED | EditorInfo.IME_FLAG_NO_EXTRACT_UI); 
		editNickname.setInputType(InputType.TYPE_CLASS_TEXT); 
		// The cap holds typing to 12 characters, and the OK check rejects fewer than 2, so sent
		// nicknames are 2 to 12 characters long.
		editNickname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12),new NonSpaceInputFilter()});

		// adjust screen size
		ViewGroup baseLayout = (ViewGroup) findViewById(R.id.pp_base_layout);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) baseLayout
				.getLayoutParams();

		params.width = getResources().getDimensionPixelSize(
				R.dimen.pp_white_base_nickname_dialog_width);
		params.height = getResources().getDimensionPixelSize(
				R.dimen.pp_white_base_nickname_dialog_height);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		baseLayout.setLayoutParams(params);
		
		titleView.setCloseImageClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before finishing, so it is not left showing over the
				// screen behind.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(editNickname.getWindowToken(), 0);
				finish();
				JSONManager.invokeOnProfileFail("nickname", true, null, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}
		});
		
		Button btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!btnClickedFlag){
					btnClickedFlag = true;
					final String newNickname = editNickname.getText().toString();

					// Example: "a" shows the minimum-length alert and releases the flag, while
					// "ab" is sent to setNickNameCall.
					if (newNickname.length() < 2) {
						UIHelper.showAlertDialog(PPSetProfileNickname.this,
								getString(R.string.pp_pmang_error_msg_illegal_nickname_min));
						btnRelease();
					} else {
						// Set nick name
						setNickNameCall(newNickname);
					}
					
				}
			}
		});
	}


}
