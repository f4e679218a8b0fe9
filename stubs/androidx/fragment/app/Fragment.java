/*
 * Stand-in for androidx.fragment.app.Fragment (androidx.fragment:fragment, an AAR that Maven here can't serve):
 * a fragment gives its view from onCreateView; its manager puts that view in the container and hides or shows it.
 */
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    boolean added;
    boolean hidden;
    View view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isVisible() {
        return added && !hidden && view != null && view.getWindowToken() != null && view.getVisibility() == View.VISIBLE;
    }
}
