/*
 * Shows a preview of the photo at pathToImg and lets the user add a description, two on/off
 * options and a charity before uploading. On Done it hands these values to the upload progress
 * screen as intent extras and closes itself. The charity label is an index into a string array
 * stored in YgSettings; it is set after the views are bound and again on each resume, so a choice
 * made on the charity screen shows up when the user comes back.
 */
package com.syvato;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.syvato.photo.PhotoHelper;
import com.syvato.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.upload_parameter)
public class UploadParameterActivity extends YgActivity {

	@Extra
	String pathToImg;
	@ViewById(R.id.uImageForUpload)
	ImageView previewImage;
	@ViewById
	EditText uDescription;
	@ViewById
	Switch u18;
	@ViewById
	Switch uSecurity;
	@ViewById(R.id.setCharityText)
	TextView mCharity;
	@StringArrayRes(R.array.charity)
	String[] mCharityArray;

	@AfterViews
	public void init(){
		System.gc();
		createActionBar();
		showBackButton();
		 hideActionBarLogo();
		 showActionBarTitleText(getResources().getString(R.string.uDescription));

        // Reset the photo upload flag
        SharedPreferences sPref = getSharedPreferences("isPhotoUpload", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("photo", "false");
        ed.commit();
	}

	@AfterViews
	void setupCharity(){
		// The stored charity index selects the label; it must stay within the charity array's
		// bounds.
		mCharity.setText(mCharityArray[YgSettings.getInstance(getApplicationContext()).getCharity()]);
	}
	
	@AfterViews
	void previewCapturedImage() {
		PhotoHelper.previewCapturedImage(getApplicationContext(), previewImage, pathToImg);
	}

	@AfterViews
	void hideSoftKeyboard(){
		Utilities.setupUiForHideKeyboard(this, findViewById(R.id.UploadLayout));	
		}

	@Click(R.id.uDone)
	void startNewActivityForUploading(){
		Intent intent = new Intent(getApplicationContext(), UploadProgressActivity_.class);
		String description=uDescription.getText().toString();
		String isMature;
		// The switches are sent as the strings "1" or "0", not as booleans.
		if (u18.isChecked()){isMature="1";} else {isMature="0";}
		String security;
		if (uSecurity.isChecked()){security="1";}else {security="0";}
		intent.putExtra("pathToImg", pathToImg);
		intent.putExtra("description",description);
		intent.putExtra("isMature",isMature);
		intent.putExtra("security",security);
		startActivity(intent);
		// The screen closes so Back from the progress screen does not return here.
		finish();
	}

	@Click(R.id.setCharity)
	void choiceCharity(){
		Intent intent = new Intent(getApplicationContext(), ChoiceOfCharityActivity_.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the stored charity so a choice made on the charity screen appears after
		// returning.
		mCharity.setText(mCharityArray[YgSettings.getInstance(getApplicationContext()).getCharity()]);
	}
}
