package baixar.novo.testamento;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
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
        Globals.databaseReady = false;
        Globals.blessingAttempts = 0;
        Globals.textMode = "DEFAULT";
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches the manifest's launcher activity and waits until it has prepared the database. */
    public static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        waitFor(() -> Globals.databaseReady);
        return controller.get();
    }
}
