/*
 * Holds an error code and description, and reports them either as a short toast or as an
 * error-level log line. The toast is posted through runOnUiThread, so showToToast can be called
 * from a background thread.
 */
package com.syvato.entities;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public class Error {

	private String mCode;
	private String mDescription;

	public Error(String code, String descriptions) {
		mCode = code;
		mDescription = descriptions;
	}

	public void showToToast(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, getDescription(), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showToLog() {
		// Every error is logged under the fixed tag "Error", so filtering logcat on that tag shows
		// them all.
		Log.e("Error", "Code: " + getCode() + ". Descriptions: " + getDescription());
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return mCode;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.mCode = code;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}
}
