package com.syvato.entities;

import android.content.Context;

import com.syvato.utilities.PeriodBetweenNowAndPast;

import java.util.HashMap;

/**
 * One photo row built from a string map keyed by snake_case names. Missing string keys leave
 * fields null. The counters are public and mutable, so list code can update likes and comments in
 * place without rebuilding the object.
 */
@SuppressWarnings("unused")
public class Photo {

	private String mId;
	private String mUri;
	private String mName;
	private String mTags;
	private String mIsActive;
	private String mDeleted;
	private String mPostdate;
	private String mMembersId;
	private String mCategoryId;
	private String mThumbUrl;
	private String mFeaturedUrl;
	private String mDetailUrl;
	private String mFullsizeUrl;
	private String mDescription;
	private String mOrientation;
	private String mFeatured;
	private String mCharityId;
	private String mCharityPercent;
	private String mIsMature;
	private String mSecurity;
	private String mShortUrl;
	private String mFlagged;
	private String mUsername;
	private String mFirstname;
	private String mLastname;
	private String mMemberAvatarUrl;
	private String mItemViewsCounter;
	private String mTypeId;
	private String mViews;

	/**
	 * This reads the "avatar_url" key, separate from mMemberAvatarUrl, which reads
	 * "member_avatar_url".
	 */
	private String mAvatarUrl;

	public int mLikesCount;
	public boolean mLikedByMe;
	public boolean mCommentByMe;
	public int mCommentsCount;

	public Photo(Context context, HashMap<String, String> photoItem) {
		mId = photoItem.get("id");
		mUri = photoItem.get("uri");
		mName = photoItem.get("name");
		mTags = photoItem.get("tags");
		mIsActive = photoItem.get("is_active");
		mDeleted = photoItem.get("deleted");
		// Only the relative time text from getTimeFromNow is stored; the raw postdate value is not
		// kept. There is no fallback, so an exception here leaves the constructor without an
		// object.
		mPostdate = PeriodBetweenNowAndPast.getInstance(context).getTimeFromNow(
				photoItem.get("postdate"));
		mMembersId = photoItem.get("members_id");
		mCategoryId = photoItem.get("category_id");
		mThumbUrl = photoItem.get("thumb_url");
		mFeaturedUrl = photoItem.get("featured_url");
		mDetailUrl = photoItem.get("detail_url");
		mFullsizeUrl = photoItem.get("fullsize_url");
		mDescription = photoItem.get("description");
		mOrientation = photoItem.get("orientation");
		mFeatured = photoItem.get("featured");
		mCharityId = photoItem.get("charity_id");
		mCharityPercent = photoItem.get("charity_percent");
		mIsMature = photoItem.get("is_mature");
		mSecurity = photoItem.get("security");
		mShortUrl = photoItem.get("short_url");
		mFlagged = photoItem.get("flagged");
		mUsername = photoItem.get("username");
		mFirstname = photoItem.get("firstname");
		mLastname = photoItem.get("lastname");
		mMemberAvatarUrl = photoItem.get("member_avatar_url");
		mItemViewsCounter = photoItem.get("item_views_counter");
		mTypeId = photoItem.get("type_id");
		mViews = photoItem.get("views");
		mAvatarUrl = photoItem.get("avatar_url");

		try {
			// A missing or non-numeric value makes Integer.valueOf throw NumberFormatException, so
			// the count falls back to 0.
			mLikesCount = Integer.valueOf(photoItem.get("likes_count"));
		} catch (NumberFormatException e) {
			mLikesCount = 0;
		}
		// Only the exact string "1" is true; null or any other value is false.
		mLikedByMe = "1".equals(photoItem.get("liked_by_me"));
		// This reads the "commented_by_me" key.
		mCommentByMe = "1".equals(photoItem.get("commented_by_me"));
		try {
			// As with likes, a missing or non-numeric value falls back to 0.
			mCommentsCount = Integer.valueOf(photoItem.get("comments_count"));
		} catch (NumberFormatException e) {
			mCommentsCount = 0;
		}
	}

