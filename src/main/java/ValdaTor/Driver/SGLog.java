package ValdaTor.Driver;

import android.util.Log;

/**
 * Driver logging, passed on to android.util.Log.
 */
public class SGLog {
    /**
     * Tag and message go to Log.d unchanged; nothing is filtered here.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
