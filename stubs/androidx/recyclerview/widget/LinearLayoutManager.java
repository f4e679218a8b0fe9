/* Stand-in for androidx.recyclerview.widget.LinearLayoutManager (androidx.recyclerview:recyclerview, an AAR that Maven here can't serve): the orientation and order in which the RecyclerView stand-in lays its rows. */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int orientation;
    final boolean reverseLayout;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }
}
