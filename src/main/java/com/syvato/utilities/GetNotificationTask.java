/*
 * Loads notifications in the background and appends each one to an adapter in server order,
 * without clearing it first. A UI-thread step hides the progress view and shows either the list or
 * an empty or offline state. When loading ends, the server is told that pending messages of the
 * member stored in shared preferences were sent, and only after that post succeeds is the local
 * new-notification count set to 0.
 */
package com.syvato.utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.syvato.Const;
import com.syvato.R;
import com.syvato.YgHttpClient;
import com.syvato.YgSettings;
import com.syvato.entities.User;
import com.syvato.entities.YgNotification;

import java.util.HashMap;
import java.util.List;

public class GetNotificationTask extends AsyncTask<Void, YgNotification, Void> {

	private final Activity mActivity;
	private final ArrayAdapter<YgNotification> mAdapter;
	private final String mUrl;

	public GetNotificationTask(Activity activity, String url, ArrayAdapter<YgNotification> adapter) {
		mActivity = activity;
		mUrl = url;
		mAdapter = adapter;
	}

	@Override
	protected Void doInBackground(Void... params) {
		final List<HashMap<String, String>> listOfNotification = JSONParser.getHashMapsFromUrl(
				null, mUrl, "results", Const.NOTIFICATION_TAGS);

		// Runs on the UI thread because only that thread may change views; an empty or failed load
		// gives size 0 and the empty state.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				changeVisibility(listOfNotification.size());
			}
		});

		for (HashMap<String, String> nObj : listOfNotification) {
			// The application context is passed, not the activity, to each notification.
			YgNotification item = new YgNotification(mActivity.getApplicationContext(), nObj);
			publishProgress(item);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(YgNotification... item) {
		mAdapter.add(item[0]);
	}

	/**
	 * Offline with nothing loaded: the empty view is hidden with INVISIBLE, keeping its space, and
	 * a toast is shown.
	 */
	private void changeVisibility(int countOfNotification) {
		mActivity.findViewById(R.id.nNotificationProgress).setVisibility(View.GONE);
		if (countOfNotification >= 1) {
			mActivity.findViewById(R.id.nNotificationList).setVisibility(View.VISIBLE);
		} else {
			mActivity.findViewById(R.id.nNoNotification)
					.setVisibility(View.VISIBLE);
			if (!Utilities.isNetworkAvailable(mActivity)) {
				mActivity.findViewById(R.id.nNoNotification).setVisibility(
						View.INVISIBLE);
				Toast.makeText(
						mActivity,
						mActivity.getResources().getString(
								R.string.eNetworkNotAvalibale),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs after every load, even an empty one, so pending messages are marked as sent
		// whenever the screen loads.
		RequestParams params = new RequestParams();
		params.put("member_id", User.getFromSharedPreferences(mActivity).getId());

		YgHttpClient.post("https://www.app-host.example/api/v2/notifications/mark_pending_messages_as_sent/", params, new YgHttpClient.OnSuccessHandler() {

			@Override
			public void onSuccess(String content) {
				// No failure handler is given, so on a failed post the stored count keeps its
				// value.
				YgSettings.getInstance(mActivity).setNewNotificationCount(0);
			}
		});
	}
}
