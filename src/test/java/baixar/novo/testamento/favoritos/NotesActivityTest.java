/*
 * Tests the notes list and the note editor on a notes screen started from the home menu and held
 * by an ActivityController, so new intents can reach it. Saving or deleting in the editor starts
 * the notes screen again with a singleTop intent carrying an option. deliver checks that intent
 * and passes it to the running screen, which shows a toast and reloads. Opened from favourites,
 * the editor saves at once and starts nothing.
 */
package baixar.novo.testamento.favoritos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import baixar.novo.testamento.R;
import baixar.novo.testamento.TestSupport;
import baixar.novo.testamento.adapter.VerseCursorAdapter;
import baixar.novo.testamento.data.DatabaseHelper;

/** Jobs 12 and 18: the notes screen and the note editor, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    private Activity home;
    private DatabaseHelper db;

    /**
     * The helper is opened here so tests can seed notes and favourites before the screen opens.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        home = TestSupport.startApp();
        db = DatabaseHelper.getInstance(home);
        db.openDatabase();
    }

    /**
     * The notes screen is built from the intent the home menu started, so it gets the extras the
     * launcher gives it.
     */
    private ActivityController<NotesActivity> notes() {
        shadowOf(home).clickMenuItem(R.id.menu_notes);
        return Robolectric.buildActivity(NotesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /**
     * Searches the view tree depth first for the first EditText, returning null if there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Writes text into the open note editor and presses one of its buttons. */
    private static void edit(String text, int button) {
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null text leaves the field as it is, as when pressing delete.
        if (text != null)
            field(editor.getWindow().getDecorView()).setText(text);
        editor.getButton(button).performClick();
        // Running the main looper lets the button's handlers finish before results are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the editor's new intent to the open notes screen, as singleTop does. */
    private static void deliver(ActivityController<NotesActivity> screen, int option) {
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        // The editor reports its outcome in the ehktmsDsqmo extra: 1 after a save, 2 after a
        // delete or an empty save, as the tests below expect.
        assertEquals(option, next.getIntExtra("ehktmsDsqmo", 0));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        screen.newIntent(next);
        // Idles the main looper for 300 ms of clock time so work posted after the new intent runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void rowsShowTheVerseItsNoteAndDate() throws Exception {
        db.saveNote(43, 1, 2, "minha nota");
        db.toggleFavorite("16");
        NotesActivity screen = notes().get();
        VerseCursorAdapter.ViewHolder row = (VerseCursorAdapter.ViewHolder) TestSupport.rows(screen, 1).getChildAt(1).getTag();
        assertEquals("João", row.bookName.getText().toString());
        assertEquals("1:", row.chapterLabel.getText().toString());
        assertEquals("2", row.verseNumber.getText().toString());
        assertEquals("Texto de exemplo: a luz brilha e a escuridão não a vence.", row.verseText.getText().toString());
        // a favourite verse is italic
        assertEquals(Typeface.ITALIC, row.verseText.getTypeface().getStyle());
        // The note is shown in double quotes; the date view mtypQfn uses (dd/MM/yyyy HH:mm).
        assertEquals("\"minha nota\"", row.extraView.getText().toString());
        String date = ((TextView) screen.findViewById(R.id.mtypQfn)).getText().toString();
        assertTrue(date, date.matches("\\(\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\)"));
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        NotesActivity screen = notes().get();
        // waitFor polls for the empty message instead of reading it once.
        TestSupport.waitFor(() -> TestSupport.shownText(screen).contains(screen.getString(R.string.wofxqHipocr)));
    }

    @Test
    public void aNoteEditedThenDeletedFromTheList() throws Exception {
        db.saveNote(43, 1, 2, "minha nota");
        // a second note, so that the list is not left empty: its own message would replace the
        // deletion's
        db.saveNote(43, 1, 1, "outra nota");
        ActivityController<NotesActivity> screen = notes();
        NotesActivity notes = screen.get();

        // Child 1 is the row whose editor opens on "minha nota", as asserted next.
        TestSupport.pick(TestSupport.rows(notes, 2).getChildAt(1), R.id.note);
        assertEquals("minha nota", field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
        // Saving delivers option 1, which shows yvphtmIjeus and reloads the row with the new note
        // in quotes.
        edit("nota nova", DialogInterface.BUTTON_POSITIVE);
        deliver(screen, 1);
        assertTrue(TestSupport.shownText(notes).contains(notes.getString(R.string.yvphtmIjeus)));
        TestSupport.waitFor(() -> TestSupport.shownText(notes).contains("\"nota nova\""));

        TestSupport.pick(TestSupport.rows(notes, 2).getChildAt(1), R.id.note);
        // The negative button deletes: option 2 shows jxvztdDfva, one row remains, and the note is
        // gone from the database.
        edit(null, DialogInterface.BUTTON_NEGATIVE);
        deliver(screen, 2);
        TestSupport.waitFor(() -> TestSupport.shownText(notes).contains(notes.getString(R.string.jxvztdDfva)));
        TestSupport.rows(notes, 1);
        assertNull(db.getNoteText(43, 1, 2));
    }

    @Test
    public void anEmptyNoteIsDeleted() throws Exception {
        db.saveNote(43, 1, 2, "minha nota");
        ActivityController<NotesActivity> screen = notes();
        TestSupport.pick(TestSupport.rows(screen.get(), 1).getChildAt(1), R.id.note);
        // A note of only spaces counts as empty, so saving it takes the delete path with option 2.
        edit("  ", DialogInterface.BUTTON_POSITIVE);
        deliver(screen, 2);
        assertNull(db.getNoteText(43, 1, 2));
    }

    @Test
    public void fromFavouritesTheNoteIsSavedInPlace() throws Exception {
        db.toggleFavorite("2");
        FavoritesActivity favourites = TestSupport.open(home, R.id.menu_fav, FavoritesActivity.class);
        TestSupport.pick(TestSupport.rows(favourites, 1).getChildAt(1), R.id.note);
        edit("nota dos favoritos", DialogInterface.BUTTON_POSITIVE);
        // From favourites no intent is started; the note is stored at once, its text starting with
        // the note and a bar.
        assertNull(shadowOf(favourites).getNextStartedActivity());
        assertTrue(db.getNoteText(40, 1, 2).startsWith("nota dos favoritos|"));
    }
}
