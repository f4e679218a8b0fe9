/* Stand-in for androidx.appcompat.widget.AppCompatImageView (androidx.appcompat:appcompat, an AAR that Maven here can't serve): the platform ImageView, inflatable from layouts. */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
