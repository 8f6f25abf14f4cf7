/*
 * Settings screen. A seek bar and a day/night radio group are set from the shared preferences and
 * write back on every change, with no save step. BaseActivity reads modType in attachBaseContext,
 * so a new mode shows on screens created after the change.
 */
package baixar.novo.testamento.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import baixar.novo.testamento.R;
import baixar.novo.testamento.data.AppUtils;

/**
 * Writes the two settings the lists read: "fontSize" (0-9, the digit of the font scale 1.x) and
 * "modType" (1 day, 2 dark).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuracoes);
        final SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(this);

        SeekBar fontSize = findViewById(R.id.tamanho_fonte);
        // The default comes from a string resource parsed as an int, so that resource must hold
        // digits or parseInt throws NumberFormatException.
        fontSize.setProgress(prefs.getInt("fontSize", Integer.parseInt(getString(R.string.bwxgjWitak))));
        // The listener is attached after setProgress, so loading the stored value does not write
        // it back.
        fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each reported progress is stored at once with apply, which writes to disk
                // asynchronously.
                prefs.edit().putInt("fontSize", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        RadioGroup mode = findViewById(R.id.modo);
        // Any stored value other than 2 shows as day, matching the test in BaseActivity.
        mode.check(prefs.getInt("modType", 1) == 2 ? R.id.modo_noite : R.id.modo_dia);
        // The listener is set after check, so showing the stored mode does not rewrite it.
        mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the dark button stores 2; any other checked id, including -1 when the group
                // is cleared, stores 1.
                prefs.edit().putInt("modType", checkedId == R.id.modo_noite ? 2 : 1).apply();
            }
        });
    }
}
