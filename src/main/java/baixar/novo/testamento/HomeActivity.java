/*
 * Launcher screen. Each time it is created it asks the shared DatabaseHelper to prepare the
 * bundled database. It then serves an options menu whose four handled items each start one screen:
 * favourites, notes, highlights or settings.
 */
package baixar.novo.testamento;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import baixar.novo.testamento.core.SettingsActivity;
import baixar.novo.testamento.data.DatabaseHelper;
import baixar.novo.testamento.favoritos.FavoritesActivity;
import baixar.novo.testamento.favoritos.HighlightsActivity;
import baixar.novo.testamento.favoritos.NotesActivity;

/**
 * The launcher: prepares the bundled database and leads to the lists and Settings through the
 * options menu.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inicio);
        // The application context is passed because the helper is a shared instance that outlives
        // this activity; this runs on every create, including re-creation.
        DatabaseHelper.getInstance(getApplicationContext()).prepareDatabase();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ceih_bqv, menu);
        // The menu resource is shared, and the grupo_mais group is hidden here so only its
        // remaining items appear on the home screen.
        menu.setGroupVisible(R.id.grupo_mais, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_fav)
            startActivity(new Intent(this, FavoritesActivity.class));
        else if (id == R.id.menu_notes)
            startActivity(new Intent(this, NotesActivity.class));
        else if (id == R.id.menu_high)
            startActivity(new Intent(this, HighlightsActivity.class));
        else if (id == R.id.menu_settings)
            startActivity(new Intent(this, SettingsActivity.class));
        else
            return super.onOptionsItemSelected(item);
        // Returning true marks the item as handled for each of the four matched ids.
        return true;
    }
}
