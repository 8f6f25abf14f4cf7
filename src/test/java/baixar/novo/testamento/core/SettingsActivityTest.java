/*
 * Checks that Settings choices reach a list opened afterwards. The test seeds one favourite marked
 * with value 2 through the shared DatabaseHelper, moves the font seek bar and taps the night-mode
 * control. It then opens Favorites from the home menu and reads the font scale, night bits and row
 * colour there.
 */
package baixar.novo.testamento.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import baixar.novo.testamento.R;
import baixar.novo.testamento.TestSupport;
import baixar.novo.testamento.adapter.VerseCursorAdapter;
import baixar.novo.testamento.data.DatabaseHelper;
import baixar.novo.testamento.favoritos.FavoritesActivity;

/** Job 19: the font size and colour mode chosen in Settings change the lists reopened. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void fontSizeAndDarkModeApplyToAListReopened() throws Exception {
        TestSupport.freshInstall();
        Activity home = TestSupport.startApp();
        DatabaseHelper db = DatabaseHelper.getInstance(home);
        db.openDatabase();
        db.toggleFavorite("16");
        db.updateMark("16", 2);

        SettingsActivity settings = TestSupport.open(home, R.id.menu_settings, SettingsActivity.class);
        ((SeekBar) settings.findViewById(R.id.tamanho_fonte)).setProgress(5);
        settings.findViewById(R.id.modo_noite).performClick();

        FavoritesActivity list = TestSupport.open(home, R.id.menu_fav, FavoritesActivity.class);
        assertEquals(1.5f, list.getResources().getConfiguration().fontScale, 0.001f);
        // uiMode also carries the UI type bits, so only the night bits are compared after masking.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, list.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // With one favourite, its row is child 1 of the list, and its tag holds the adapter's
        // ViewHolder.
        VerseCursorAdapter.ViewHolder row = (VerseCursorAdapter.ViewHolder) TestSupport.rows(list, 1).getChildAt(1).getTag();
        assertEquals(list.getColor(R.color.hqrbswSocf), row.chapterLabel.getCurrentTextColor());
    }
}
