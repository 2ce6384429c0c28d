// Stand-in for the phone's media store as the app was written for it: the older, open one, which
// takes any audio row the app writes. Robolectric's own models a scoped-storage phone and refuses
// the app's rows. A run that sets a ringtone or alarm registers this one for the authority "media".
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenMediaStore extends ContentProvider {

    /** The rows kept, by id. */
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    /** Deletes the rows whose column equals the argument, for a selection of the form "column=?". */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Understands only "column=?"; a real media store takes any SQL where clause.
        String column = selection.substring(0, selection.indexOf("=?"));
        int before = rows.size();
        rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(column)));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers no query, unlike a real media store, which returns a cursor.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates nothing, unlike a real store.
        return 0;
    }
}
