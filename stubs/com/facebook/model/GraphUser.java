/*
 * Stand-in for the Facebook Android SDK's GraphUser (sign-in is a service that can't be reached
 * here): a plain profile, made by a test or a run and handed to Session.setStandInAccount as the
 * signed-in account or one of its friends.
 */
package com.facebook.model;

/**
 * A plain class here; the SDK's GraphUser is an interface backed by a GraphObject's JSON.
 */
public class GraphUser {

    private final String mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mBirthday;
    private final String mLink;

    /** birthday and link may be null; the name is the first and last names with a space. */
    public GraphUser(String id, String firstName, String lastName, String birthday, String link) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mBirthday = birthday;
        mLink = link;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mFirstName + " " + mLastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getLink() {
        return mLink;
    }
}
