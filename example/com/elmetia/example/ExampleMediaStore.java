/*
 * Stands in under Robolectric for the device's "media" content provider, keeping video and image
 * rows in an in-memory SQLite database that uses MediaStore's column names. install must run
 * first: it mounts external storage, makes the shadow media player accept any source, and
 * registers a new provider instance under MediaStore.AUTHORITY. putVideo and putImage then write a
 * real file on external storage and insert its row through the application's content resolver,
 * which routes to this provider. query, insert, update, delete and openFile all pick their table
 * from the uri through table.
 */
package com.elmetia.example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store under Robolectric, which has none: the videos and images tables of the
 * "media" provider (MediaStore.Video.Media and Images.Media columns) in an in-memory database.
 * putImage puts a picture into a folder (an album) of the device as a camera would. putVideo puts a video on
 * the device as a camera or download would: the file on external storage, its row in the store
 * (the duration left for the file's own metadata) and its metadata (duration, frame size) where
 * MediaMetadataRetriever reads it.
 */
public class ExampleMediaStore extends ContentProvider {
    /**
     * Created in onCreate and kept only by this provider instance; each install registers a new
     * instance and so an empty store.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database; the table names equal the second path segment
        // of the media uris, which is how table maps a uri to its table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, mime_type TEXT,"
                + " _data TEXT, duration INTEGER, _size INTEGER)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    /** Puts a video file of this size into the folder (an album) and into the media store; returns its path. */
    public static String putVideo(String folder, String name, int bytes, long durationMs, int width, int height)
            throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // The file holds bytes zero bytes, so it has the size asked for but is no real video;
        // everything that makes it a video comes from the metadata registered below.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[bytes]);
        } finally {
            out.close();
        }
        String path = file.getAbsolutePath();
        // Metadata is keyed by the absolute path, so a retriever finds it only when given this
        // same path, e.g. the _data value of the row.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.TITLE, name);
        row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.Media.DATA, path);
        // The row's duration is always 0; a reader that needs the length gets it from the
        // retriever's METADATA_KEY_DURATION.
        row.put(MediaStore.Video.Media.DURATION, 0);
        row.put(MediaStore.Video.Media.SIZE, bytes);
        // Goes through the content resolver, so install must have registered this provider first.
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return path;
    }

    /** Puts a PNG picture of one colour into the folder (an album, e.g. "Pictures/Screenshots"), added now; returns its path. */
    public static String putImage(String folder, String name, int color) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // 64 by 48 pixels filled with one colour; PNG is lossless, so the quality argument of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        // The bucket is the folder's last name only: for "Pictures/Screenshots" it is
        // "Screenshots".
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
        // date_added is kept in seconds, hence the division: 12345 ms becomes 12.
        row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getAbsolutePath();
    }

    /**
     * A fresh, empty media store on the device, whose storage is mounted; its media player plays
     * any source (a file, a store entry, a stream) as a clip of 20 s ready 100 ms after it is asked.
     */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source gets the same info, whatever it is: 20000 ms long and ready 100 ms
                // after it is asked.
                return new ShadowMediaPlayer.MediaInfo(20000, 100);
            }
        });
        // Registered under the media authority, so MediaStore uris resolve to this class.
        Robolectric.setupContentProvider(ExampleMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new row id, e.g. 7, giving .../images/media/7; a failed insert
        // returns -1, which is appended the same way.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    /** The file of a stored picture or video, by its uri (content://media/external/images/media/7). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The row id is the uri's last segment; whatever mode is asked for, the file is opened
        // read-only.
        Cursor row = db.query(table(uri), new String[] { "_data" }, "_id = ?",
                new String[] { uri.getLastPathSegment() }, null, null, null);
        try {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            // Closing the cursor leaves the returned descriptor open; the caller owns that.
            row.close();
        }
    }

    /** "video" or "images", as the uri names them (content://media/external/images/media) */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }
}
