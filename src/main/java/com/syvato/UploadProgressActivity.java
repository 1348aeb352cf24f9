/*
 * Shows progress while posting the photo and its parameters. init starts the upload, and Retry
 * repeats it with the same extras. upload builds the multipart params, including the stored
 * charity index, and posts them. An accepted answer sets the isPhotoUpload flag, opens
 * MyPhotoActivity and finishes; a missing file or a refused answer shows the failure state.
 */
package com.syvato;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syvato.entities.User;
import com.syvato.utilities.JSONParser;

import java.io.File;
import java.io.FileNotFoundException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Uploads the picture with the parameters from UploadParameterActivity, then opens the member's
 * photos. A request that fails outright never answers, so Retry stays available while it runs.
 */
@EActivity(R.layout.upload_progress)
public class UploadProgressActivity extends YgActivity {
    @Extra
    String pathToImg;
    @Extra
    String description;
    /** "1" or "0". */
    @Extra
    String isMature;
    /** "1" or "0". */
    @Extra
    String security;
    @ViewById(R.id.upProgress)
    View mProgress;
    @ViewById(R.id.upStatus)
    TextView mStatus;

    @AfterViews
    void init() {
        createActionBar();
        hideActionBarLogo();
        showActionBarTitleText(getResources().getString(R.string.upTitle));
        upload();
    }

    @Click(R.id.upRetry)
    void upload() {
        // Every attempt, first or retry, resets the spinner and the status text before the
        // request.
        mProgress.setVisibility(View.VISIBLE);
        mStatus.setText(R.string.upUploading);

        RequestParams params = new RequestParams();
        params.put("member_id", User.getFromSharedPreferences(getApplicationContext()).getId());
        params.put("description", description);
        params.put("is_mature", isMature);
        params.put("security", security);
        // The charity index chosen in ChoiceOfCharityActivity, that is, a position in the charity
        // array.
        params.put("charity", YgSettings.getInstance(getApplicationContext()).getCharity());
        try {
            // Adding a File makes the request multipart; a path to a missing file throws here,
            // before anything is sent.
            params.put("photo", new File(pathToImg));
        } catch (FileNotFoundException e) {
            showFailure();
            return;
        }
        YgHttpClient.post("https://www.photoshare.example/api/v2/photos/upload/", params, new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                // A refusal gives an empty list; JSONParser has shown the server's message.
                if (JSONParser.getHashMapsFromString(UploadProgressActivity.this, content, "results", Const.PHOTO_TAGS).isEmpty()) {
                    showFailure();
                    return;
                }
                // UploadParameterActivity resets this flag for the next photo.
                SharedPreferences.Editor ed = getSharedPreferences("isPhotoUpload", MODE_PRIVATE).edit();
                // Stored as the string "true" in its own preferences file.
                ed.putString("photo", "true");
                ed.commit();

                // Started before finish, which takes this screen off the back stack, so Back from
                // the photos does not return here.
                startActivity(new Intent(getApplicationContext(), MyPhotoActivity_.class));
                finish();
            }
        });
    }

    /**
     * The failure text stays until Retry calls upload, which shows the spinner again.
     */
    private void showFailure() {
        mProgress.setVisibility(View.GONE);
        mStatus.setText(R.string.upFailed);
    }
}
