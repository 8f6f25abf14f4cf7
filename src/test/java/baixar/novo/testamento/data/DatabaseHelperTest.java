/*
 * Exercises DatabaseHelper against the bible.db asset after TestSupport.freshInstall, opening it
 * the way screens do: startApp first, then getInstance and openDatabase. Results are checked
 * through the helper's cursors and lists and through the preferences it writes. A second read-only
 * connection to the copied file checks the rows as stored.
 */
package baixar.novo.testamento.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import baixar.novo.testamento.TestSupport;

/** Jobs 1-10: the data layer on the shipped bible.db, opened as the screens open it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private Application app;
    private DatabaseHelper db;
    /**
     * The app's preferences, where the helper keeps its upgrade flag and cached book names.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.INSTANCE.getPreferences(app);
    }

    /**
     * Starts the app before fetching and opening the shared helper; the upgrade test relies on
     * this order by placing its own file before calling it.
     */
    private void start() throws Exception {
        TestSupport.startApp();
        db = DatabaseHelper.getInstance(app);
        db.openDatabase();
    }

    // the rows of the database file itself, read beside the app's connection
    private static int rows(String sql, String[] args) {
        // A separate read-only connection counts rows as stored in the file, apart from the
        // helper's own connection, and is closed after each count.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(new File(TestSupport.DB_DIR, "bible.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int n = count(file.rawQuery(sql, args));
        file.close();
        return n;
    }

    /**
     * Reads the row count and closes the cursor, so a helper cursor can be counted without leaking
     * it.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void anOlderFileGetsTheBlessTable() throws Exception {
        // A copy of the asset, with its bless table dropped, is put in the database folder before
        // start, so start-up meets a file without that table.
        TestSupport.DB_DIR.mkdirs();
        File file = new File(TestSupport.DB_DIR, "bible.db");
        try (InputStream in = app.getAssets().open("bible.db")) {
            Files.copy(in, file.toPath());
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE bless");
        old.close();

        start();
        // Start-up is expected to set isUpgraded, recreate bless with four rows, and leave
        // getBlessing returning its five fields.
        assertTrue(prefs.getBoolean("isUpgraded", false));
        assertEquals(4, rows("SELECT * FROM bless", null));
        assertEquals(5, db.getBlessing().size());
    }

    @Test
    public void booksAndTheirCachedLookups() throws Exception {
        start();
        // The cursor is read without moveToFirst, so it must arrive on its first row; the range 2
        // to 3 yields two books, Marcos first.
        Cursor books = db.queryBooksRange(2, 3);
        assertEquals("Marcos", books.getString(1));
        assertEquals(2, count(books));
        assertEquals(4, db.getBookCount());
        assertEquals("Mateus", db.getBookName(1));
        // Looking a name up caches it in preferences under fgyspEansw_ followed by the book id.
        assertEquals("Mateus", prefs.getString("fgyspEansw_1", null));
        assertEquals("João", db.getBookNameByNumber(43));
        // For João, book number 43 and book _id 4 map both ways, and its abbreviation is Jo.
        assertEquals(4, db.getBookIdByNumber(43));
        assertEquals(43, db.getBookNumberById(4));
        assertEquals("Jo", db.getBookAbbrev(4));
        // an unknown book
        assertNull(db.getBookName(99));
        // The id lookup gives 0 for a missing book, where the name and abbreviation lookups give
        // null.
        assertEquals(0, db.getBookIdByNumber(99));
        assertNull(db.getBookAbbrev(99));
    }

    @Test
    public void chaptersAndVerses() throws Exception {
        start();
        assertEquals(3, count(db.queryChaptersOfBook(1)));
        assertEquals(3, db.getChapterCount(1));
        assertEquals(2, db.getChapterCount(2));

        Cursor verses = db.queryVerses(1, 1);
        // Position 1 is the second verse of book 1, chapter 1.
        verses.moveToPosition(1);
        // the stored markup is dropped
        assertEquals("Texto de exemplo: cada geração deixa uma lembrança para a seguinte.",
                verses.getString(verses.getColumnIndexOrThrow("texto")));
        assertEquals(3, count(verses));
        // Chapter 9 is past the end of book 1's three chapters and gives an empty cursor, not
        // null.
        assertEquals(0, count(db.queryVerses(1, 9)));

        Cursor verse = db.queryVerse(43, 1, 2);
        // Column 0 is the verse _id; João 1:2 is 16, the id other tests pass as a string to
        // favourite and mark calls.
        assertEquals(16, verse.getInt(0));
        verse.close();
        Cursor byId = db.queryVerseById(16);
        assertEquals(2, byId.getInt(byId.getColumnIndexOrThrow("numero")));
        byId.close();
        assertEquals("Texto de exemplo: um mensageiro vai à frente.", db.getVerseText(2, 1, 2));
    }

    @Test
    public void searchKeepsOnlyMatchesWrappedInTheSearchColours() throws Exception {
        start();
        // The upper-case query matches the lower-case word, and only that word is wrapped in the
        // span and font tag, with its original case kept.
        Cursor found = db.searchVerses(1, 3, "CAMINHO");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Texto de exemplo: preparem o <span style='background-color: #ffff00'><font color='#ff0000'>caminho</font></span> e endireitem as veredas.",
                found.getString(found.getColumnIndexOrThrow("texto")));
        found.close();
        // With no match the helper returns a closed cursor rather than null.
        assertTrue(db.searchVerses(1, 3, "nada disso").isClosed());
        // a bracket is searched for as it is typed
        assertTrue(db.searchVerses(1, 3, "caminho (").isClosed());
    }

    @Test
    public void favouritesAndMarksToggle() throws Exception {
        start();
        assertFalse(db.isFavorite("5"));
        // toggleFavorite returns the new state, true after adding and false after removing, and
        // queryBisVerses lists the favourite rows.
        assertTrue(db.toggleFavorite("5"));
        assertTrue(db.isFavorite("5"));
        assertEquals(1, count(db.queryBisVerses()));
        assertFalse(db.toggleFavorite("5"));
        assertEquals(0, count(db.queryBisVerses()));

        // Mark values are colour ids from AppUtils.colorIdFor, keyed by the colour resource name.
        int blue = AppUtils.INSTANCE.colorIdFor("zpynGalile");
        assertTrue(db.updateMark("7", blue));
        assertTrue(db.isMarkedVerse("7"));
        Cursor marked = db.queryMarkedVerses();
        assertEquals(blue, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        assertEquals(1, count(marked));
        // a marked verse is cleared
        assertFalse(db.updateMark("7", 0));
        assertFalse(db.isMarkedVerse("7"));
        assertEquals(0, count(db.queryMarkedVerses()));
    }

    @Test
    public void oneNoteAVerseJoinedToItsVerse() throws Exception {
        start();
        db.saveNote(43, 1, 2, "primeira");
        // Saving again for the same verse replaces the first note, leaving one row in getAllNotes.
        db.saveNote(43, 1, 2, "segunda|com barra");
        int id = db.getNoteId(43, 1, 2);
        // getNoteText joins note, date and id with bars; the note's own bar splits "segunda|com
        // barra" into parts 0 and 1, so the date and id land at parts 2 and 3.
        String[] parts = db.getNoteText(43, 1, 2).split("\\|");
        assertEquals("segunda", parts[0]);
        assertTrue(parts[2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), parts[3]);

        Cursor notes = db.getAllNotes();
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        // Column 0 is the verse _id, 16 for João 1:2, and the notas column keeps the bar intact.
        assertEquals(16, notes.getInt(0));
        assertEquals("segunda|com barra", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // The list date is formatted as (dd/MM/yyyy HH:mm), unlike the yyyy-MM-dd HH:mm:ss form
        // inside getNoteText.
        assertTrue(notes.getString(notes.getColumnIndexOrThrow("date")).matches("\\(\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\)"));
        notes.close();

        db.deleteNote(id);
        // After deleteNote the text lookup gives null and the id lookup gives 0.
        assertNull(db.getNoteText(43, 1, 2));
        assertEquals(0, db.getNoteId(43, 1, 2));
        assertEquals(0, count(db.getAllNotes()));
    }

    @Test
    public void commentsAndSubheadings() throws Exception {
        start();
        assertEquals("Comentário de exemplo: a luz é imagem da vida.", db.getCommentText(43, 1, 2));
        // A verse without a comment and a verse without a subheading both give null.
        assertNull(db.getCommentText(43, 1, 1));
        assertNull(db.getSubheading(40, 1, 1));
    }

    @Test
    public void verseOfTheDayGoesThroughEveryEntryBeforeRepeating() throws Exception {
        start();
        Set<String> seen = new HashSet<>();
        // Four calls against the four bless rows must give four different verses; each key joins
        // book name, chapter and verse number from fields 3, 2 and 0.
        for (int i = 0; i < 4; i++) {
            ArrayList<String> blessing = db.getBlessing();
            // verse number, book _id, chapter, book name, text
            assertEquals(5, blessing.size());
            seen.add(blessing.get(3) + " " + blessing.get(2) + ":" + blessing.get(0));
        }
        assertEquals(4, seen.size());
        assertTrue(seen.contains("João 2:1"));
        // Each call marks its row as sent, so all four rows end with sent = 1.
        assertEquals(4, rows("SELECT * FROM bless WHERE sent = 1", null));
    }
}
