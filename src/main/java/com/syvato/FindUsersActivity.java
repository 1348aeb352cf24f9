/*
 * Member search screen with the sliding menu. The search button or the keyboard's search action
 * reads the trimmed query, cancels any running GetUsersTask, empties the adapter and starts a new
 * task that fills UserListAdapter for the encoded name. The adapter stays on the event bus until
 * onDestroy unregisters it.
 */
package com.syvato;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvato.adapters.UserListAdapter;
import com.syvato.utilities.GetUsersTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Searches members by name. A row opens the member's profile and its button follows or unfollows
 * (both handled by UserListAdapter).
 */
@EActivity(R.layout.find_users)
public class FindUsersActivity extends YgActivity {
    @ViewById(R.id.fSearchText)
    EditText mSearchText;
    @ViewById(R.id.fUsersList)
    ListView mUsersList;
    private UserListAdapter mAdapter;
    private GetUsersTask mSearchTask;

    @AfterViews
    void init() {
        createActionBar();
        createSlidingMenu();
        setPressedButtonInMenu(R.id.mFindFriendsBtn);

        mAdapter = new UserListAdapter(this, R.layout.follow_list_item);
        mUsersList.setAdapter(mAdapter);

        // The keyboard's search key does what the search button does.
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    // Returning true consumes the action; any other action falls through to the
                    // default handling.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter registered itself on the bus; the screen releases it with itself.
        EventBus.getInstance().unregister(mAdapter);
    }

    /**
     * An empty box sends no query and keeps the list as it is.
     */
    @Click(R.id.fSearchButton)
    void search() {
        String name = mSearchText.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        // GetUsersTask only adds, so the list of the previous search is dropped first.
        if (mSearchTask != null) {
            // The previous task is cancelled before the clear, so a search still running is not
            // left adding to the new list.
            mSearchTask.cancel(false);
        }
        mAdapter.clear();
        mSearchTask = new GetUsersTask(this,
                "https://www.app-host.example/api/v2/members/search_account/?q[0]=" + Uri.encode(name),
                mAdapter, mUsersList, 1);
        mSearchTask.execute();
    }
}
