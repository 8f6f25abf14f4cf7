/*
 * Subclass that overrides only two steps of the favourites screen. onCreate changes the custom
 * action bar title after the parent has built the screen. onCreateLoader points the parent's
 * loader flow at marked verses instead of favourites.
 */
package baixar.novo.testamento.favoritos;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import baixar.novo.testamento.R;
import baixar.novo.testamento.havendwut.DataProvider;

/**
 * The marked verses: the favourites screen over DataProvider's markedUri, under its own title.
 */
public class HighlightsActivity extends FavoritesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = getSupportActionBar().getCustomView().findViewById(R.id.kmbnfxJsqr);
        titleView.setText(R.string.destaques);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection, selection, arguments and sort are null, since DataProvider.query chooses
        // the cursor from the URI alone.
        return new CursorLoader(context, DataProvider.getInstance().markedUri, null, null, null, null);
    }
}
