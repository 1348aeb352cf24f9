/*
 * Lists the charities from a string array in single-choice mode with the stored one checked. A tap
 * saves the row position as the charity index in YgSettings and closes the screen, so the stored
 * index is a position in that array.
 */
package com.syvato;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

/**
 * The charities a new photo can support, the current one marked; a tap stores its index and
 * returns to the upload parameters.
 */
@EActivity(R.layout.choice_of_charity)
public class ChoiceOfCharityActivity extends YgActivity {
    @ViewById(R.id.chCharityList)
    ListView mCharityList;
    @StringArrayRes(R.array.charity)
    String[] mCharityArray;

    @AfterViews
    void init() {
        createActionBar();
        showBackButton();
        hideActionBarLogo();
        showActionBarTitleText(getResources().getString(R.string.setCharityLabel));

        mCharityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mCharityList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mCharityArray));
        // The stored value is used directly as a list position, so it follows the order of
        // R.array.charity.
        mCharityList.setItemChecked(YgSettings.getInstance(getApplicationContext()).getCharity(), true);
    }

    @ItemClick(R.id.chCharityList)
    void charityChosen(int position) {
        // Stores the row position, the same index UploadProgressActivity sends as the charity.
        YgSettings.getInstance(getApplicationContext()).setCharity(position);
        finish();
    }
}
