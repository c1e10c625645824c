/*
 * Per-tag logger that writes through android.util.Log only for levels at or above its threshold.
 * The threshold takes the constructor's level only when the package is flagged debuggable;
 * otherwise it stays Log.ASSERT, above every method's check, so nothing is logged. Assign the
 * static app before constructing, since the check runs then.
 */
package veg.mediacapture.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class MLog {
    String tag = "";
    int level = Log.ASSERT;
    public static Context app = null;

    private static Boolean isSignedWithDebugKey = null;

    /**
     * Returns false without caching while app is null, so a logger built later can still resolve
     * it; a failed package lookup caches false.
     */
    protected boolean signedWithDebug() {
        if (app != null && isSignedWithDebugKey == null) {
            PackageManager manager = app.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                    app.getPackageName(), 0);
                isSignedWithDebugKey = (info.applicationInfo.flags
				                          & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
                isSignedWithDebugKey = false;
            }
        }
        return isSignedWithDebugKey != null && isSignedWithDebugKey;
    }

    public MLog(String tag, int level) {
        this.tag = tag;
        if (signedWithDebug()) {
            this.level = level;
        }
    }

    public void v(String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public void d(String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public void i(String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public void w(String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public void e(String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }
}
