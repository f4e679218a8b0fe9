/* Stand-in for com.google.android.gms.common.api.Scope (play-services-basement, an AAR that Maven here can't serve): an OAuth scope that sign-in asks for and an account is granted. */
package com.google.android.gms.common.api;

import java.io.Serializable;

public final class Scope implements Serializable {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && scopeUri.equals(((Scope) other).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
