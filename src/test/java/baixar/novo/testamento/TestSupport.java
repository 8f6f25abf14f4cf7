package baixar.novo.testamento;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import baixar.novo.testamento.data.DatabaseHelper;

/** Starts the app as a new user would, from its launcher, on a fresh install. */
public final class TestSupport {
    public static final File DB_DIR = new File("data/data/baixar.novo.testamento/databases");

    private TestSupport() {
    }

    /** A new install: no database file and no state left by an earlier run in this process. */
    public static void freshInstall() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        DatabaseHelper old = (DatabaseHelper) field.get(null);
        if (old != null)
            old.close();
        field.set(null, null);
        File[] files = DB_DIR.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
        // a new process: FileProvider's paths, cached per process, are made again for this run's folders
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Globals.databaseReady = false;
        Globals.blessingAttempts = 0;
        Globals.textMode = "DEFAULT";
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until the condition holds (background
     * work posts its results there).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Starts the app's process as a device does (the installer grants INTERNET, the manifest's
     * providers are created), launches the manifest's launcher activity and waits until it has
     * prepared the database.
     */
    public static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        waitFor(() -> Globals.databaseReady);
        return controller.get();
    }

    /** Opens the screen that a menu item of this one starts, as the system would. */
    public static <T extends Activity> T open(Activity from, int menuItemId, Class<T> screen) {
        shadowOf(from).clickMenuItem(menuItemId);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Waits until the list shows this many verse rows below its header. */
    public static ListView rows(Activity screen, int count) throws InterruptedException {
        ListView list = screen.findViewById(R.id.qmvzgOrmxw);
        waitFor(() -> list.getAdapter().getCount() == count + 1 && list.getChildCount() == count + 1);
        return list;
    }

    /** Opens a row's context menu from its menu icon and picks the item with that id. */
    public static void pick(View row, int itemId) {
        row.findViewById(R.id.menu).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, itemId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no such item in the context menu");
    }

    /** The texts the screen shows now, messages included. */
    public static String shownText(Activity screen) {
        return shownText(screen.getWindow().getDecorView());
    }

    public static String shownText(View root) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown())
            text.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }
}
