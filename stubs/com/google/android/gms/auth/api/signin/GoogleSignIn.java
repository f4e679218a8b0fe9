/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, an AAR that Maven here can't
 * serve). signedInAccount is the account this app is signed in with on the device, which a test or the host sets
 * (null = signed out: silent sign-in fails and the interactive sign-in screen is needed). The sign-in screen
 * (GoogleSignInClient.getSignInIntent) answers with Intent data that holds the chosen account under EXTRA_ACCOUNT;
 * data without one is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

public final class GoogleSignIn {
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInAccount signedInAccount = null;

    /** The options of the sign-in screen started last. */
    static GoogleSignInOptions screenOptions = null;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount chosen = data == null ? null : data.getSerializableExtra(EXTRA_ACCOUNT, GoogleSignInAccount.class);
        if (chosen == null) return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        signedInAccount = chosen.signedInWith(screenOptions);
        return new Task<>(signedInAccount, null);
    }
}
