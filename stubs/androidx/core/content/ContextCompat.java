/* Stand-in for androidx.core.content.ContextCompat (androidx.core:core, an AAR that Maven here can't serve): the members the SDK calls, over the platform Context. */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
