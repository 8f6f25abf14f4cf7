package baixar.novo.testamento.havendwut;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of the app: screens and events go to
 * the log (android.util.Log, tag "Analytics") and nowhere else.
 */
public class AnalyticsTracker {
    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    private static final String TAG = "Analytics";

    public void trackScreen(Activity activity, String screen) {
        Log.i(TAG, "screen " + screen + " (" + activity.getClass().getSimpleName() + ")");
    }

    public void trackEvent(Context context, String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }
}
