/*
 * Reads the MediaStore image table to list albums and to page through the image paths of one
 * album. getBuckets yields album ids and titles, and a caller then passes an id to
 * queryImagePaths, or to getFirstImagePath for a single image. Both queries branch on the platform
 * version, because newer releases take grouping, offset and limit through a query Bundle, while
 * older ones accept them only embedded in the selection or sort strings.
 */
package app.device;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import app.data.AlbumInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class GalleryHelper {

    // albumTitle, albumId
    public static ArrayList<AlbumInfo> getBuckets(ContentResolver resolver) {
        String[] BUCKET_COLUMN = new String[] {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATA
        };
        Cursor cursor;
        // From Android Q, the grouping by bucket id is passed as a query argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String[] groupBy = { MediaStore.Images.ImageColumns.BUCKET_ID };
            Bundle queryArgs = new Bundle();
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_GROUP_COLUMNS, groupBy);
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, BUCKET_COLUMN, queryArgs, null);
        }
        else {
            // The provider wraps the selection in parentheses, so this string yields WHERE (1)
            // GROUP BY (bucket_id), which gives one row per album.
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, BUCKET_COLUMN, "1) GROUP BY ("+BUCKET_COLUMN[0], null, null);
        }
        // Returns null, not an empty list, when the query fails or finds no images.
        if (cursor == null)
            return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        ArrayList<AlbumInfo> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            int columnBucketId = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            int columnBucketDisplayName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int columnData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            do {
                String path = cursor.getString(columnData);
                // Skips images whose path contains the folder that InstallationId uses for its
                // external file; rows with no path are still counted.
                if (path == null || !path.contains("YoPuzzle2/")) {
                    String bucketId = cursor.getString(columnBucketId);
                    String bucketTitle = cursor.getString(columnBucketDisplayName);
                    if (bucketId != null && bucketTitle != null) {
                        AlbumInfo albumInfo = null;
                        // This linear search keeps one entry per bucket id, in first-seen order,
                        // even if the cursor repeats an id.
                        for (AlbumInfo item : list) {
                            if (item.albumId.compareTo(bucketId) == 0) {
                                albumInfo = item;
                                break;
                            }
                        }
                        if (albumInfo == null) {
                            albumInfo = new AlbumInfo();
                            albumInfo.albumId = bucketId;
                            albumInfo.albumTitle = bucketTitle;
                            list.add(albumInfo);
                        }
                    }
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public static ArrayList<String> queryImagePaths(ContentResolver resolver, String bucketId, int offset, int limit) {
        final String[] COLUMNS = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
        String selectionArgs[] = {bucketId};
        Cursor cursor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            // The offset is always sent here, but the limit only when it is positive.
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
            if (limit > 0)
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMNS, queryArgs, null);
        }
        else {
            String sortOrder = null;
            if (limit > 0)
                sortOrder = String.format(Locale.US, "%s limit %d,%d", MediaStore.Images.ImageColumns.BUCKET_ID, offset, limit);
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMNS, selection, selectionArgs, sortOrder);
        }
        if (cursor == null)
            return null;
        ArrayList<String> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            int columnData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            do {
                String path = cursor.getString(columnData);
                if (path != null) {
                    File file = new File(path);
                    // File.length is 0 for a missing or empty file, so such index entries are
                    // dropped.
                    if (file.length() >= 1)
                        list.add(path);
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * The index is 1-based: index 1 asks for offset 0 with limit 1. queryImagePaths already drops
     * empty files, and the length check below repeats that test on the single path.
     */
    public static String getFirstImagePath(ContentResolver resolver, String bucketId, int index) {
        ArrayList<String> paths = queryImagePaths(resolver, bucketId, index-1, 1);
        if (paths == null || paths.size() == 0)
            return null;
        String path = paths.get(0);
        File file = new File(path);
        if (file.length() < 1)
            return null;
        return path;
    }
} // End GalleryHelper
