/*
 * Opens and queries a bundled SQLite Bible database of books, verses, notes, comments, subheadings
 * and a bless table, using a lazily created instance handed out by getInstance. prepareDatabase
 * runs first. When the file is absent or cannot be opened, a background task copies bible.db from
 * assets; when the file is present but not yet upgraded, the task imports bless.sql once. After
 * either path it sets Globals.databaseReady and caches the book total. Queries use one field
 * handle, opened with the counted openDatabase and released with closeIfUnused, and many lookups
 * cache their answers in SharedPreferences under per-book keys. Verse, book-name, comment and
 * subheading text is often passed through AppUtils.formatText with Globals.textMode before it is
 * returned.
 */
package baixar.novo.testamento.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import baixar.novo.testamento.Globals;
import baixar.novo.testamento.R;
import baixar.novo.testamento.havendwut.AnalyticsTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * The SQLiteOpenHelper callbacks are empty. The handle every query uses is the field database,
 * opened by file path in openDatabase rather than obtained from getReadableDatabase or
 * getWritableDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Column and table names of the bundled schema. Each query concatenates them straight into
     * SQL, so they must match the bible.db asset exactly.
     */
    public static final String NAME = "nombre";
    public static final String BOOK_NUMBER = "book_number";
    public static final String BOOKS_TABLE = "libros";
    public static final String VERSE_NUMBER_FROM = "verse_number_from";
    public static final String CHAPTER_NUMBER_FROM = "chapter_number_from";
    /**
     * CHAPTER and CHAPTER_COLUMN hold the same name, capitulo, and the queries below use them
     * interchangeably.
     */
    public static final String CHAPTER = "capitulo";
    public static final String NOTES = "notas";
    public static final String COMMENTS = "comentarios";
    public static final String BLESS = "bless";
    public static final String VERSES = "versiculos";
    public static final String BOOK_COLUMN = "libro";
    public static final String VERSE_TEXT_COLUMN = "texto";
    public static final String PK_COLUMN = "_id";
    public static final String BIS = "bis";
    public static final String TEXT_COLUMN = "text";
    public static final String CHAPTER_COLUMN = "capitulo";
    public static final String NUMBER = "numero";
    public static final String MARK = "mark";

    // Comment columns: book_number, chapter_number_from, verse_number_from, text

    public static final String ID_COLUMN = "_id";

    /**
     * The one handle shared by all queries. It is null until openDatabase succeeds and stays a
     * closed, non-null object after closeIfUnused or close, which is why several methods test
     * isOpen as well as null.
     */
    private SQLiteDatabase database;
    /**
     * Created on the first getInstance call. The constructor is public too, so a helper built
     * directly keeps its own handle and its own open counter.
     */
    private static DatabaseHelper instance = null;
    private final AppUtils textFormatter = AppUtils.INSTANCE;
    private final AnalyticsTracker logger = AnalyticsTracker.INSTANCE;
    /**
     * Holds flags (isUpgraded, vgixrEntregu, bookTotal) and also acts as a per-key cache for
     * lookups. queryVerses fetches it again from AppUtils on each call.
     */
    private SharedPreferences prefs;
    private Context context;
    /**
     * Mirror of the isUpgraded preference. The background task writes the preference without
     * touching this field, so upgradeFromAssets and getBlessing read the preference again before
     * relying on it.
     */
    private boolean upgraded;
    /**
     * Number of openDatabase calls not yet matched by closeIfUnused. The handle is opened when the
     * count steps from 0 to 1 and closed when it steps from 1 to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Reads the upgrade flag and the stored text mode up front. Globals.textMode therefore holds
     * the saved mode, or DEFAULT when none is saved, before any text is formatted.
     */
    public DatabaseHelper(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = textFormatter.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        Globals.textMode = prefs.getString("rkcuhEumq", "DEFAULT");

        // Asking for the path makes the app's databases folder on a device when it is missing.
        context.getDatabasePath("bible.db");
    }
    /**
     * synchronized so that two threads calling at once cannot both see null and build two helpers.
     * The context passed on the first call is kept for the life of the instance; contexts passed
     * on later calls are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context);
        return instance;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }
    // Reference-counted: only the first caller actually opens the database, see closeIfUnused()
    public void openDatabase() {
        // incrementAndGet does the test and the increment as one atomic step, so only one of
        // several concurrent first callers opens the file. Example: a count going 0 to 1 opens the
        // file; 1 to 2 does nothing.
        if (openCount.incrementAndGet() == 1) {
            // The same path that copyDatabaseFromAssets writes to and databaseExists checks.
            String dbPath = "data/data/baixar.novo.testamento/databases/bible.db";
            try {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets readers continue while another connection holds a write
                // transaction.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.trackEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }
    public void closeIfUnused() {
        // Example with two holders: 2 to 1 keeps the file open, 1 to 0 closes it. The field is not
        // set back to null, so later checks see the closed state through isOpen.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }
    /**
     * Reports false both before the first successful open and after the handle has been closed.
     */
    public boolean isDatabaseOpen() {
        if(database != null)
            return database.isOpen();

        return false;
    }

    /**
     * Takes the fast path only when the file opens read-write and the bless import is already
     * recorded; otherwise the async task copies or upgrades. Globals.databaseReady is set only
     * after one of these two paths has finished.
     */
    public void prepareDatabase() {
        if(databaseExists() && upgraded) {
            // vgixrEntregu is written together with databaseReady on both the fast path and the
            // async path.
            prefs.edit().putBoolean("vgixrEntregu", true).apply();
            Globals.databaseReady = true;
        }
        else {
            new DatabaseInitTask(this).execute();
        }
    }
    /**
     * Runs the file copy or the bless import off the main thread, then sets the readiness flags on
     * the main thread in onPostExecute. It is an inner class, so it calls the helper's methods and
     * fields directly.
     */
    private class DatabaseInitTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<DatabaseHelper> helperRef;

        DatabaseInitTask(DatabaseHelper helper) {
            helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // databaseExists is checked again here. A present but unopenable file also counts as
            // missing and is replaced by the asset copy, and a fresh copy is marked as upgraded,
            // so the bless import is skipped.
            if(!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
            else {
                upgradeFromAssets();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            prefs.edit().putBoolean("vgixrEntregu", true).apply();
            Globals.databaseReady = true;

            // A bookTotal of 0 means it has not been computed yet. It is filled once by counting
            // rows of libros and is then read from preferences on later launches.
            int total = prefs.getInt("bookTotal", 0);
            if(total == 0) {
                // Opens and releases around getBookCount, because getBookCount does not open the
                // database itself.
                openDatabase();
                total = getBookCount();
                prefs.edit().putInt("bookTotal", total).apply();
                closeIfUnused();
            }
        }
    }

    /**
     * Creates the bless table and runs bless.sql at most once, guarded by the isUpgraded
     * preference.
     */
    private void upgradeFromAssets() {
        // create the bless table and fill it from the bundled script
        upgraded = prefs.getBoolean("isUpgraded", false);
        if(!upgraded) {
            try {
                openDatabase();
                // A non-exclusive transaction groups the table creation and every script line into
                // one commit, while WAL readers go on reading.
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");

                String script = readStream(context.getResources().getAssets().open("bless.sql"));
                // Each line of bless.sql is passed to execSQL as one statement, so the script must
                // keep exactly one complete statement per line.
                Scanner scanner = new Scanner(script);
                while (scanner.hasNextLine()) {
                    String statement = scanner.nextLine();
                    database.execSQL(statement);
                }
                scanner.close();
            } catch (IOException ex) {
                logger.trackEvent(context, "DB Helper", "Add update", "Error: " + ex);
                ex.printStackTrace();
            } finally {
                // The commit, the release of the open count and the flag write all run in finally.
                // After an IOException the transaction is still ended and the import is not
                // attempted again.
                database.setTransactionSuccessful();
                database.endTransaction();
                closeIfUnused();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Reads the whole stream into one string, decoding it as UTF-8 in 2048-character chunks. The
     * stream is closed in finally even when reading or decoding throws.
     */
    private static String readStream(InputStream is) throws IOException {
        StringWriter sw = new StringWriter();
        char[] buf = new char[2048];
        try {
            Reader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            int n;
            while ((n = r.read(buf)) != -1) {
                sw.write(buf,0,n);
            }
        } finally {
            is.close();
        }
        return sw.toString();
    }

    /**
     * Copies the bundled bible.db byte for byte into the databases folder, creating the folder
     * first and overwriting any file already at the target. An IOException is logged and rethrown
     * as an Error, so a failed copy does not pass silently.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream inputStream = context.getAssets().open("bible.db");
            new File("data/data/baixar.novo.testamento/databases").mkdirs();
            OutputStream outputStream = new FileOutputStream("data/data/baixar.novo.testamento/databases/bible.db");

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. Each pass writes only
            // the length bytes that were actually read.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            logger.trackEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the file exists, is not a directory and opens read-write. As side
     * effects, opening also sets the locale, turns on locking and sets user version 1 on the file
     * before closing it.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDb = null;
        try {
            String path = "data/data/baixar.novo.testamento/databases/bible.db";
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                checkDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                checkDb.setLocale(Locale.getDefault());
                checkDb.setLockingEnabled(true);
                checkDb.setVersion(1);
            }
            else
                return false;
        }
        catch (SQLiteException e) {
            // When opening fails, checkDb stays null, so the method reports false and
            // prepareDatabase takes the async path, which then copies the asset over the file.
            logger.trackEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (checkDb != null) {
            checkDb.close();
        }

        return checkDb != null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the books whose _id lies between start and end, both ends included as SQL BETWEEN
     * does; for example 1 and 27 give ids 1 through 27. It returns null if the database cannot be
     * opened, and otherwise a cursor already moved to its first row.
     */
    public Cursor queryBooksRange(int start, int end) {
        String query = null;
        Cursor cursor;
        String[] columns = {PK_COLUMN, NAME};
        if(database == null || !database.isOpen())
            openDatabase();

        if(database == null || !database.isOpen())
            cursor = null;
        else {
            query = PK_COLUMN + " BETWEEN " + start + " AND " + end;
            cursor = database.query(BOOKS_TABLE, columns, query, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
        }

        return cursor;
    }
    /**
     * GROUP BY capitulo gives one row per chapter of the book. The _id in each row comes from one
     * verse of that chapter, not from a chapter record. The method expects database to be open
     * already.
     */
    public Cursor queryChaptersOfBook(int pk) {
        String query = BOOK_COLUMN + " = " + pk;
        String[] columns = {PK_COLUMN, CHAPTER_COLUMN};
        Cursor cursor = database.query(VERSES, columns, query, null, CHAPTER_COLUMN, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Copies every verse of one chapter into an in-memory MatrixCursor, replacing the text column
     * with its formatted form, and closes the database cursor before returning. The returned
     * cursor is left before its first row, so callers must move it themselves.
     */
    public Cursor queryVerses(int bookId, int chapter) {
        Cursor cursor = null;
        prefs = textFormatter.getPreferences(context);

        String[] matrixColumns = { PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK};
        MatrixCursor matrixCursor = new MatrixCursor(matrixColumns);

        String[] columns = {PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK};
        // bookId is the _id of a libros row, not its book_number, and both values are ints
        // concatenated directly into the WHERE clause.
        String query = BOOK_COLUMN + " = " + bookId +
                " AND " + CHAPTER + " = " + chapter;
        cursor = database.query(VERSES, columns, query, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String verseWithoutTags =
                        textFormatter.formatText(cursor.getString(cursor.getColumnIndexOrThrow(VERSE_TEXT_COLUMN)), Globals.textMode);
                Object[] data = {
                        cursor.getInt(cursor.getColumnIndexOrThrow(PK_COLUMN)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(NUMBER)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(CHAPTER_COLUMN)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(BOOK_COLUMN)),
                        verseWithoutTags,
                        cursor.getInt(cursor.getColumnIndexOrThrow(BIS)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(MARK))
                };
                matrixCursor.addRow(data);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return matrixCursor;
    }
    /**
     * Caches under ddhieyTornous_ plus the book id. 0 means not cached, so a book with no verses
     * is queried again on every call. Example: book 5 with chapters 1 to 3 stores 3 under
     * ddhieyTornous_5.
     */
    public int getChapterCount(int bookId) {
        int numberOfChapters = prefs.getInt("ddhieyTornous_" + bookId, 0);
        if (numberOfChapters == 0) {
            if (database == null || !database.isOpen()){
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String rawQuery = "SELECT count(DISTINCT " + CHAPTER_COLUMN + ") FROM " + VERSES + " WHERE " + BOOK_COLUMN + " = " + bookId;
                Cursor cursor = database.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    numberOfChapters = cursor.getInt(0);
                    prefs.edit().putInt("ddhieyTornous_" + bookId, numberOfChapters).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return numberOfChapters;
    }
    /**
     * Counts distinct _id values in libros. It does not open the database, so it returns 0 while
     * database is null; onPostExecute opens the database before calling it.
     */
    public int getBookCount() {
        int bookCount = 0;

        if (database != null) {
            String rawQuery = "SELECT count(DISTINCT " + PK_COLUMN + ") FROM " + BOOKS_TABLE;
            Cursor cursor = database.rawQuery(rawQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                bookCount = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookCount;
    }
    /**
     * Looks up the book by primary key _id and caches the formatted name under fgyspEansw_ plus
     * the id. A cached name keeps the text mode that was in effect when it was stored, so a later
     * change of Globals.textMode does not reformat it.
     */
    public String getBookName(int pk) {
        String bookName = prefs.getString("fgyspEansw_" + pk, null);
        if(bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String rawQuery = "SELECT " + NAME + " FROM " + BOOKS_TABLE + " WHERE " + PK_COLUMN + " = " + pk;
                Cursor cursor = database.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = textFormatter.formatText(cursor.getString(0), Globals.textMode);
                    prefs.edit().putString("fgyspEansw_" + pk, bookName).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }
    /**
     * Same as getBookName, but looked up by the book_number column and cached under its own
     * prefix, xyqfxhZibu_. The id and book_number of a row may differ, so the two caches are kept
     * apart.
     */
    public String getBookNameByNumber(int bookNumber) {
        String bookName = prefs.getString("xyqfxhZibu_" + bookNumber, null);
        if(bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String rawQuery = "SELECT " + NAME + " FROM " + BOOKS_TABLE + " WHERE " + BOOK_NUMBER + " = " + bookNumber;
                Cursor cursor = database.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = textFormatter.formatText(cursor.getString(0), Globals.textMode);
                    prefs.edit().putString("xyqfxhZibu_" + bookNumber, bookName).apply();
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }
    /**
     * Maps a book_number to its _id. 0 is both the default and the not-found result, so an unknown
     * number is queried again on every call. queryVerse relies on this method to turn note and
     * bless book numbers into verse keys.
     */
    public int getBookIdByNumber(int bookNumber) {
        int bookId = prefs.getInt("inwoDkf_" + bookNumber, 0);
        if(bookId == 0) {
            if (database == null || !database.isOpen()){
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String rawQuery = "SELECT " + PK_COLUMN + " FROM " + BOOKS_TABLE + " WHERE " + BOOK_NUMBER + " = " + bookNumber;
                Cursor cursor = database.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("inwoDkf_" + bookNumber, bookId).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }
    /**
     * The reverse of getBookIdByNumber, cached under wdwjbnSemel_ plus the id. A result of 0
     * likewise means not found and is never cached.
     */
    public int getBookNumberById(int bookId) {
        int bookNumber = prefs.getInt("wdwjbnSemel_" + bookId, 0);
        if(bookNumber == 0) {
            if (database == null || !database.isOpen()){
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                String rawQuery = "SELECT " + BOOK_NUMBER + " FROM " + BOOKS_TABLE + " WHERE " + PK_COLUMN + " = " + bookId;
                Cursor cursor = database.rawQuery(rawQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("wdwjbnSemel_" + bookId, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }
    /**
     * Binds the id as a parameter rather than concatenating it. It expects an open database and an
     * abbreviation column in libros, and returns null when no row matches.
     */
    public String getBookAbbrev(int bookId) {
        String abbrev = null;
        Cursor cursor = database.rawQuery("SELECT abbreviation FROM " + BOOKS_TABLE + " WHERE " + PK_COLUMN + " = ?", new String[] {String.valueOf(bookId)});
        if (cursor.moveToFirst()) {
            abbrev = cursor.getString(0);
        }
        cursor.close();
        return abbrev;
    }
    /**
     * Favourites are the rows with bis = 1, the value toggleFavorite writes. The text is returned
     * raw, not formatted, and the cursor is already at its first row.
     */
    public Cursor queryBisVerses() {
        Cursor c;
        String[] columns = {PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK};
        String query = BIS + " = 1";
        c = database.query(VERSES, columns, query, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }
    /**
     * Like queryBisVerses: the text is returned raw and the cursor starts at its first row.
     */
    public Cursor queryMarkedVerses() {
        Cursor c;
        String[] columns = {PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK};
        // Any non-zero mark counts, since updateMark stores the hue itself.
        String query = MARK + " != 0";
        c = database.query(VERSES, columns, query, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Returns, as strings, the verse number, book id, chapter, book name and formatted verse text
     * of the least-sent blessing, then raises that blessing's sent count so that picks rotate
     * through the table. The list is empty when nothing could be read.
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> blessing = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if(database != null) {
            if(upgraded && tableExists(database, BLESS)) {
                try {
                    // least-sent blessing first, random among equals
                    Cursor blessCursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    Cursor verseCursor = null;

                    if (blessCursor != null && blessCursor.moveToFirst()) {

                        // Columns are read by position, following the bless layout created in
                        // upgradeFromAssets: id, book, chapter, verse, sent. book here is a
                        // book_number, which queryVerse converts to an id.
                        int book = blessCursor.getInt(1);
                        int chapter = blessCursor.getInt(2);
                        int verse = blessCursor.getInt(3);

                        int sent = blessCursor.getInt(4);

                        verseCursor = queryVerse(book, chapter, verse);
                        if (verseCursor != null && verseCursor.moveToFirst()) {

                            blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow(NUMBER)));
                            blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow(BOOK_COLUMN)));
                            blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow(CHAPTER_COLUMN)));
                            blessing.add(getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow(BOOK_COLUMN)))));
                            blessing.add(textFormatter.formatText(verseCursor.getString(verseCursor.getColumnIndexOrThrow(VERSE_TEXT_COLUMN)), Globals.textMode));

                            // Example: a row with sent 2 is written back as 3, so rows still at 2
                            // are picked first on the next call.
                            int newSent = sent + 1;

                            ContentValues newSentRow = new ContentValues();
                            newSentRow.put("sent", newSent);

                            String id = String.valueOf(blessCursor.getInt(0));
                            String[] whereArgs = { id };
                            try {
                                database.beginTransaction();
                                database.update(BLESS, newSentRow, "id=?", whereArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }

                        }
                    }
                    if (verseCursor != null)
                        verseCursor.close();
                    if (blessCursor != null)
                        blessCursor.close();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Retries by recursion while the list is empty, until the shared counter in
                // Globals reaches 10. This method never resets the counter, so the retries are
                // spread across all calls. Starting from 0, the first nine empty attempts raise
                // the counter to 9 and each retries; the tenth raises it to 10 and stops.
                if (blessing.isEmpty() && ++Globals.blessingAttempts < 10) {
                    blessing = getBlessing();
                }
            }
            else if(!tableExists(database, BLESS)) {
                // When the bless table is missing, the import runs instead, and this call returns
                // an empty list.
                upgradeFromAssets();
            }
        }
        return blessing;
    }
    /**
     * Matches any sqlite_master entry whose tbl_name equals the given name; for indexes and
     * triggers, that is the table they belong to. The name is bound as a parameter.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName)
    {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] {tableName});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    // Keeps only the verses matching the needle (case-insensitive), with each match highlighted
    public Cursor searchVerses(int bookId, int chapter, String needle) {
        // The colours are masked to their low 24 bits so that alpha is dropped from the hex
        // string. Example: 0xFFFF0000 masks to 0xFF0000 and is written as ff0000.
        String textColorHex = Integer.toHexString(ContextCompat.getColor(context, R.color.searchTextColor) & 0x00ffffff);
        String backgroundColorHex = Integer.toHexString(ContextCompat.getColor(context, R.color.searchBackgroundColor) & 0x00ffffff);

        MatrixCursor matrixCursor;
        String[] matrixColumns = { PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK, };

        matrixCursor = new MatrixCursor(matrixColumns);
        // queryVerses returns a cursor positioned before its first row, hence the moveToFirst
        // below.
        Cursor cursor = queryVerses(bookId, chapter);
        if (cursor != null) {
            cursor.moveToFirst();
            int matchCount = 0;
            while (!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndexOrThrow(VERSE_TEXT_COLUMN));
                // The needle is matched literally, so characters like '.' or '(' stand for
                // themselves. $0 puts each match back in its original case. The search runs on
                // text that is already formatted.
                String highlighted = text.replaceAll("(?i)" + Pattern.quote(needle), "<span style='background-color: #" + backgroundColorHex + "'><font color='#" + textColorHex + "'>$0</font></span>");
                Object[] data = {
                        cursor.getInt(cursor.getColumnIndexOrThrow(PK_COLUMN)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(NUMBER)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(CHAPTER_COLUMN)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(BOOK_COLUMN)),
                        highlighted,
                        cursor.getInt(cursor.getColumnIndexOrThrow(BIS)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(MARK))
                };
                // replaceAll returns an equal string when nothing matched, so inequality is the
                // match test, and only matching verses are copied. Example: the needle luz in A
                // Luz veio changes the string, so that row is kept.
                if (!highlighted.equals(text)) {
                    matrixCursor.addRow(data);
                    matchCount++;
                }
                cursor.moveToNext();
            }
            if (matchCount == 0)
                matrixCursor.close();
        }
        return matrixCursor;
    }
    /**
     * Reads bis as a string and treats only 1 as a favourite. It returns false when no verse has
     * that _id.
     */
    public boolean isFavorite(String id) {
        Cursor mCursor;
        String[] columns = {BIS};
        String whichRows = PK_COLUMN + " = ?";
        String[] whatRows = {id};
        mCursor = database.query(VERSES, columns, whichRows, whatRows, null, null, null);
        boolean result = false;
        if (mCursor != null && mCursor.moveToFirst()) {
            if (mCursor.getString(0).equals("1"))
                result = true;
        }
        if (mCursor != null)
            mCursor.close();
        return result;
    }
    /**
     * Reads mark for one verse by _id and returns false when no row matches.
     */
    public boolean isMarkedVerse(String id) {
        Cursor mCursor;
        String[] columns = {MARK};
        String whichRows = PK_COLUMN + " = ?";
        String[] whatRows = {id};
        mCursor = database.query(VERSES, columns, whichRows, whatRows, null, null, null);
        boolean result = false;
        if (mCursor != null && mCursor.moveToFirst()) {
            // Any colour id counts as marked; 0 is unmarked.
            if (!mCursor.getString(0).equals("0"))
                result = true;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return result;
    }
    /**
     * The current bis value decides the new one, and the return value is the new state: true when
     * the verse has just become a favourite. The read happens before, and outside, the write
     * transaction.
     */
    public boolean toggleFavorite(String id) {
        boolean result = false;
        ContentValues row = new ContentValues();
        if (!isFavorite(id)) {
            row.put(BIS, "1");
            result = true;
        }
        else
            row.put(BIS, "0");
        try {
            database.beginTransaction();
            database.update(VERSES, row, PK_COLUMN + " = ?", new String[] {id});
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return result;
    }
    /**
     * Toggles rather than sets. An unmarked verse gets hue, and a marked verse is reset to 0
     * whatever hue is passed. Example: mark 0 with hue 3 stores 3 and returns true; a next call
     * with hue 5 stores 0 and returns false. A hue of 0 leaves the verse unmarked yet returns
     * true.
     */
    public boolean updateMark(String id, int hue) {
        boolean result = false;
        ContentValues row = new ContentValues();
        if (!isMarkedVerse(id)) {
            row.put(MARK, hue);
            result = true;
        }
        else
            row.put(MARK, "0");
        try {
            database.beginTransaction();
            database.update(VERSES, row, PK_COLUMN + " = ?", new String[] {id});
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
        return result;
    }
    /**
     * Returns null when the comentarios table is absent or when no comment starts at that verse.
     * Only exact matches on the from columns count, so a comment is found only at its first verse.
     */
    public String getCommentText(int bookNumber, int chapterNumberFrom, int verseNumberFrom) {
        String commentText = null;

        if (tableExists(database, COMMENTS)) {
            String rawQuery = "SELECT " + TEXT_COLUMN + " FROM " + COMMENTS + " WHERE " + BOOK_NUMBER + " = " + bookNumber + " AND " + CHAPTER_NUMBER_FROM + " = " + chapterNumberFrom + " AND " + VERSE_NUMBER_FROM + " = " + verseNumberFrom;
            Cursor cursor = database.rawQuery(rawQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentText = textFormatter.formatText(cursor.getString(0), Globals.textMode);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return commentText;
    }
    /**
     * Creates an empty cabezales table on first use, so the query never fails on a missing table;
     * the method then returns null until rows exist.
     */
    public String getSubheading(int bookNumber, int chapterNumber, int verseNumber) {
        String column = "subheading";
        String table = "cabezales";
        String script = "CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);";
        String subheading = null;
        database.execSQL(script);

        String rawQuery = "SELECT " + column + " FROM " + table + " WHERE " + BOOK_NUMBER + " = " + bookNumber + " AND chapter = " + chapterNumber + " AND verse = " + verseNumber;
        Cursor cursor = database.rawQuery(rawQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = textFormatter.formatText(cursor.getString(0), Globals.textMode);
        }

        if (cursor != null) {
            cursor.close();
        }

        return subheading;
    }
    // Returned as "text|date|id"
    public String getNoteText(int bookNumber, int chapterNumber, int verseNumber) {
        String text = null;
        // The columns are selected as id, text, date and joined in text, date, id order. Only the
        // first matching note is used, and its text is not formatted.
        String rawQuery = "SELECT " + ID_COLUMN + ","+ TEXT_COLUMN + ",date FROM " + NOTES + " WHERE " + BOOK_NUMBER + " = " + bookNumber + " AND chapter = " + chapterNumber + " AND verse = " + verseNumber;
        Cursor cursor = database.rawQuery(rawQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            text = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }
        return text;
    }

    /**
     * 0 means there is no note for that verse; saveNote depends on this to choose between insert
     * and update.
     */
    public int getNoteId(int bookNumber, int chapterNumber, int verseNumber) {
        int id = 0;
        String rawQuery = "SELECT " + ID_COLUMN + " FROM " + NOTES + " WHERE " + BOOK_NUMBER + " = " + bookNumber + " AND chapter = " + chapterNumber + " AND verse = " + verseNumber;
        Cursor cursor = database.rawQuery(rawQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Unlike the other verse queries, this one omits the mark column, so calling
     * getColumnIndexOrThrow(MARK) on its result throws.
     */
    public Cursor queryVerseById(int id) {
        Cursor c = null;
        String[] columns = {PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS};
        String query = PK_COLUMN + " = " + id;
        c = database.query(VERSES, columns, query, null, null, null, null);
        if (c != null)
            c.moveToFirst();

        return c;
    }

    /**
     * book is the _id foreign key here, not a book_number; queryVerse, by contrast, converts its
     * argument first. The returned text is formatted, or null when no row matches.
     */
    public String getVerseText(int book, int chapter, int verse) {
        String verseText = null;
        String rawQuery = "SELECT " + VERSE_TEXT_COLUMN + " FROM " + VERSES + " WHERE " + BOOK_COLUMN + " = " + book + " AND " + CHAPTER + " = " + chapter + " AND " + NUMBER + " = " + verse;
        Cursor cursor = database.rawQuery(rawQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            verseText = textFormatter.formatText(cursor.getString(cursor.getColumnIndexOrThrow(VERSE_TEXT_COLUMN)), Globals.textMode);
        }

        if (cursor != null) {
            cursor.close();
        }
        return verseText;
    }

    /**
     * Takes a book_number and converts it with getBookIdByNumber before querying, so callers pass
     * the number stored in notes and bless rows. An unknown number becomes id 0 and gives an empty
     * cursor.
     */
    public Cursor queryVerse(int book, int chapter, int verse) {
        Cursor c;
        book = getBookIdByNumber(book);
        String[] columns = {PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK};

        String query = BOOK_COLUMN + " = " + book +
                " AND " + CHAPTER + " = " + chapter +
                " AND " + NUMBER + " = " + verse;
        c = database.query(VERSES, columns, query, null, null, null, null);
        if (c != null)
            c.moveToFirst();

        return c;
    }

    /**
     * Deletes by primary key inside a transaction. Deleting an id that does not exist changes no
     * rows.
     */
    public void deleteNote(int id) {
        try {
            database.beginTransaction();
            database.delete(NOTES, PK_COLUMN + " = " + id, null);
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Upsert keyed by book number, chapter and verse: when getNoteId returns 0 a row is inserted;
     * otherwise the text and date of the existing row are overwritten. The date is local time
     * formatted as yyyy-MM-dd HH:mm:ss.
     */
    public void saveNote(int bookNumber, int chapterNumber, int verseNumber, String noteText) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int id = getNoteId(bookNumber, chapterNumber, verseNumber);

        ContentValues noteValues = new ContentValues();
        noteValues.put(BOOK_NUMBER, bookNumber);
        noteValues.put("chapter", chapterNumber);
        noteValues.put("verse", verseNumber);
        noteValues.put(TEXT_COLUMN, noteText);
        noteValues.put("date", dateFormat.format(date));

        if (id == 0) {
            try {
                database.beginTransaction();
                database.insert(NOTES,null, noteValues);
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update(NOTES, noteValues, PK_COLUMN + " = " + id, null);
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Joins each note, in ascending id order, to its verse through queryVerse. Each row holds the
     * verse columns plus the note text and a formatted date in parentheses; for example, a
     * formatted value X is stored as (X). The verse cursor is reused: the previous one is closed
     * before each new query, and the last one after the loop.
     */
    public Cursor getAllNotes() {
        MatrixCursor matrixCursor;
        // The column named notas, the notes table constant, holds the note text in each row.
        String[] matrixColumns = { PK_COLUMN, NUMBER, CHAPTER_COLUMN, BOOK_COLUMN, VERSE_TEXT_COLUMN, BIS, MARK, NOTES, "date" };

        matrixCursor = new MatrixCursor(matrixColumns);
        String[] noteColumns = {ID_COLUMN, BOOK_NUMBER, "chapter", "verse", TEXT_COLUMN, "date" };
        Cursor noteCursor = database.query(NOTES, noteColumns, null, null, null, null, ID_COLUMN);
        Cursor c = null;
        if (noteCursor != null) {
            noteCursor.moveToFirst();
            while (!noteCursor.isAfterLast()) {
                if (c != null)
                    c.close();
                c = queryVerse(noteCursor.getInt(noteCursor.getColumnIndexOrThrow(BOOK_NUMBER)), noteCursor.getInt(noteCursor.getColumnIndexOrThrow("chapter")), noteCursor.getInt(noteCursor.getColumnIndexOrThrow("verse")));
                int id = c.getInt(c.getColumnIndexOrThrow(PK_COLUMN));
                int verse = c.getInt(c.getColumnIndexOrThrow(NUMBER));
                int chapter = c.getInt(c.getColumnIndexOrThrow(CHAPTER));
                int book = c.getInt(c.getColumnIndexOrThrow(BOOK_COLUMN));
                String text = c.getString(c.getColumnIndexOrThrow(VERSE_TEXT_COLUMN));
                int bis = c.getInt(c.getColumnIndexOrThrow(BIS));
                int mark = c.getInt(c.getColumnIndexOrThrow(MARK));
                String note = noteCursor.getString(noteCursor.getColumnIndexOrThrow(TEXT_COLUMN));
                String date = "(" + textFormatter.formatDate(noteCursor.getString(noteCursor.getColumnIndexOrThrow("date"))) + ")";

                Object[] data = {
                        id,
                        verse,
                        chapter,
                        book,
                        text,
                        bis,
                        mark,
                        note,
                        date
                };
                matrixCursor.addRow(data);
                noteCursor.moveToNext();
            }
            noteCursor.close();
        }

        if (c != null) {
            c.close();
        }

        return matrixCursor;
    }
}
