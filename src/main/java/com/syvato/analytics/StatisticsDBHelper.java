/*
 * Keeps view counters for photos in SQLite and uploads them in batches. A list or gallery view
 * counts only if the same photo and type was last counted at least five minutes earlier, which is
 * tracked by per-type timestamps. Banner views always count. Each counted event rewrites the
 * photo's counter row and raises a static event count shared by all instances. At 30 events, or
 * after an hour, every row is posted, and the success callback subtracts the posted amounts and
 * drops old timestamp rows.
 */
package com.syvato.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.syvato.YgHttpClient;
import com.syvato.entities.User;

import java.util.ArrayList;
import java.util.Date;

/**
 * Stores per-photo view counters in photoStats and the last list and gallery view times in
 * photoUnique. It uploads the counters after enough events or time, and takes the sent counts off
 * once the server has them.
 */
public class StatisticsDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "syvaToStatisticsDB";
    private static final String MAIN_TABLE = "photoStats";
    private static final String TABLE_FOR_UNIQUE = "photoUnique";
    private static final int DB_VERSION = 1;
    private static final String ID_PHOTO = "idPhoto";
    private static final String L_VIEW_COUNT = "lViewCount";
    private static final String G_VIEW_COUNT = "gViewCount";
    private static final String LOG_TAG = "StatisticsDB";
    private static final String LIST_TIME = "listTime";
    private static final String GALLERY_TIME = "galleryTime";
    private static final String BANNER_COUNT = "bannerCount";
    /**
     * Both tables are keyed on the photo id, so each photo has at most one row in each. Writers
     * replace a row by deleting it and inserting a new one instead of updating it.
     */
    private static final String CREATE_MAIN_TABLE = "CREATE TABLE if not exists " + MAIN_TABLE + " ( " + ID_PHOTO + " String primary key, " + L_VIEW_COUNT + " integer, " + G_VIEW_COUNT + " integer, " + BANNER_COUNT + " integer);";
    private static final String  CREATE_TABLE_FOR_UNIQUE = "CREATE TABLE if not exists " + TABLE_FOR_UNIQUE + " ( " + ID_PHOTO + " String primary key, " + LIST_TIME + " integer, " + GALLERY_TIME + " integer" + " );";

    /**
     * These are static, so every helper instance shares the event count and the upload time.
     * lastUpload starts when the class loads, so the first time-based upload can come no sooner
     * than an hour after that.
     */
    private static int countOfPhotoEvent;
    private static Date lastUpload = new Date();

    public StatisticsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(LOG_TAG, "db create");

        sqLiteDatabase.execSQL(CREATE_MAIN_TABLE);

        sqLiteDatabase.execSQL(CREATE_TABLE_FOR_UNIQUE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d(LOG_TAG, "db open");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Decides whether a list or gallery view counts and, if it does, stores the current time for
     * that type. Banners return false here, but the caller counts them before this is reached.
     */
    private boolean isUnique(String idPhoto, TypeOfPhotoView typeOfEvent){

        if (typeOfEvent.equals(TypeOfPhotoView.BannerView)){
            return false;
        }

        Cursor cursorForUnique = getWritableDatabase().query(TABLE_FOR_UNIQUE, null, ID_PHOTO + " = ? ", new String[]{idPhoto}, null, null, null);

        try {
            if (cursorForUnique.getCount() > 0 && cursorForUnique.moveToFirst()){
                // Because of &&, the stored time is refreshed only when a view counts, so the five
                // minutes run from the last counted view. A view 3 minutes after one is rejected;
                // one at 5 minutes counts. A column still at 0, because only the other type was
                // seen, gives minutes since the epoch and so counts. An unreadable time gives 0
                // and the view is not counted.
                return (timeFromInfoInDB(cursorForUnique, typeOfEvent) >= 5)  && sendNewUpdateTime(idPhoto, new Date().getTime(), typeOfEvent);

            } else {
                // With no row yet, the first view of this photo always counts.
                return sendNewUpdateTime(idPhoto, new Date().getTime(), typeOfEvent);
            }
        } finally {
            cursorForUnique.close();
        }

    }

    /**
     * Minutes elapsed since the stored view time of the given type, or 0 if it can't be read.
     */
    private long timeFromInfoInDB(Cursor cursor, TypeOfPhotoView typeOfEvent){

        try {
            int indexColumn = 0;

            switch (typeOfEvent){
                case ListView:
                    indexColumn = cursor.getColumnIndex(LIST_TIME);
                    break;

                case GalleryView:
                    indexColumn = cursor.getColumnIndex(GALLERY_TIME);
                    break;
                default:
                    throw new Exception("Unknow type");
            }

            long unixTimeStamp = cursor.getLong(indexColumn);

            Date fromTime = new Date(unixTimeStamp);

            // Integer division truncates, so 4 minutes 59 seconds gives 4, which is still below
            // the five needed.
            return (new Date().getTime() - fromTime.getTime()) / (1000 * 60);

        } catch (Exception e){
            return 0;
        }
    }


    /**
     * Replaces the photo's timestamp row. This type's column is set to the current time, and the
     * other column is copied from the old row, or set to 0 if there is none. It always returns
     * true, so it can end the && in isUnique.
     */
    private boolean sendNewUpdateTime(String idPhoto, long time, TypeOfPhotoView typeOfEvent){

        Cursor cursor = getWritableDatabase().query(TABLE_FOR_UNIQUE, null, ID_PHOTO + " = ? ", new String[]{idPhoto}, null, null, null);

        long listDate = 0;
        long galleryDate = 0;

        if (cursor.getCount() > 0 && cursor.moveToFirst()){

            int listIndexColumn = cursor.getColumnIndex(LIST_TIME);
            int galleryIndexColumn = cursor.getColumnIndex(GALLERY_TIME);

            listDate = cursor.getLong(listIndexColumn);
            galleryDate = cursor.getLong(galleryIndexColumn);

        }
        cursor.close();

        ContentValues newUniqueRecord = new ContentValues();
        newUniqueRecord.clear();

        newUniqueRecord.put(ID_PHOTO, idPhoto);

        // Only list and gallery have cases. Banner views never get here because isUnique returns
        // before calling this.
        switch (typeOfEvent) {
            case ListView:
                newUniqueRecord.put(LIST_TIME, new Date().getTime());
                newUniqueRecord.put(GALLERY_TIME, galleryDate);
                break;

            case GalleryView:
                newUniqueRecord.put(LIST_TIME, listDate);
                newUniqueRecord.put(GALLERY_TIME, new Date().getTime());
                break;
            }

        // Deleting before inserting keeps one row per id under the primary key.
        getWritableDatabase().delete(TABLE_FOR_UNIQUE, "idPhoto = ? ", new String[]{idPhoto});
        getWritableDatabase().insert(TABLE_FOR_UNIQUE, null, newUniqueRecord);

        return true;
    }

    /**
     * Adds one to the photo's counter for this type if the event counts, then may start an upload.
     * Counters start from 0 when the photo has no row.
     */
    public void sendPhotoEventToDB(Context context, String idPhoto, TypeOfPhotoView type){

        int lViewCount = 0;
        int gViewCount = 0;
        int bViewCount = 0;

        // The banner check short-circuits, so isUnique isn't called and no timestamp is written
        // for banners.
        if (type.equals(TypeOfPhotoView.BannerView) || isUnique(idPhoto, type)) {

            try {

                try {
                    Cursor cursorForMain = getWritableDatabase().query(MAIN_TABLE, null, ID_PHOTO + " = ? ", new String[]{idPhoto}, null, null, null);
                    Log.d("count of Cursor", String.valueOf(cursorForMain.getCount()));

                    if (cursorForMain.getCount() > 0 && cursorForMain.moveToFirst()) {

                        int lViewIndexColumn = cursorForMain.getColumnIndex(L_VIEW_COUNT);
                        int gViewIndexColumn = cursorForMain.getColumnIndex(G_VIEW_COUNT);
                        int bViewIndexColumn = cursorForMain.getColumnIndex(BANNER_COUNT);
                        lViewCount = cursorForMain.getInt(lViewIndexColumn);
                        gViewCount = cursorForMain.getInt(gViewIndexColumn);
                        bViewCount = cursorForMain.getInt(bViewIndexColumn);

                        // The row is removed here and written again below with the raised count,
                        // so a photo keeps a single row.
                        getWritableDatabase().delete(MAIN_TABLE, "idPhoto = ? ", new String[]{idPhoto});
                    }
                    cursorForMain.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    switch (type) {
                        case ListView:
                            lViewCount++;
                            break;
                        case GalleryView:
                            gViewCount++;
                            break;
                        case BannerView:
                            bViewCount++;
                            break;
                    }

                    ContentValues contentValue = new ContentValues();
                    contentValue.clear();

                    contentValue.put(ID_PHOTO, idPhoto);
                    // The counts are put as strings, but the columns are declared integer.
                    // SQLite's integer affinity stores such text as numbers, which the getInt
                    // reads and the subtraction in clearInfo rely on.
                    contentValue.put(L_VIEW_COUNT, String.valueOf(lViewCount));
                    contentValue.put(G_VIEW_COUNT, String.valueOf(gViewCount));
                    contentValue.put(BANNER_COUNT, String.valueOf(bViewCount));

                    Log.d("insert to DB", lViewCount + " " + gViewCount + " " + idPhoto);

                    // The transaction covers only the insert. endTransaction in the finally block
                    // commits it once setTransactionSuccessful has run.
                    getWritableDatabase().beginTransactionNonExclusive();
                    getWritableDatabase().insert(MAIN_TABLE, null, contentValue);
                    getWritableDatabase().setTransactionSuccessful();

                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

            } finally {
                getWritableDatabase().endTransaction();
            }

            countOfPhotoEvent++;

            // An upload happens after 30 counted events, or when more than 60 whole minutes have
            // passed. At 61 minutes the next counted event uploads; at exactly 60 it does not. The
            // count and time are reset as soon as the post starts, whatever its result.
            if (countOfPhotoEvent >= 30 || ((new Date().getTime() - lastUpload.getTime())/(60 * 1000) > 60)) {
                sendInfoToServer(context);
                countOfPhotoEvent = 0;
                lastUpload = new Date();
            }

        }

    }

    /**
     * Snapshots every counter row into PhotoStat objects and posts them as a guest report for the
     * member id stored in shared preferences. If the table is empty, nothing is posted.
     */
    public void sendInfoToServer(Context context){

        ArrayList<String> listOfStats = new ArrayList<String>();
        final ArrayList<PhotoStat> sentStats = new ArrayList<PhotoStat>();

        Cursor c = getWritableDatabase().query(MAIN_TABLE, null, null, null, null, null, null);

        if (c.moveToFirst()){

            int idPhotoIndex = c.getColumnIndex(ID_PHOTO);
            int lViewIndexColumn = c.getColumnIndex(L_VIEW_COUNT);
            int gViewIndexColumn = c.getColumnIndex(G_VIEW_COUNT);
            int bViewIndexColumn = c.getColumnIndex(BANNER_COUNT);

            do {

                String idPhoto = c.getString(idPhotoIndex);
                int lViewCount = c.getInt(lViewIndexColumn);
                int gViewCount = c.getInt(gViewIndexColumn);
                int bViewCount = c.getInt(bViewIndexColumn);

                PhotoStat photoStat = new PhotoStat(idPhoto, lViewCount, gViewCount, bViewCount);
                Log.d("info to send", photoStat.toJson());

                listOfStats.add(photoStat.toJson());
                sentStats.add(photoStat);

            } while (c.moveToNext());

            RequestParams params = new RequestParams();
            params.put("auth_type", "guest");
            params.put("members_id", User.getFromSharedPreferences(context).getId());
            // ArrayList.toString joins the elements as "[a, b]". Since each element is a JSON
            // object text, the result is a JSON array of the per-photo objects.
            params.put("photos", listOfStats.toString());

            Log.d("listOfStats", listOfStats.toString());

            YgHttpClient.post("https://www.stats-host.example/api/v2/reports/notify_views_stat/", params, new YgHttpClient.OnSuccessHandler() {
                @Override
                public void onSuccess(String content) {
                    Log.d("content", content);
                    // Only the sent counts are taken off, so views counted while the post was
                    // under way stay for the next upload; a failed post leaves them all.
                    clearInfo(sentStats);
                    lastUpload = new Date();
                }
            });

        }

        c.close();
        // This closes the helper's database. Later getWritableDatabase calls open it again.
        close();

    }

    /**
     * Subtracts each sent snapshot from the current row instead of deleting the row. For example,
     * a row sent with 4 list views that gained 2 during the post ends at 2 and stays. Rows at or
     * below zero in all three counters are then deleted. The lock is the helper's own monitor, the
     * same one the scroll listener takes, so this never runs alongside that listener's counter
     * rewrites.
     */
    public synchronized void clearInfo(ArrayList<PhotoStat> sentStats){
        for (PhotoStat stat : sentStats) {
            getWritableDatabase().execSQL("UPDATE " + MAIN_TABLE + " SET " + L_VIEW_COUNT + " = " + L_VIEW_COUNT + " - ?, " + G_VIEW_COUNT + " = " + G_VIEW_COUNT + " - ?, " + BANNER_COUNT + " = " + BANNER_COUNT + " - ? WHERE " + ID_PHOTO + " = ?",
                    new Object[]{stat.getListviewCount(), stat.getGalleryCount(), stat.getBannerCount(), stat.getId()});
        }
        getWritableDatabase().delete(MAIN_TABLE, L_VIEW_COUNT + " <= 0 AND " + G_VIEW_COUNT + " <= 0 AND " + BANNER_COUNT + " <= 0", null);

        // Timestamp rows whose list and gallery times are both more than five minutes old no
        // longer block any view, so dropping them changes no result. The cutoff is bound as text,
        // but the columns' integer affinity makes SQLite compare it as a number.
        String cutoff = String.valueOf(new Date().getTime() - (5 * 60 * 1000));
        int countDeletePhotoFromUniqueTable = getWritableDatabase().delete(TABLE_FOR_UNIQUE, LIST_TIME + " < ? AND " + GALLERY_TIME + " < ?", new String[]{cutoff, cutoff});
        Log.d("cleared info", " " + countDeletePhotoFromUniqueTable);
    }

    /**
     * List and gallery each have their own timestamp column. Banner views skip the five-minute
     * check.
     */
    public enum TypeOfPhotoView {ListView, GalleryView, BannerView}
}
