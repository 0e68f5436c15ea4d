package eu.obritro.tribe.app;

import android.content.Context;
import android.util.Log;

class TeltaviaUtils {

    private static final String LOG = "TeltaviaUtils";
    /**
     * Must match TeltaviaToggleAll.PREFS_NAME so both read the same file.
     */
    public static final String PREFS_NAME = "teltaviaPreferences";

    /**
     * Only logs a warning and always returns true.
     */
    public boolean assurePermissions(Context context)
    {
        Log.w(LOG, "assurePermissions called");

        return true;
    }
}
