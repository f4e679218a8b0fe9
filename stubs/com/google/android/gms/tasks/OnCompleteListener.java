/* Stand-in for com.google.android.gms.tasks.OnCompleteListener (play-services-tasks, an AAR that Maven here can't serve). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
