/*
 * Reads images from the device media store and groups them by bucket into albums. It also builds
 * one extra album that holds every image, and counts how many of a caller's selected paths each
 * album holds. getAllImageAlbums returns nothing unless both storage permissions are granted.
 * filterInvalidAssetPaths runs its own unsorted query and reports which of the given paths the
 * media store no longer lists.
 */
package com.garmetro.map.utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.posts.AlbumEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LocalAlbumUtils {

    /**
     * Map key and id for the extra album that collects every image, kept in the same map as real
     * bucket ids.
     */
    private static final String ALL_PHOTOS_ALBUM_ID = "allPhotoCustomAlbumId";
    private static final String ALL_PHOTOS_ALBUM_NAME = "所有照片";
    private static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media.DATA, // file path
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, // folderName
            MediaStore.Images.Media.BUCKET_ID, // folderID
            MediaStore.Images.Media.DATE_MODIFIED // the time an image modified
    };

    /**
     * Returns every bucket album plus the all-images album, with the largest album first;
     * selectedAssetsCount in each album counts rows whose path is in selectedPaths.
     */
    public static ArrayList<AlbumEntity> getAllImageAlbums(Context context, List<String> selectedPaths) {
        // Both read and write permission are required; if either is missing the media store is not
        // queried at all.
        if (CKUtil.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                CKUtil.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Rows come newest first, so the path used as an album's cover when it is created is
            // its most recent image, and each asset list stays in descending modified time.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

            HashMap<String, AlbumEntity> albums = new HashMap<>();
            if (cursor != null) {
                AlbumEntity allPhotosAlbum = null;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long modifiedTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
                    // Rows without a file path are skipped before any album is created for them.
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    AlbumEntity album = albums.get(bucketId);
                    if (album == null) {
                        album = new AlbumEntity(bucketId, bucketName, path, new ArrayList());
                        albums.put(bucketId, album);
                    }

                    // Created on the first row with a path, so a store with no usable images
                    // yields an empty list rather than an empty all-images album.
                    if (allPhotosAlbum == null) {
                        allPhotosAlbum = new AlbumEntity(ALL_PHOTOS_ALBUM_ID, ALL_PHOTOS_ALBUM_NAME, path, new ArrayList());
                        albums.put(ALL_PHOTOS_ALBUM_ID, allPhotosAlbum);
                    }

                    // The same asset object is shared by its bucket album and the all-images
                    // album.
                    AlbumEntity.LocalAssetEntity asset = new AlbumEntity.LocalAssetEntity(path, modifiedTime);
                    album.localAssets.add(asset);
                    allPhotosAlbum.localAssets.add(asset);
                    // A path listed in selectedPaths raises the count in both albums; a null
                    // selectedPaths leaves every count at zero.
                    if (selectedPaths != null && selectedPaths.contains(path)) {
                        ++album.selectedAssetsCount;
                        ++allPhotosAlbum.selectedAssetsCount;
                    }
                }

                cursor.close();
            }

            ArrayList<AlbumEntity> result = new ArrayList<>(albums.values());
            // the album with the most assets is moved to the front
            AlbumEntity largestAlbum = null;
            // The all-images album holds every asset, so it is never smaller than any bucket; for
            // buckets of 3 and 2 images it holds 5 and moves to index 0. On a tie the strict
            // comparison keeps the first one met in HashMap order.
            for (AlbumEntity album : result) {
                if (largestAlbum == null || largestAlbum.localAssets.size() < album.localAssets.size()) {
                    largestAlbum = album;
                }
            }
            if (largestAlbum != null) {
                result.remove(largestAlbum);
                result.add(0, largestAlbum);
            }
            return result;
        }

        // Reached only when a permission is missing.
        return new ArrayList<>(0);
    }


    /**
     * Returns the input paths not found among media store image paths, in input order and keeping
     * duplicates; unlike getAllImageAlbums it checks no permission.
     */
    public static List<String> filterInvalidAssetPaths(List<String> paths) {
        List<String> invalidPaths = new ArrayList<>();
        List<String> existingPaths = new ArrayList<>();
        Context context = CKMapApplication.getContext();
        // A null projection requests all columns; only the file path is read.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (!TextUtils.isEmpty(path)) {
                    existingPaths.add(path);
                }
            }

            cursor.close();
        }

        // Each lookup scans the whole existing-path list, so cost grows with input size times
        // media store size.
        for (String path : paths) {
            if (!existingPaths.contains(path)) {
                invalidPaths.add(path);
            }
        }
        return invalidPaths;
    }
}
