/* Stand-in for com.linecorp.linesdk.Scope (the LINE SDK, an AAR that Maven here can't serve): a permission a LINE login asks for. */
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
