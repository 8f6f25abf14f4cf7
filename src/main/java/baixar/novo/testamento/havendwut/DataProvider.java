/*
 * Content provider that maps three fixed URIs to DatabaseHelper queries. Unknown URIs yield a null
 * cursor, and insert, update and delete change nothing. getInstance lets screens get the URIs
 * without a context.
 */
package baixar.novo.testamento.havendwut;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import baixar.novo.testamento.data.DatabaseHelper;

/**
 * Serves the lists' rows to their CursorLoaders: favourite verses, notes with their verses,
 * and marked verses.
 */
public class DataProvider extends ContentProvider {
    private static final String BASE = "content://baixar.novo.testamento.provider/";
    private static DataProvider instance;

    /**
     * These are instance fields, but all are built from the same constant, so URIs taken from any
     * instance compare equal in query.
     */
    public final Uri favoritesUri = Uri.parse(BASE + "favorites");
    public final Uri notesUri = Uri.parse(BASE + "notes");
    public final Uri markedUri = Uri.parse(BASE + "marked");

    public static synchronized DataProvider getInstance() {
        if (instance == null)
            instance = new DataProvider();
        return instance;
    }

    @Override
    public boolean onCreate() {
        // The instance the system creates replaces any instance made earlier through getInstance.
        instance = this;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DatabaseHelper bibleDb = DatabaseHelper.getInstance(getContext().getApplicationContext());
        // It is opened here and released by closeIfUnused below, the same pairing BaseActivity
        // uses in onCreate and onDestroy, so each query balances its own open.
        bibleDb.openDatabase();
        Cursor cursor;
        if (favoritesUri.equals(uri))
            cursor = bibleDb.queryBisVerses();
        else if (notesUri.equals(uri))
            cursor = bibleDb.getAllNotes();
        else if (markedUri.equals(uri))
            cursor = bibleDb.queryMarkedVerses();
        else
            cursor = null;
        bibleDb.closeIfUnused();
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
