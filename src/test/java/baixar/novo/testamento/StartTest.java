/*
 * Robolectric test with native graphics. It resets process state, launches the app through its
 * launcher intent, and checks that the activity is HomeActivity, that bible.db exists and that
 * "bookTotal" reads 4. It also prints the class the favourites item starts, then draws the decor
 * view into a PNG.
 */
package baixar.novo.testamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: the launcher prepares the bundled database and shows the home screen. Its
 * text is printed and a screenshot is saved as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherCopiesTheDatabaseAndShowsHome() throws Exception {
        // The reset must come first, because earlier tests in the same process may leave the
        // helper singleton and database files behind.
        TestSupport.freshInstall();
        Activity home = TestSupport.startApp();

        assertTrue(home instanceof HomeActivity);
        assertTrue(new File(TestSupport.DB_DIR, "bible.db").isFile());
        // The default of 0 would show that "bookTotal" was never written; 4 is the count expected
        // from the bundled database.
        assertEquals(4, home.getSharedPreferences(home.getPackageName() + "_preferences", 0).getInt("bookTotal", 0));

        String text = TestSupport.shownText(home);
        System.out.println("Home screen shows:" + text);
        shadowOf(home).clickMenuItem(R.id.menu_fav);
        // getNextStartedActivity only reads the recorded intent; the favourites screen is not
        // actually started.
        System.out.println("Menu: Favoritos opens " + shadowOf(home).getNextStartedActivity().getComponent().getShortClassName());

        View root = home.getWindow().getDecorView();
        // NATIVE graphics mode makes draw produce real pixels, and setup has already given the
        // decor view its size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative, so a target folder must exist in the working directory or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text check runs last, so the screenshot is saved even when this check fails.
        assertTrue(text.contains(home.getString(R.string.home_texto)));
    }
}
