/*
 * Shows one photo's comments, loaded by GetCommentsTask into a CommentsListAdapter, and lets a
 * signed-in member add one. loadComments marks the list unloaded, fetches the comments for the
 * photo and member, and sets mLoaded when the task completes. sendComment posts the text and
 * reloads once the server accepts it. finish reads mLoaded to decide whether to hand the photo id,
 * the comment count and the member's own-comment flag back to the caller.
 */
package com.syvato;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.syvato.adapters.CommentsListAdapter;
import com.syvato.entities.User;
import com.syvato.utilities.GetCommentsTask;
import com.syvato.utilities.JSONParser;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The comments of one photo. A signed-in member can write one; a guest only reads. On leaving, the
 * feed gets the photo's comment count and whether the member commented (request 2523).
 */
@EActivity(R.layout.comments_list)
public class CommentsListActivity extends YgActivity {
    @Extra("photo_id")
    String photoId;
    @ViewById(R.id.cCommentsList)
    ListView mCommentsList;
    @ViewById(R.id.cNoComments)
    View mNoComments;
    @ViewById(R.id.cNewCommentLayout)
    View mNewCommentLayout;
    @ViewById(R.id.cNewComment)
    EditText mNewComment;
    private CommentsListAdapter mAdapter;
    /** Whether the list holds the server's comments; until then the result stays cancelled. */
    private boolean mLoaded;

    @AfterViews
    void init() {
        createActionBar();
        showBackButton();
        hideActionBarLogo();
        showActionBarTitleText(getResources().getString(R.string.cTitle));

        // The adapter's reply pre-fills the comment box.
        mAdapter = new CommentsListAdapter(this, mNewComment);
        mCommentsList.setAdapter(mAdapter);
        // Guests get no comment box, so sendComment is reachable only for a signed-in member.
        mNewCommentLayout.setVisibility(User.isLogin(getApplicationContext()) ? View.VISIBLE : View.GONE);

        loadComments();
    }

    /**
     * GetCommentsTask clears the list, fills it, and sets the title counter.
     */
    private void loadComments() {
        // Reset first, so leaving during a reload returns no result counted from a half-filled
        // list.
        mLoaded = false;
        // A guest is sent with member id "0".
        String memberId = User.isLogin(getApplicationContext())
                ? User.getFromSharedPreferences(getApplicationContext()).getId() : "0";
        new GetCommentsTask(this, "https://www.photoapp.example/api/v2/comments/photo_id/" + photoId +
                "/member_id/" + memberId, mAdapter) {
            @Override
            protected void onPostExecute(Integer result) {
                // Set only after super.onPostExecute has filled the adapter, so finish reads a
                // complete list.
                super.onPostExecute(result);
                mLoaded = true;
            }
        }.execute();
    }

    /**
     * An empty box sends nothing. The box is emptied once the server has taken the comment, and
     * the list reloads.
     */
    @Click(R.id.cSendComment)
    void sendComment() {
        // Trimmed, so a box holding only spaces counts as empty; the trimmed text is what gets
        // sent.
        String message = mNewComment.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("photo_id", photoId);
        // Read from the stored user; the box is shown only to signed-in members.
        params.put("member_id", User.getFromSharedPreferences(getApplicationContext()).getId());
        params.put("message", message);
        YgHttpClient.post("https://www.photoapp.example/api/v2/comments/add/", params, new YgHttpClient.OnSuccessHandler() {
            @Override
            public void onSuccess(String content) {
                // A refusal gives an empty list; JSONParser has shown the server's message.
                if (!JSONParser.getHashMapsFromString(CommentsListActivity.this, content, "results", Const.COMMENTS_TAGS).isEmpty()) {
                    mNewComment.setText("");
                    // GetCommentsTask shows the list but never hides the empty view again.
                    mNoComments.setVisibility(View.GONE);
                    // The new comment appears through this reload, not locally, and mLoaded stays
                    // false until the reload completes.
                    loadComments();
                }
            }
        });
    }

    /**
     * Every way out (Back, the action bar's back) ends here, so the feed gets the result once the
     * list has loaded; before that the result stays cancelled and the feed keeps its row.
     */
    @Override
    public void finish() {
        // Without a loaded list setResult is not called here.
        if (mLoaded) {
            Intent intent = new Intent();
            intent.putExtra("photo_id", photoId);
            // The row count after the last load: 4 comments plus the one just sent give 5 after
            // the reload.
            intent.putExtra("comment_count", mAdapter.getCount());
            intent.putExtra("commented_by_me", mAdapter.isUserCommented());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }
}
