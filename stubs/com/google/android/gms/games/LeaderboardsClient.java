/*
 * Stand-in for com.google.android.gms.games.LeaderboardsClient (play-services-games v1, an AAR that Maven here can't
 * serve). leaderboards holds the ids of the game's leaderboards as its Play Games set-up defines them, as a test or
 * the host sets it; scores keeps each score the clients were sent, by leaderboard. A score for an id that is not
 * defined fails.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LeaderboardsClient {
    public static final Set<String> leaderboards = new HashSet<>();
    public static final Map<String, List<Long>> scores = new HashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        submitScoreImmediate(leaderboardId, score);
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        if (!leaderboards.contains(leaderboardId)) return new Task<>(null, new ApiException(CommonStatusCodes.DEVELOPER_ERROR));
        scores.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
        return new Task<>(null, null);
    }

    /** The leaderboards screen, which the caller starts for a result. */
    public Task<Intent> getAllLeaderboardsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"), null);
    }
}
