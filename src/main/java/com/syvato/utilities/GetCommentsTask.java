/*
 * Loads a list of comments in the background and fills an adapter with them, newest position in
 * the server array first. After parsing, one UI-thread step hides the progress view, shows the
 * list or the empty or offline state, and clears the adapter. Each comment then reaches the
 * adapter through publishProgress, and the total count is finally shown in the activity's title,
 * so the activity must be a YgActivity.
 */
package com.syvato.utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.syvato.Const;
import com.syvato.R;
import com.syvato.YgActivity;
import com.syvato.entities.Comment;

import java.util.HashMap;
import java.util.List;

public class GetCommentsTask extends AsyncTask<Void, Comment, Integer> {

	private final Activity mActivity;
	private final ArrayAdapter<Comment> mAdapter;
	private final String mUrl;

	public GetCommentsTask(Activity activity, String url, ArrayAdapter<Comment> adapter) {
		mActivity = activity;
		mUrl = url;
		mAdapter = adapter;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		final List<HashMap<String, String>> listOfComments = JSONParser.getHashMapsFromUrl(
				null, mUrl, "results", Const.COMMENTS_TAGS);

		// Views and the adapter may only be touched on the UI thread; this is queued before the
		// progress updates, so the clear runs before the adds.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				changeVisibility(listOfComments.size());
				mAdapter.clear();
			}
		});

		// Walks backwards: with three comments the adapter receives entries 2, 1, then 0.
		for (int i = listOfComments.size() - 1; i >= 0; i--) {
			HashMap<String, String> comment = listOfComments.get(i);
			publishProgress(new Comment(mActivity, comment));
		}

		return listOfComments.size();
	}

	@Override
	protected void onProgressUpdate(Comment... item) {
		mAdapter.add(item[0]);
	}

	/**
	 * With no comments the empty view is shown, but when offline it is made INVISIBLE, keeping its
	 * space, and a toast explains instead.
	 */
	private void changeVisibility(int countOfComments) {
		mActivity.findViewById(R.id.cCommentsProgress).setVisibility(View.GONE);
		if (countOfComments >= 1) {
			mActivity.findViewById(R.id.cCommentsList).setVisibility(View.VISIBLE);
		} else {
			mActivity.findViewById(R.id.cNoComments)
					.setVisibility(View.VISIBLE);
			if (!Utilities.isNetworkAvailable(mActivity)) {
				mActivity.findViewById(R.id.cNoComments).setVisibility(
						View.INVISIBLE);
				Toast.makeText(
						mActivity,
						mActivity.getResources().getString(
								R.string.eNetworkNotAvalibale),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows "0" when nothing was loaded.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		((YgActivity) mActivity).showTitleCounterText(String.valueOf(result));
	}
}
