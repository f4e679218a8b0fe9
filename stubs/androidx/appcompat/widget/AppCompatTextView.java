/* Stand-in for androidx.appcompat.widget.AppCompatTextView (androidx.appcompat:appcompat, an AAR that Maven here can't serve): the platform TextView, inflatable from layouts. */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
