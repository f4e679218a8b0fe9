/* Stand-in for androidx.fragment.app.FragmentTransaction (androidx.fragment:fragment, an AAR that Maven here can't serve): the steps run in order once the main thread takes the commit. */
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> steps = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        steps.add(() -> manager.add(containerViewId, fragment));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        steps.add(() -> manager.setHidden(fragment, true));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        steps.add(() -> manager.setHidden(fragment, false));
        return this;
    }

    public void commit() {
        new Handler(Looper.getMainLooper()).post(() -> steps.forEach(Runnable::run));
    }
}
