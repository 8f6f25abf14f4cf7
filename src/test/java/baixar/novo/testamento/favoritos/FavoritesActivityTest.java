/*
 * Drives the favourites and highlights screens as a user would, opening them from the home menu
 * with TestSupport and reading rows back through the adapter's ViewHolder tags. favourites() seeds
 * two favourites, a mark and a note through the shared DatabaseHelper before the screen opens.
 * Each test then picks context-menu items, colour-sheet buttons or option items. It checks the
 * resulting toast text, clipboard, dialogs, started intents or database state. Native graphics
 * mode lets the verse image be really drawn and decoded.
 */
package baixar.novo.testamento.favoritos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import baixar.novo.testamento.HomeActivity;
import baixar.novo.testamento.R;
import baixar.novo.testamento.TestSupport;
import baixar.novo.testamento.adapter.VerseCursorAdapter;
import baixar.novo.testamento.core.SettingsActivity;
import baixar.novo.testamento.data.DatabaseHelper;

/** Jobs 11 and 13-17: the favourites screen and its highlights twin, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesActivityTest {
    /**
     * Text of João 1:2, verse _id 16, expected in rows, shares and the clipboard.
     */
    private static final String JOHN_1_2 = "Texto de exemplo: a luz brilha e a escuridão não a vence.";
    private Activity home;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshInstall();
        home = TestSupport.startApp();
        // The helper is fetched here but opened only inside favourites(), so anEmptyListSaysSo
        // opens the screen with nothing seeded.
        db = DatabaseHelper.getInstance(home);
    }

    // Mateus 1:2 and João 1:2 (marked blue, with a comment and a note) made favourite first
    private FavoritesActivity favourites() {
        // Mark value 2 is the one rows draw in R.color.zpynGalile; the note is keyed by book
        // number 43, chapter and verse, not by verse id.
        db.openDatabase();
        db.toggleFavorite("2");
        db.toggleFavorite("16");
        db.updateMark("16", 2);
        db.saveNote(43, 1, 2, "minha nota");
        db.closeIfUnused();
        return TestSupport.open(home, R.id.menu_fav, FavoritesActivity.class);
    }

    /**
     * Rows keep their ViewHolder as the view tag; child index 1 is the first row and 2 the second,
     * as the assertions below show.
     */
    private static VerseCursorAdapter.ViewHolder holder(ListView list, int position) {
        return (VerseCursorAdapter.ViewHolder) list.getChildAt(position).getTag();
    }

    /**
     * Reads the text of the first item of the current primary clip.
     */
    private static String clipboard(Activity screen) {
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Sharing goes through a chooser, so the real intent is unwrapped from EXTRA_INTENT after the
     * action is checked.
     */
    private static Intent chosen(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void rowsShowVerseCommentNoteAndMark() throws Exception {
        FavoritesActivity screen = favourites();
        // rows(screen, 2) waits for two rows: Mateus 1:2, made favourite first, is child 1, and
        // João 1:2 is child 2.
        ListView list = TestSupport.rows(screen, 2);
        VerseCursorAdapter.ViewHolder john = holder(list, 2);
        assertEquals("João", john.bookName.getText().toString());
        assertEquals("1:", john.chapterLabel.getText().toString());
        assertEquals("2", john.verseNumber.getText().toString());
        assertEquals(JOHN_1_2, john.verseText.getText().toString());
        // noteView shows the stored comment and extraView the user's note; the Mateus row has
        // neither and hides both.
        assertEquals("Comentário de exemplo: a luz é imagem da vida.", john.noteView.getText().toString());
        assertEquals("minha nota", john.extraView.getText().toString());
        // The mark paints the row background; the unmarked Mateus row gets R.color.hhastxVdsjy
        // instead.
        assertEquals(screen.getColor(R.color.zpynGalile), ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());

        VerseCursorAdapter.ViewHolder matthew = holder(list, 1);
        assertEquals(View.GONE, matthew.noteView.getVisibility());
        assertEquals(View.GONE, matthew.extraView.getVisibility());
        assertEquals(screen.getColor(R.color.hhastxVdsjy), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        FavoritesActivity screen = TestSupport.open(home, R.id.menu_fav, FavoritesActivity.class);
        // The empty message is polled for with waitFor instead of being read once.
        TestSupport.waitFor(() -> TestSupport.shownText(screen).contains(screen.getString(R.string.hescrevHpcgq)));
    }

    @Test
    public void contextMenuRemovesAFavourite() throws Exception {
        FavoritesActivity screen = favourites();
        // Removing Mateus shows the oqgrjVgoc toast and leaves João as the only row, at child 1.
        TestSupport.pick(TestSupport.rows(screen, 2).getChildAt(1), R.id.fav);
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.oqgrjVgoc)));
        assertEquals(JOHN_1_2, holder(TestSupport.rows(screen, 1), 1).verseText.getText().toString());
    }

    @Test
    public void contextMenuSharesAndCopies() throws Exception {
        FavoritesActivity screen = favourites();
        View row = TestSupport.rows(screen, 2).getChildAt(2);

        // The share text is the reference, a newline, then the verse; the subject is
        // R.string.wnymzuJde.
        TestSupport.pick(row, R.id.share);
        Intent shared = chosen(screen);
        assertEquals("João 1:2\n" + JOHN_1_2, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(screen.getString(R.string.wnymzuJde), shared.getStringExtra(Intent.EXTRA_SUBJECT));

        // The face item starts com.facebook.FacebookActivity directly, without a chooser.
        TestSupport.pick(row, R.id.face);
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());

        TestSupport.pick(row, R.id.copy);
        assertEquals("João 1:2\n" + JOHN_1_2, clipboard(screen));
        // copycom copies only the comment, and item id 7777 copies only the note.
        TestSupport.pick(row, R.id.copycom);
        assertEquals("Comentário de exemplo: a luz é imagem da vida.", clipboard(screen));
        TestSupport.pick(row, 7777);
        assertEquals("minha nota", clipboard(screen));

        // The note item opens a dialog showing the reference.
        TestSupport.pick(row, R.id.note);
        assertTrue(TestSupport.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("João 1:2"));
    }

    @Test
    public void whatsappIsOfferedOnlyWhenInstalled() throws Exception {
        FavoritesActivity screen = favourites();
        View row = TestSupport.rows(screen, 2).getChildAt(2);
        // pick fails with an AssertionError while the item is not offered; the
        // IllegalStateException is not caught, so it fails the test if the item shows without
        // WhatsApp.
        try {
            TestSupport.pick(row, R.id.whats);
            throw new IllegalStateException("offered without WhatsApp");
        } catch (AssertionError expected) {
        }
        // Once the package is registered, the item sends straight to com.whatsapp with the
        // reference in asterisks, a space, then the verse.
        shadowOf(screen.getPackageManager()).installPackage(packageInfo("com.whatsapp"));
        TestSupport.pick(row, R.id.whats);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("*João 1:2* " + JOHN_1_2, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Only the package name is set on the PackageInfo handed to the package manager.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void markClearsAMarkOrOpensTheColourSheet() throws Exception {
        FavoritesActivity screen = favourites();
        ListView list = TestSupport.rows(screen, 2);
        // On the marked João row, mark clears the mark at once and shows the emychDfjc toast
        // instead of opening the sheet.
        TestSupport.pick(list.getChildAt(2), R.id.mark);
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.emychDfjc)));
        assertFalse(db.isMarkedVerse("16"));

        // On the unmarked Mateus row, mark opens the colour sheet; green stores a mark, shows
        // amecMnu and repaints the row in R.color.vsegundoHaecs once the list reloads.
        TestSupport.pick(list.getChildAt(1), R.id.mark);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.green).performClick();
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.amecMnu)));
        TestSupport.waitFor(() -> ((ColorDrawable) list.getChildAt(1).getBackground()).getColor() == screen.getColor(R.color.vsegundoHaecs));
        assertTrue(db.isMarkedVerse("2"));
    }

    @Test
    public void colourSheetActions() throws Exception {
        FavoritesActivity screen = favourites();
        ListView list = TestSupport.rows(screen, 2);

        // The sheet is reopened from the Mateus row before each button; srecordRst shares the
        // reference and verse through a chooser.
        TestSupport.pick(list.getChildAt(1), R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.srecordRst).performClick();
        assertEquals("Mateus 1:2\nTexto de exemplo: cada geração deixa uma lembrança para a seguinte.",
                chosen(screen).getStringExtra(Intent.EXTRA_TEXT));

        TestSupport.pick(list.getChildAt(1), R.id.mark);
        // smofFzcw copies the verse text alone, without the reference.
        ShadowDialog.getLatestDialog().findViewById(R.id.smofFzcw).performClick();
        assertEquals("Texto de exemplo: cada geração deixa uma lembrança para a seguinte.", clipboard(screen));

        TestSupport.pick(list.getChildAt(1), R.id.mark);
        // hcgnsePecador draws the verse to images/Mt1_2.png in the cache folder, shares it by the
        // fileprovider content URI, and the bitmap is 1080 pixels wide.
        ShadowDialog.getLatestDialog().findViewById(R.id.hcgnsePecador).performClick();
        Uri image = chosen(screen).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://baixar.novo.testamento.fileprovider/images/Mt1_2.png"), image);
        // the verse drawn onto a PNG in the cache folder
        byte[] png = Files.readAllBytes(new File(screen.getCacheDir(), "images/Mt1_2.png").toPath());
        assertEquals(1080, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        TestSupport.pick(list.getChildAt(1), R.id.mark);
        // radoraraAwtgn opens a dialog showing Mateus 1:2; it is dismissed so the next pick starts
        // from the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.radoraraAwtgn).performClick();
        assertTrue(TestSupport.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Mateus 1:2"));
        ShadowDialog.getLatestDialog().dismiss();

        TestSupport.pick(list.getChildAt(1), R.id.mark);
        // dcolossBdjti removes the favourite with the same toast as the fav item, and rows(screen,
        // 1) then waits for the list to drop to one row.
        ShadowDialog.getLatestDialog().findViewById(R.id.dcolossBdjti).performClick();
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.oqgrjVgoc)));
        TestSupport.rows(screen, 1);
    }

    @Test
    public void rowTapShowsTheVerseAndTheShareIconGoesToFacebook() throws Exception {
        FavoritesActivity screen = favourites();
        View row = TestSupport.rows(screen, 2).getChildAt(2);
        // Tapping a row opens a dialog with reference and text; the row's own share icon sends to
        // Facebook with the verse in quotes followed by the reference.
        row.performClick();
        String dialog = TestSupport.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog.contains("João 1:2"));
        assertTrue(dialog.contains(JOHN_1_2));

        row.findViewById(R.id.share).performClick();
        Intent facebook = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertTrue(facebook.getExtras().toString().contains("\"" + JOHN_1_2 + "\" João 1:2"));
    }

    @Test
    public void optionsMenu() throws Exception {
        FavoritesActivity screen = favourites();
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // The favourites item is hidden on its own screen, while the store item is shown.
        assertFalse(menu.findItem(R.id.menu_fav).isVisible());
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        // no video link is set
        assertFalse(menu.findItem(R.id.menu_video).isVisible());

        // screens and items are paired by index, so both arrays must keep the same length and
        // order.
        Class<?>[] screens = {NotesActivity.class, HighlightsActivity.class, SettingsActivity.class,
                RemoveAdsActivity.class, HomeActivity.class};
        int[] items = {R.id.menu_notes, R.id.menu_high, R.id.menu_settings, R.id.menu_ads, R.id.menu_home};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // Feedback opens a chooser for a mail intent addressed to R.string.ezqeuEntrega; the store
        // item views R.string.store_link.
        shadowOf(screen).clickMenuItem(R.id.menu_feedback);
        Intent mail = chosen(screen);
        assertEquals(screen.getString(R.string.ezqeuEntrega), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(screen).clickMenuItem(R.id.menu_store);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(screen.getString(R.string.store_link), store.getDataString());
    }

    @Test
    public void highlightsListTheMarkedVersesUnderTheirOwnTitle() throws Exception {
        // Highlights is opened from the seeded favourites screen; only João 1:2 is marked, so it
        // is the single row, under the destaques title.
        HighlightsActivity screen = TestSupport.open(favourites(), R.id.menu_high, HighlightsActivity.class);
        assertTrue(TestSupport.shownText(screen).contains(screen.getString(R.string.destaques)));
        assertEquals(JOHN_1_2, holder(TestSupport.rows(screen, 1), 1).verseText.getText().toString());
    }
}
