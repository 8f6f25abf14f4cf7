package baixar.novo.testamento;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import baixar.novo.testamento.data.AppUtils;
import baixar.novo.testamento.data.DatabaseHelper;
import baixar.novo.testamento.havendwut.AnalyticsTracker;

/**
 * The list screens' base: their helpers, the colour mode chosen in Settings ("modType" 2 is
 * dark), and the bible database held open while the screen lives.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected SharedPreferences prefs;
    protected AppUtils utils = AppUtils.INSTANCE;
    protected DatabaseHelper bibleDb;
    protected AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Set before the screen's resources are made, so that they are the mode's from the start.
        getDelegate().setLocalNightMode(utils.getPreferences(newBase).getInt("modType", 1) == 2
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        prefs = utils.getPreferences(this);
        super.onCreate(savedInstanceState);
        bibleDb = DatabaseHelper.getInstance(getApplicationContext());
        bibleDb.openDatabase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bibleDb.closeIfUnused();
    }
}