	@Override
	public String toString() {
		// This lists only the string fields; the like and comment counters and flags are left out.
		return " id: " + this.mId + "\n uri: " + this.mUri + "\n name: " + this.mName + "\n tags: "
				+ this.mTags + "\n isActive: " + this.mIsActive + "\n deleted: " + this.mDeleted
				+ "\n postdate: " + this.mPostdate + "\n membersId: " + this.mMembersId
				+ "\n categoryId: " + this.mCategoryId + "\n thumbUrl: " + this.mThumbUrl
				+ "\n featuredUrl: " + this.mFeaturedUrl + "\n detailUrl: " + this.mDetailUrl
				+ "\n fullsizeUrl: " + this.mFullsizeUrl + "\n description: " + this.mDescription
				+ "\n orientation: " + this.mOrientation + "\n featured: " + this.mFeatured
				+ "\n charityId: " + this.mCharityId + "\n charityPercent: " + this.mCharityPercent
				+ "\n isMature: " + this.mIsMature + "\n security: " + this.mSecurity
				+ "\n shortUrl: " + this.mShortUrl + "\n flagged: " + this.mFlagged
				+ "\n username: " + this.mUsername + "\n firstname: " + this.mFirstname
				+ "\n lastname: " + this.mLastname + "\n memberAvatarUrl: " + this.mMemberAvatarUrl
				+ "\n itemViewsCounter: " + this.mItemViewsCounter + "\n typeId: " + this.mTypeId
				+ "\n views: " + this.mViews + "\n avatarUrl: " + this.mAvatarUrl;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.mId = id;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return mUri;
	}

