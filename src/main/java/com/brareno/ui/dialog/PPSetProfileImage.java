/*
 * Lets the user pick a new profile image and uploads it with UIHelper.uploadImage. Sources are a
 * grid of bundled drawables, plus the image library or camera when
 * PPImpl.enableCameraGalleryProfile is true. Grid taps build an ImageLibraryItem directly, and
 * library and camera picks come back through onActivityResult; both paths end in uploadImage. The
 * upload result, the back key and the close icon each finish the dialog and report to the
 * OPEN_PROFILE callback before invokeOnViewClose. calculateColumnWidth and getNumGridColumns size
 * the cells so each image is square.
 */
package com.brareno.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.ImageGetter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.ImageLibraryItem;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PPSetProfileImage extends PPWhiteBaseDialog {

	/**
	 * Assigned in onCreate; the sizing helpers and the adapter read it, so they work only after
	 * that assignment.
	 */
	GridView gvImage;
	/**
	 * Shared by grid, album and camera taps. Grid taps never release it, while album and camera
	 * taps release it 300 ms later through btnRelease.
	 */
	boolean btnClickedFlag = false;
	private void btnRelease(){
		titleView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				btnClickedFlag = false;
			}
		}, 300);
    }
	
	
	
	/**
	 * On API 16+ asks the GridView for its column width. Older versions derive it from the
	 * measured width, or return -1 while the grid is unlaid (width 0). Example: width 400 px,
	 * spacing 10 px, 3 columns gives (400 - 2*10) / 3 = 126 px.
	 */
	@SuppressLint("NewApi")
	private int calculateColumnWidth() {
		int columnWidth = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			columnWidth = gvImage.getColumnWidth();
		} else {
			if (gvImage.getWidth() == 0) {
				columnWidth = -1;
			} else {
				int horizontalSpace = getResources().getDimensionPixelSize(
						R.dimen.pp_white_base_grid_hspace);
				int numColumns = getNumGridColumns();
				columnWidth = (gvImage.getWidth() - (numColumns - 1)
						* horizontalSpace)
						/ numColumns;
			}
		}

		return columnWidth;
	}

	/** GridView내의 칼럼 수를 반환합니다. */
	private int getNumGridColumns() {
		int numCol = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numCol = gvImage.getNumColumns();
		} else {
			if (gvImage.getWidth() == 0) {
				numCol = -1;
			} else {
				int horizontalSpace = getResources().getDimensionPixelSize(
						R.dimen.pp_white_base_grid_hspace);
				int columnWidth = Utility.convertDpToPx(80, getResources());
				// Counts how many columns fit, with one column needing no trailing spacing.
				// Example: if 80 dp is 160 px, spacing is 10 px and the grid is 400 px, (400 -
				// 160) / (160 + 10) + 1 = 1 + 1 = 2.
				numCol = (gvImage.getWidth() - columnWidth)
						/ (columnWidth + horizontalSpace) + 1;
			}
		}

		return numCol;
	}
	
	/**
	 * Fills the grid with 40 drawable names: pp_user_icon_large, then pp_emoticon01 through
	 * pp_emoticon39 from the %02d format.
	 */
	private void consistGridView(){
	
		List<String> item = new ArrayList<String>();
		item.add("pp_user_icon_large");
		for(int i=1; i<40; i++)
		{
			item.add(String.format("pp_emoticon%02d",i));
		}
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pp_white_diag_set_profile_image_item, item) {
        	
        	// Cached per adapter and recomputed while it is 0 or -1. Cells bound before layout
        	// stay unsized until a later bind gets a real width.
        	int columnWidth = 0;
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if(convertView == null) {
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pp_white_diag_set_profile_image_item, parent, false);
                }
                
                ImageView imageView = (ImageView) convertView.findViewById(R.id.row_item);

                String item = getItem(position);
                // Looks the drawable up by its list name; the grid tap handler repeats the same
                // lookup to decode the bitmap for upload.
                int resId = getResources().getIdentifier(item, "drawable", getApplicationContext().getPackageName());
                imageView.setImageResource(resId);
                
                if(columnWidth <= 0) {
                	columnWidth = calculateColumnWidth();
                }
                if(columnWidth != -1) {
                	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                	// Setting the height to the column width makes each cell square.
                	params.height = columnWidth;
                	imageView.setLayoutParams(params);
                }
               
                return convertView;
               
            }

        };
        
        gvImage.setAdapter(adapter);
	}
	
	/**
	 * A null item shows an error prompt and returns, leaving the dialog open. Otherwise the
	 * upload's success or failure closes the dialog and answers the OPEN_PROFILE callback.
	 */
	private void uploadImage(ImageLibraryItem item)
    {
    	// Image Library에서 오류로 값이 안넘어올 때가 있다.
    	if (item == null) {
    		// Display an error
    		UIHelper.showConfirmDiag(PPSetProfileImage.this,
    				getString(R.string.pp_err_update_memberprofile));
    		return;
    	}  
    	UIHelper.uploadImage(item, this, new ApiCallbackAdapter<Boolean>(){

			@Override
			public void onSuccess(Boolean result) {
				finish();
				
				// Stays empty when no member is logged in, giving {"profile_img_url":""}.
				String profile_url = "";
				if(PPCore.getInstance().getLoginMember() != null) profile_url = PPCore.getInstance().getLoginMember().getProfileImgUrl(); 
				
				JSONManager.invokeOnProfile("image", "{\"profile_img_url\":\""+profile_url+"\"}", 
						CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}


			@Override
			public void onError(Throwable e) {
				finish();
				JSONManager.invokeOnProfileFail("image", false, e, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}
    	});
     }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity result handling
		super.onActivityResult(requestCode, resultCode, data);
		// request codes of the camera and the image library
		if (resultCode == RESULT_OK
				&& (requestCode == 1123125 || requestCode == 1123123)) {
			
			// onReturnImageGet may yield null, which uploadImage turns into the error prompt.
			ImageLibraryItem item = UIHelper.onReturnImageGet(this, data, requestCode); 
			uploadImage(item);
		}
	}
	
	@Override
	protected int getContentId() {
		return R.layout.pp_white_diag_set_profile_image;
	}
	
	@Override
	protected void init() {
		// Swaps in the non-scrolling base layout through the inherited layoutId.
		layoutId = R.layout.pp_white_base_noscroll_screen;
	}

	@Override
	public void onBackPressed() {
		finish();
		// true marks a user cancel; the upload onError path passes false with its exception
		// instead.
		JSONManager.invokeOnProfileFail("image", true, null, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
		JSONManager.invokeOnViewClose(5);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Utility.checkValidInstance(true) == false) {
        	finish();
        	return;
        }
		
		setTitle(getString(R.string.pp_profile_image));
		
		gvImage = (GridView) findViewById(R.id.profile_image);
		// The first grid tap sets btnClickedFlag for good, since the dialog closes when its upload
		// answers. It decodes the drawable, writes it to a temporary PNG and starts the upload.
		gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (btnClickedFlag) {
					return;
				}
				btnClickedFlag = true;
				
				String item = (String) gvImage.getAdapter().getItem(position);
				
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(item, "drawable", getApplicationContext().getPackageName()));
				ImageLibraryItem imageLibraryItem = new ImageLibraryItem(bitmap,ImageGetter.createTempPngFile(bitmap).getAbsolutePath(),0);
				
				uploadImage(imageLibraryItem);
				
			}
		});
		// Runs after the click listener is set; both only need gvImage to be assigned.
		consistGridView();
		
		
		RelativeLayout albumLayout = (RelativeLayout) findViewById(R.id.la_profile_album);
		RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.la_profile_camera);
		
		// When disabled, the album and camera rows are hidden and get no listeners, so the grid is
		// the only source.
		if (PPImpl.enableCameraGalleryProfile == false) {
			albumLayout.setVisibility(View.GONE);
			cameraLayout.setVisibility(View.GONE);
		}else{
		
			// Image Library, Camera Button
			albumLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Here the flag only debounces double taps: btnRelease clears it after 300 ms,
					// before the picked image returns.
					if(!btnClickedFlag){
						btnClickedFlag = true;
						btnRelease();
						// Call to image library
						UIHelper.openImageLibrary(PPSetProfileImage.this);
					}
				}
			});
			cameraLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!btnClickedFlag){
						btnClickedFlag = true;
						btnRelease();
						// Call to camera application
						try {
							UIHelper.openCamera(PPSetProfileImage.this);
						} catch (IOException e) {
							// An IOException from openCamera shows an error prompt and keeps the
							// dialog open for another choice.
							UIHelper.showConfirmDiag(PPSetProfileImage.this,
									getText(R.string.pp_err_camera).toString(), false, null);
						}
					}
				}
			});
		}
		
		titleView.setCloseImageClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				JSONManager.invokeOnProfileFail("image", true, null, CallbackManager.getAndRemove(CallbackManager.OPEN_PROFILE));
				// success or error, the dialog should be closed.
				JSONManager.invokeOnViewClose(5);
			}
		});
	}
}
