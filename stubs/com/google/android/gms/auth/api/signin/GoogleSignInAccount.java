/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth, an AAR that Maven here
 * can't serve): a Google account as a test or the host sets it up (see GoogleSignIn). Signing in grants it the
 * scopes the sign-in asked for, and keeps its id token and server auth code only when the sign-in asked for them.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class GoogleSignInAccount implements Serializable {
    private final String id;
    private final String displayName;
    private final String photoUrl;
    private final String idToken;
    private final String serverAuthCode;
    final Set<Scope> grantedScopes;

    /** An account with its settings, not yet signed in: it holds no scopes yet. */
    public GoogleSignInAccount(String id, String displayName, Uri photoUrl, String idToken, String serverAuthCode) {
        this(id, displayName, photoUrl == null ? null : photoUrl.toString(), idToken, serverAuthCode, Collections.emptySet());
    }

    private GoogleSignInAccount(String id, String displayName, String photoUrl, String idToken, String serverAuthCode,
                                Set<Scope> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = grantedScopes;
    }

    /** This account as a sign-in with these options gives it back. */
    GoogleSignInAccount signedInWith(GoogleSignInOptions options) {
        return new GoogleSignInAccount(id, displayName, photoUrl,
                options.idTokenRequested ? idToken : null,
                options.serverAuthCodeRequested ? serverAuthCode : null,
                options.scopes);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
