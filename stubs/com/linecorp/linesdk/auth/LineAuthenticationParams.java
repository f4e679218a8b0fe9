/* Stand-in for com.linecorp.linesdk.auth.LineAuthenticationParams (the LINE SDK, an AAR that Maven here can't serve): what a LINE login asks for. */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

public class LineAuthenticationParams {
    final List<Scope> scopes;
    final BotPrompt botPrompt;

    private LineAuthenticationParams(List<Scope> scopes, BotPrompt botPrompt) {
        this.scopes = scopes;
        this.botPrompt = botPrompt;
    }

    /**
     * Only aggressive exists in this stub; the LINE SDK's BotPrompt also offers normal.
     */
    public enum BotPrompt {
        aggressive
    }

    public static final class Builder {
        private List<Scope> scopes;
        private BotPrompt botPrompt;

        public Builder() {
        }

        public Builder scopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder botPrompt(BotPrompt botPrompt) {
            this.botPrompt = botPrompt;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(scopes, botPrompt);
        }
    }
}
