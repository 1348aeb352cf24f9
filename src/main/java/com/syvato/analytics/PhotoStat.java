/*
 * Holds one photo's list, gallery and banner view counts and turns them into a JSON object. The
 * statistics helper builds one of these from each stored row and posts its JSON. After a
 * successful post it subtracts exactly these counts, so each object is a snapshot of what was
 * sent.
 */
package com.syvato.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStat {

    private String mId;
    private int mListviewCount;
    private int mGalleryCount;
    private int mBannerCount;

    public PhotoStat(String id, int listviewCount, int galleryCount, int bannerCount) {
        this.mId = id;
        this.mListviewCount = listviewCount;
        this.mGalleryCount = galleryCount;
        this.mBannerCount = bannerCount;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public int getListviewCount() {
        return mListviewCount;
    }

    public void setListviewCount(int listviewCount) {
        this.mListviewCount = listviewCount;
    }

    public int getGalleryCount() {
        return mGalleryCount;
    }

    public void setGalleryCount(int galleryCount) {
        this.mGalleryCount = galleryCount;
    }

    public int getBannerCount() {
        return mBannerCount;
    }

    public void setBannerCount(int bannerCount) {
        this.mBannerCount = bannerCount;
    }

    /**
     * The keys are id, listviewCount, galleryCount and bannerCount. A JSONException is only
     * printed, and the text of whatever keys were already put is still returned.
     */
    public String toJson(){
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("id", mId);
            jsonObj.put("listviewCount", mListviewCount);
            jsonObj.put("galleryCount", mGalleryCount);
            jsonObj.put("bannerCount", mBannerCount);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }
}
