/*
 * Stand-in for androidx.fragment.app.FragmentManager (androidx.fragment:fragment, an AAR that Maven here can't
 * serve): keeps the activity's fragments in the order they were added and runs committed transactions on the
 * main thread, as the library does.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentManager {
    private final Activity activity;
    private final List<Fragment> added = new ArrayList<>();

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(added));
    }

    void add(int containerViewId, Fragment fragment) {
        ViewGroup container = activity.findViewById(containerViewId);
        added.add(fragment);
        fragment.added = true;
        fragment.view = fragment.onCreateView(LayoutInflater.from(activity), container, null);
        if (fragment.view != null) {
            container.addView(fragment.view);
        }
        setHidden(fragment, fragment.hidden);
    }

    void setHidden(Fragment fragment, boolean hidden) {
        fragment.hidden = hidden;
        if (fragment.view != null) {
            fragment.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
