/*
 * Helpers reached through the single INSTANCE and holding no state besides the constant mark list.
 * They read preferences, turn stored text and dates into shown ones, and map mark names to ids.
 * They also show snackbars and background fades, build share text or a rendered verse image, and
 * open the configured links. Most take a Context only to reach resources, preferences or the
 * package manager.
 */
package baixar.novo.testamento.data;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import baixar.novo.testamento.R;

/**
 * Helpers shared by DatabaseHelper and the screens: preferences, text and date display, colours,
 * messages, sharing and links.
 */
public class AppUtils {
    public static final AppUtils INSTANCE = new AppUtils();

    // Mark ids 1..10 stored in versiculos.mark, in the colour sheet's order; 0 is unmarked.
    private static final List<String> MARK_COLORS = Arrays.asList("oenvsDeixan", "zpynGalile",
            "tfpiPeu", "tfycBxz", "zenrzPhtny", "svivessXvoze", "iybtWzm", "nkcrVtkzx",
            "vsegundoHaecs", "ozycieEnb");

    public SharedPreferences getPreferences(Context context) {
        // This is the same file name as the package's default preferences (package name plus
        // "_preferences"), so every caller reads and writes one settings file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The text as shown from the text as stored: the markup tags it may carry are dropped.
     * "DEFAULT" is the only mode.
     */
    public String formatText(String text, String mode) {
        // [^>]* cannot cross a '>', so each tag is removed separately; for example "<b>x</b> y"
        // becomes "x y". A lone '<' with no closing '>' is kept.
        return text.replaceAll("<[^>]*>", "");
    }

    // "yyyy-MM-dd HH:mm:ss", as saveNote stores it, shown as a local date
    public String formatDate(String date) {
        try {
            // The day and month order is reversed and the seconds are dropped, for example
            // 13:05:59 shows as 13:05.
            return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            // A string that does not match the stored pattern is returned as it was.
            return date;
        }
    }

    public void applyStatusBarColor(Context context, Window window) {
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.zehscdNewu));
    }

    public int dpToPx(Context context, int dp) {
        // The result is rounded: at density 2.75, 10 dp is 27.5, which gives 28 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int resolveColor(Context context, String name) {
        // The colour is found by resource name at run time. An unknown name gives id 0, for which
        // getColor throws Resources.NotFoundException.
        return ContextCompat.getColor(context, context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    public int colorIdFor(String name) {
        // indexOf gives -1 for an unknown name, so the result is 0, the unmarked id; the third
        // name gives 3.
        return MARK_COLORS.indexOf(name) + 1;
    }

    public String getMarkColorKey(int colorId) {
        // This is the inverse of colorIdFor for 1 to 10. Id 0, or any id outside that range,
        // throws IndexOutOfBoundsException, so unmarked verses must not reach it.
        return MARK_COLORS.get(colorId - 1);
    }

    public void showMessage(Context context, View view, String text, String length, int kind) {
        // Only "LONG" gives the long duration; any other value, null included, gives the short
        // one.
        Snackbar.make(view, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    // The row may be off screen (getViewAt gives null): then there is nothing to animate.
    public void animateBackground(Context context, final View view, int from, int to, int duration, int delay) {
        if (view == null)
            return;
        // ArgbEvaluator interpolates each colour channel separately, so the fade passes through
        // in-between tints instead of mixing the packed ints.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    // "FB" is the quote of a Facebook post, "WA" a WhatsApp message, "Other" any other app.
    public String buildShareText(Context context, String target, String book, String chapter, String verse, String text) {
        // Example: book "João", chapter 3, verse 16 with "WA" gives "*João 3:16* text", where the
        // asterisks mark bold in that messenger.
        String reference = book + " " + chapter + ":" + verse;
        if ("FB".equals(target))
            return "\"" + text + "\" " + reference;
        if ("WA".equals(target))
            return "*" + reference + "* " + text;
        return reference + "\n" + text;
    }

    public boolean isWhatsappInstalled(Context context) {
        try {
            // Presence is tested by asking the package manager for that package's info; flags 0
            // request nothing extra.
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showVerseDialog(Context context, String book, int chapter, int bookId, int verse, String abbrev, int position, String from) {
        new AlertDialog.Builder(context)
                .setTitle(book + " " + chapter + ":" + verse)
                .setMessage(DatabaseHelper.getInstance(context).getVerseText(bookId, chapter, verse))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Draws the verse and its reference onto a PNG in the cache folder and offers it to the
     * chooser through the app's FileProvider.
     */
    public void shareVerseImage(Context context, String kind, String abbrev, String text, String book, String verse, int chapter, int bookId, int theme) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        // Theme 2 draws white text on black; any other value draws black on white.
        paint.setColor(theme == 2 ? Color.WHITE : Color.BLACK);
        StaticLayout layout = new StaticLayout(text + "\n\n" + book + " " + chapter + ":" + verse, paint,
                920, Layout.Alignment.ALIGN_CENTER, 1.2f, 0, false);
        // Text is laid out 920 px wide on a bitmap 1080 px wide, which leaves 80 px on each side.
        // The height is the layout's height plus 80 px above and 80 px below, matching the
        // translate.
        Bitmap bitmap = Bitmap.createBitmap(1080, layout.getHeight() + 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(theme == 2 ? Color.BLACK : Color.WHITE);
        canvas.translate(80, 80);
        layout.draw(canvas);

        // There is one file per verse reference, so sharing the same verse again overwrites it.
        // mkdirs creates the images folder the first time.
        File file = new File(context.getCacheDir(), "images/" + abbrev + chapter + "_" + verse + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // If writing fails, nothing is shared and no message is shown.
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        // The grant lets the chosen app read the content URI of a file that sits in this app's
        // private cache.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.zfobiEterna)));
    }

    // The colour mode chosen in Settings: 1 day, 2 dark
    public int getImageTheme(Context context) {
        return getPreferences(context).getInt("modType", 1);
    }

    // The row view at that list position, or null when it is not on screen
    public View getViewAt(int position, ListView listView) {
        // Child views exist only for visible rows. For example, position 12 with first visible
        // position 10 is child 2.
        int index = position - listView.getFirstVisiblePosition();
        if (index < 0 || index >= listView.getChildCount())
            return null;
        return listView.getChildAt(index);
    }

    // "str" the store link, "vid" the video link: shown only when set
    public boolean isEnabled(Context context, String link) {
        // An empty link resource hides the item that uses it.
        return !link(context, link).isEmpty();
    }

    public void openLink(Context context, String link) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link(context, link))));
    }

    private String link(Context context, String link) {
        // Any value other than "str" selects the video link.
        return context.getString("str".equals(link) ? R.string.store_link : R.string.video_link);
    }

    public void applyFontScale(Activity activity, Configuration configuration, float scale) {
        configuration.fontScale = scale;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // scaledDensity is set as well, so sp sizes follow the new scale; for example, scale 1.3
        // at density 2 gives 2.6.
        metrics.scaledDensity = scale * metrics.density;
        activity.getResources().updateConfiguration(configuration, metrics);
    }
}
