/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth, an AAR that Maven here
 * can't serve): signs the app in with GoogleSignIn.signedInAccount and these options, starts nothing itself.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.signedInAccount == null) return new Task<>(null, new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        GoogleSignIn.signedInAccount = GoogleSignIn.signedInAccount.signedInWith(options);
        return new Task<>(GoogleSignIn.signedInAccount, null);
    }

    /** The sign-in screen, which the caller starts for a result (see GoogleSignIn). */
    public Intent getSignInIntent() {
        GoogleSignIn.screenOptions = options;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedInAccount = null;
        return new Task<>(null, null);
    }
}
