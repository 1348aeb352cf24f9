/*
 * Lists the member's notifications under an action bar that shows a title and a back button.
 * onCreate binds a NotificationAdapter to the list and starts a GetNotificationTask, whose request
 * uses the member id from shared preferences and which fills that adapter. The title counter is
 * fetched from the server on creation and again on every resume.
 */
package com.syvato;

import android.os.Bundle;
import android.widget.ListView;

import com.syvato.adapters.NotificationAdapter;
import com.syvato.entities.User;
import com.syvato.utilities.GetNotificationTask;

public class NotificationListActivity extends YgActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.notification_list);
        createActionBar();
        hideActionBarLogo();
        showBackButton();
        showActionBarTitleText(getResources().getString(R.string.mNotification));
        refreshNotificationActivityCounter();

        NotificationAdapter adapter = new NotificationAdapter(getApplicationContext());
        ListView listOfNotification = (ListView) findViewById(R.id.nNotificationList);
        listOfNotification.setAdapter(adapter);

        GetNotificationTask getNotification =
                new GetNotificationTask(this, "https://www.photoshare.example/api/v2/notifications/member_messages/" +
                        User.getFromSharedPreferences(getApplicationContext()).getId(), adapter);
        getNotification.execute();
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshNotificationActivityCounter();
    }
    /**
     * Asks YgSettings to fetch the notification count; on success the number is written as text
     * into the title counter.
     */
    private void refreshNotificationActivityCounter(){
        YgSettings.getInstance(getApplicationContext())
                .refreshNotificationCountFromServer(getApplicationContext(),new YgSettings.RefreshCounterHandler() {
                    @Override
                    public void onSuccess(final int count) {
                        showTitleCounterText(String.valueOf(count));
                    }

                }, false);
    }

}
