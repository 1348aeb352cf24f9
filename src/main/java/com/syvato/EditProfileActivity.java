/*
 * Lets the signed-in member edit name, email and birthday. init fills the fields from the stored
 * User. The birthday button opens a BirthDatePickerFragment that starts at the shown text and
 * writes back a year-month-day string. save posts all four fields. When the server returns the
 * updated member, save stores it with the previous login provider, flags ProfileActivity to reload
 * and finishes.
 */
package com.syvato;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syvato.entities.User;
import com.syvato.utilities.JSONParser;
import com.syvato.views.BirthDatePickerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Edits the signed-in member's name, email and birthday. The server's answer is saved as the
 * current user and the profile reloads; a refusal leaves the form open.
 */
@EActivity(R.layout.edit_profile)
public class EditProfileActivity extends YgActivity {
    @ViewById(R.id.epFirstName)
    EditText mFirstName;
    @ViewById(R.id.epLastName)
    EditText mLastName;
    @ViewById(R.id.epEmail)
    EditText mEmail;
    @ViewById(R.id.epBirthday)
    TextView mBirthDate;

    @AfterViews
    void init() {
        createActionBar();
        showBackButton();
        hideActionBarLogo();
        showActionBarTitleText(getResources().getString(R.string.epTitle));

        User user = User.getFromSharedPreferences(getApplicationContext());
        mFirstName.setText(user.getFirstname());
        mLastName.setText(user.getLastname());
        mEmail.setText(user.getEmail());
        // The stored text is shown as it is; changeBirthdate has to parse it, or the picker starts
        // at today.
        mBirthDate.setText(user.getBirthdate());
    }

    @Click(R.id.epBirthdayButton)
    void changeBirthdate() {
        // The picker starts at the shown birthday ("1990-7-4" or "1990-07-04"), or today without one.
        Calendar date = Calendar.getInstance();
        try {
            // A parse failure leaves date at the current time, which is why the catch can stay
            // empty.
            date.setTime(new SimpleDateFormat("yyyy-M-d", Locale.US).parse(mBirthDate.getText().toString()));
        } catch (ParseException ignored) {
        }
        BirthDatePickerFragment dateFragment = new BirthDatePickerFragment();
        // The month is zero-based, as DatePickerDialog counts it.
        dateFragment.setArguments(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Written without zero padding: year 1990, monthOfYear 6 and dayOfMonth 4
                        // give "1990-7-4", which the pattern above reads back.
                        mBirthDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    }
                });
        dateFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Click(R.id.epSave)
    void save() {
        RequestParams params = new RequestParams();
        // Taken from the stored user, not from the form.
        params.put("member_id", User.getFromSharedPreferences(getApplicationContext()).getId());
        params.put("firstname", mFirstName.getText().toString());
        params.put("lastname", mLastName.getText().toString());
        params.put("email", mEmail.getText().toString());
        // Sent exactly as shown, so either the picker's unpadded format or the stored format
        // reaches the server.
        params.put("birthdate", mBirthDate.getText().toString());

        YgHttpClient.post("https://www.photo-app.example/api/v2/members/update/", params, new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                // A refusal gives an empty list; JSONParser has shown the server's message.
                List<HashMap<String, String>> result = JSONParser.getHashMapsFromString(EditProfileActivity.this, content, "results", Const.USER_TAGS);
                if (!result.isEmpty()) {
                    // The provider is read from the stored user before that record is overwritten,
                    // so the saved user keeps the way the member signed in.
                    User.LoginProvider provider = User.getFromSharedPreferences(getApplicationContext()).getLoginProvider();
                    User.saveToSharedPreferences(new User(result.get(0), provider), getApplicationContext());
                    // Set before finish, so it is in place when the profile screen comes back.
                    ProfileActivity.mustReload(true);
                    finish();
                }
            }
        });
    }
}