	/**
	 * @param uri
	 *            the uri to set
	 */
	public void setUri(String uri) {
		this.mUri = uri;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * @return the tags
	 */
	public String getTags() {
		return mTags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(String tags) {
		this.mTags = tags;
	}

	/**
	 * @return the isActive
	 */
	public String getIsActive() {
		return mIsActive;
	}

	/**
	 * @param isActive
	 *            the isActive to set
	 */
	public void setIsActive(String isActive) {
		this.mIsActive = isActive;
	}

	/**
	 * @return the deleted
	 */
	public String getDeleted() {
		return mDeleted;
	}

	/**
	 * @param deleted
	 *            the deleted to set
	 */
	public void setDeleted(String deleted) {
		this.mDeleted = deleted;
	}

	/**
	 * @return the postdate
	 */
	public String getPostdate() {
		// This returns the relative time text built in the constructor, not the server's postdate.
		return mPostdate;
	}

	/**
	 * @param postdate
	 *            the postdate to set
	 */
	public void setPostdate(String postdate) {
		// The value is stored as given, with no relative-time conversion, so callers must pass
		// display text themselves.
		this.mPostdate = postdate;
	}

	/**
	 * @return the membersId
	 */
	public String getMembersId() {
		return mMembersId;
	}

	/**
	 * @param membersId
	 *            the membersId to set
	 */
	public void setMembersId(String membersId) {
		this.mMembersId = membersId;
	}

	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return mCategoryId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.mCategoryId = categoryId;
	}

	/**
	 * @return the thumbUrl
	 */
	public String getThumbUrl() {
		return mThumbUrl;
	}

	/**
	 * @param thumbUrl
	 *            the thumbUrl to set
	 */
	public void setThumbUrl(String thumbUrl) {
		this.mThumbUrl = thumbUrl;
	}

	/**
	 * @return the featuredUrl
	 */
	public String getFeaturedUrl() {
		return mFeaturedUrl;
	}

	/**
	 * @param featuredUrl
	 *            the featuredUrl to set
	 */
	public void setFeaturedUrl(String featuredUrl) {
		this.mFeaturedUrl = featuredUrl;
	}

	/**
	 * @return the detailUrl
	 */
	public String getDetailUrl() {
		return mDetailUrl;
	}

	/**
	 * @param detailUrl
	 *            the detailUrl to set
	 */
	public void setDetailUrl(String detailUrl) {
		this.mDetailUrl = detailUrl;
	}

	/**
	 * @return the fullsizeUrl
	 */
	public String getFullsizeUrl() {
		return mFullsizeUrl;
	}

	/**
	 * @param fullsizeUrl
	 *            the fullsizeUrl to set
	 */
	public void setFullsizeUrl(String fullsizeUrl) {
		this.mFullsizeUrl = fullsizeUrl;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * @return the orientation
	 */
	public String getOrientation() {
		return mOrientation;
	}

	/**
	 * @param orientation
	 *            the orientation to set
	 */
	public void setOrientation(String orientation) {
		this.mOrientation = orientation;
	}

	/**
	 * @return the featured
	 */
	public String getFeatured() {
		return mFeatured;
	}

	/**
	 * @param featured
	 *            the featured to set
	 */
	public void setFeatured(String featured) {
		this.mFeatured = featured;
	}

	/**
	 * @return the charityId
	 */
	public String getCharityId() {
		return mCharityId;
	}

	/**
	 * @param charityId
	 *            the charityId to set
	 */
	public void setCharityId(String charityId) {
		this.mCharityId = charityId;
	}

	/**
	 * @return the charityPercent
	 */
	public String getCharityPercent() {
		return mCharityPercent;
	}

	/**
	 * @param charityPercent
	 *            the charityPercent to set
	 */
	public void setCharityPercent(String charityPercent) {
		this.mCharityPercent = charityPercent;
	}

	/**
	 * @return the isMature
	 */
	public String getIsMature() {
		return mIsMature;
	}

	/**
	 * @param isMature
	 *            the isMature to set
	 */
	public void setIsMature(String isMature) {
		this.mIsMature = isMature;
	}

	/**
	 * @return the security
	 */
	public String getSecurity() {
		return mSecurity;
	}

	/**
	 * @param security
	 *            the security to set
	 */
	public void setSecurity(String security) {
		this.mSecurity = security;
	}

	/**
	 * @return the shortUrl
	 */
	public String getShortUrl() {
		return mShortUrl;
	}

	/**
	 * @param shortUrl
	 *            the shortUrl to set
	 */
	public void setShortUrl(String shortUrl) {
		this.mShortUrl = shortUrl;
	}

	/**
	 * @return the flagged
	 */
	public String getFlagged() {
		return mFlagged;
	}

	/**
	 * @param flagged
	 *            the flagged to set
	 */
	public void setFlagged(String flagged) {
		this.mFlagged = flagged;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.mUsername = username;
	}

	/**
	 * @return the firstname
	 */
	public String getFirstname() {
		return mFirstname;
	}

	/**
	 * @param firstname
	 *            the firstname to set
	 */
	public void setFirstname(String firstname) {
		this.mFirstname = firstname;
	}

	/**
	 * @return the lastname
	 */
	public String getLastname() {
		return mLastname;
	}

	/**
	 * @param lastname
	 *            the lastname to set
	 */
	public void setLastname(String lastname) {
		this.mLastname = lastname;
	}

	/**
	 * @return the memberAvatarUrl
	 */
	public String getMemberAvatarUrl() {
		return mMemberAvatarUrl;
	}

	/**
	 * @param memberAvatarUrl
	 *            the memberAvatarUrl to set
	 */
	public void setMemberAvatarUrl(String memberAvatarUrl) {
		this.mMemberAvatarUrl = memberAvatarUrl;
	}

	/**
	 * @return the itemViewsCounter
	 */
	public String getItemViewsCounter() {
		return mItemViewsCounter;
	}

	/**
	 * @param itemViewsCounter
	 *            the itemViewsCounter to set
	 */
	public void setItemViewsCounter(String itemViewsCounter) {
		this.mItemViewsCounter = itemViewsCounter;
	}

	/**
	 * @return the type
	 */
	public String getTypeId() {
		return mTypeId;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setTypeId(String type) {
		this.mTypeId = type;
	}

	/**
	 * @return the views
	 */
	public String getViews() {
		return mViews;
	}

	/**
	 * @param views
	 *            the views to set
	 */
	public void setViews(String views) {
		this.mViews = views;
	}

	/**
	 * @return the avatarUrl
	 */
	public String getAvatarUrl() {
		// This returns the "avatar_url" value, not the "member_avatar_url" one kept by
		// getMemberAvatarUrl.
		return mAvatarUrl;
	}

	/**
	 * @param avatarUrl
	 *            the avatarUrl to set
	 */
	public void setAvatarUrl(String avatarUrl) {
		this.mAvatarUrl = avatarUrl;
	}
}
