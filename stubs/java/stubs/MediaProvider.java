package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: audio rows
 * (title, artist, _data, duration, mime_type, title_key) in an in-memory SQLite table, for every
 * uri of the authority. scan() inserts a file's row as the media scanner would.
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private static MediaProvider sRegistered;
    private SQLiteDatabase mDb;

    /**
     * Registers a new, empty provider with Robolectric's content resolver.
     */
    public static void register() {
        if (sRegistered != null) {
            sRegistered.mDb.close();
        }
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        sRegistered = Robolectric.buildContentProvider(MediaProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " artist TEXT, _data TEXT, duration INTEGER, mime_type TEXT, title_key TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey("title_key")) {
            values.put("title_key", values.getAsString("title").toLowerCase());
        }
        return Uri.withAppendedPath(uri, String.valueOf(mDb.insert(TABLE, null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts a file's row: the title is its name without the extension, the MIME type follows
     * the extension, the duration comes from a WAV header, else from the size at 128 kbit/s.
     */
    public static Uri scan(Context context, File file, String artist) throws IOException {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        String[][] types = { { "mp3", "audio/mpeg" }, { "wma", "audio/x-ms-wma" }, { "wav", "audio/x-wav" },
                { "ogg", "application/ogg" }, { "aac", "audio/aac-adts" }, { "ape", "audio/x-monkeys-audio" },
                { "flac", "audio/flac" } };
        String mime = "application/octet-stream";
        for (String[] type : types) {
            if (type[0].equals(ext)) {
                mime = type[1];
            }
        }
        long duration = file.length() * 8000 / 128000;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[44];
            // the canonical 44-byte header: byte rate at 28, data size at 40
            if (in.read(head) == 44 && new String(head, 0, 4, "ISO-8859-1").equals("RIFF")) {
                duration = le32(head, 40) * 1000 / le32(head, 28);
            }
        }
        ContentValues values = new ContentValues();
        values.put("title", dot < 0 ? name : name.substring(0, dot));
        values.put("artist", artist);
        values.put("_data", file.getAbsolutePath());
        values.put("duration", duration);
        values.put("mime_type", mime);
        return context.getContentResolver().insert(Uri.parse("content://media/external/audio/media"), values);
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (long) (b[at + 3] & 0xff) << 24;
    }
}
