/* Stand-in for androidx.core.app.ActivityCompat (androidx.core:core, an AAR that Maven here can't serve): the members the SDK calls. */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
