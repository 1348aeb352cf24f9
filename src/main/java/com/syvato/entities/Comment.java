/*
 * Turns one string-keyed map of comment fields into an object. Identity and text fields are final.
 * The like count, liked flag and display time stay mutable.
 */
package com.syvato.entities;

import android.content.Context;

import com.syvato.utilities.PeriodBetweenNowAndPast;

import java.util.HashMap;

public class Comment {
	public final String mId;
	public final String mMember_id;
	public final String mPhoto_id;
	public final String mFirstname;
	public final String mLastname;
	public final String mMessage;
	public final String mAvatar_url;

	public int mLikesCount;
	public boolean mLikedByMe;
	public String mTime;

	public Comment(Context context, HashMap<String, String> item) {
		mId = item.get("id");
		mMember_id = item.get("member_id");
		mPhoto_id = item.get("photo_id");
		mFirstname = item.get("firstname");
		mLastname = item.get("lastname");
		mMessage = item.get("message");
		mAvatar_url = item.get("avatar_url");

		try {
			// A missing key gives null, which Integer.valueOf rejects with NumberFormatException,
			// so absent or non-numeric counts become 0.
			mLikesCount = Integer.valueOf(item.get("likes_count"));
		} catch (NumberFormatException e) {
			mLikesCount = 0;
		}
		// Only the exact string "1" counts as liked.
		mLikedByMe = "1".equals(item.get("liked_by_me"));
		try {
			mTime = PeriodBetweenNowAndPast.getInstance(context).getTimeFromNow(
					item.get("created_at_timestamp"));
		} catch (Exception e) {
			// If the relative time cannot be computed, the raw created_at value is kept instead.
			mTime = item.get("created_at");
		}
	}
}
