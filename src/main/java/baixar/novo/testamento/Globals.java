package baixar.novo.testamento;

/**
 * Process-wide state shared by the screens and DatabaseHelper.
 */
public class Globals {
    // Text mode handed to AppUtils.formatText; stored in the "rkcuhEumq" preference.
    public static String textMode = "DEFAULT";
    // Set once prepareDatabase has the bundled database in place.
    public static boolean databaseReady;
    // Retries of getBlessing across all calls.
    public static int blessingAttempts;
    // Position selected in the current list screen.
    public static int selectedPosition;
}
