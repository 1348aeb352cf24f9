/*
 * Collects the sign-up form, posts it with the birth date only if the user picked one, and on a
 * non-empty reply saves the returned user as the stored user and closes. A new user is sent once
 * to the motivation screen, tracked per user id in YgSettings. The date picker writes the chosen
 * date into the birthday field, and onResume closes the screen whenever someone is already logged
 * in.
 */
package com.syvato;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syvato.entities.User;
import com.syvato.utilities.JSONParser;
import com.syvato.views.BirthDatePickerFragment;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SingUpActivity extends YgActivity {

    @ViewById(R.id.sBirthday)
    TextView mBirthDate;

    /**
     * Stays false until a date is picked, so whatever the birthday field showed before is not
     * sent.
     */
    private boolean mBirthDateChange=false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.sign_up);
		createActionBar();
		createSlidingMenu();
	}
	
	@Click(R.id.sSingUpButton)
	void singUp(){
		RequestParams params = new RequestParams();
		
		String firstName = String.valueOf(((TextView) findViewById(R.id.sFirstName)).getText());
		params.put("firstname", firstName);
		
		String lastName = String.valueOf(((TextView) findViewById(R.id.sLastName)).getText());
		params.put("lastname", lastName);
		
		String userName = String.valueOf(((TextView) findViewById(R.id.sUsername)).getText());
		params.put("username", userName);
		
		String email = String.valueOf(((TextView) findViewById(R.id.sYourEmail)).getText());
		params.put("email", email);
		
		String password = String.valueOf(((TextView) findViewById(R.id.sPass)).getText());
		params.put("password", password);
		
		String confirm = String.valueOf(((TextView) findViewById(R.id.sConfirmPas)).getText());
		params.put("confirm", confirm);

		// The birth date is optional: without a pick the request has no "birthdate" key at all.
		if(mBirthDateChange){
			params.put("birthdate", mBirthDate.getText().toString());
		}
		
		YgHttpClient.post("https://www.photo-app.example/api/members/signup", params, new YgHttpClient.OnSuccessHandler() {
			@Override
			public void onSuccess(String content) {
				
				List<HashMap<String, String>> resultFromJson = JSONParser.getHashMapsFromString(SingUpActivity.this, content, "results", Const.USER_TAGS);
				
				// An empty result leaves the screen open and shows nothing.
				if (!resultFromJson.isEmpty()) {
					HashMap<String, String> userData = resultFromJson.get(0);
					User user = new User(userData, User.LoginProvider.SyvaTo);
					User.saveToSharedPreferences(user, getApplicationContext());
					// The motivation screen opens only once for each user id; the id is recorded
					// before it starts, so a second sign-up with the same id goes straight to
					// finish.
					if (!YgSettings.getInstance(SingUpActivity.this).isUserSeeMotivation(user.getId())) {
						YgSettings.getInstance(SingUpActivity.this).addUserWhichSeeMotivation(user.getId());
						Intent intent = new Intent(getApplicationContext(),MotivationToFollowActivity_.class);
						// Passed as the string "true", asking that screen to show only its second
						// page.
						intent.putExtra("only_second_page", "true");
						startActivity(intent);
					}
					finish();
				}
			};
		});
		
	}
	
	@Click(R.id.sBirthdayButton)
	void changeBirthdate(){
		BirthDatePickerFragment dateFragment = new BirthDatePickerFragment();
		// The field's current text is passed so the picker can start from the shown date.
		dateFragment.setArguments(mBirthDate.getText().toString(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, so it is raised by one, and no zero padding is added:
				// day 5 of January is written as year-1-5.
				mBirthDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
				mBirthDateChange = true;
			}
		});
		dateFragment.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	protected void onResume() {
		// Closes the sign-up screen on any return while a user is logged in.
		super.onResume();
		if (User.isLogin(getApplicationContext())) {
			finish();
		}
	}
}
