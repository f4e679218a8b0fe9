/*
 * Stand-in for com.google.android.gms.games.PlayersClient (play-services-games v1, an AAR that Maven here can't
 * serve). playerIds holds the Play Games player id of each Google account id, as a test or the host sets it; an
 * account without one has no Play Games profile, and getCurrentPlayerId fails with SIGN_IN_REQUIRED.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class PlayersClient {
    public static final Map<String, String> playerIds = new HashMap<>();

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentPlayerId() {
        String playerId = playerIds.get(account.getId());
        if (playerId == null) return new Task<>(null, new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        return new Task<>(playerId, null);
    }
}
