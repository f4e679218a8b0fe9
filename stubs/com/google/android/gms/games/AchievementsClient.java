/*
 * Stand-in for com.google.android.gms.games.AchievementsClient (play-services-games v1, an AAR that Maven here can't
 * serve). achievements holds the game's achievements as its Play Games set-up defines them (id -> total steps, 0 for
 * one that is not incremental), as a test or the host sets it; revealed, unlocked and steps keep what the clients
 * were sent. A call on an id that is not defined, or an increment of one that is not incremental, fails.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    /** GamesClientStatusCodes.ACHIEVEMENT_UNKNOWN and ACHIEVEMENT_NOT_INCREMENTAL */
    private static final int ACHIEVEMENT_UNKNOWN = 3001;
    private static final int ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    public static final Map<String, Integer> achievements = new HashMap<>();
    public static final Set<String> revealed = new HashSet<>();
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {
    }

    public void reveal(String id) {
        revealImmediate(id);
    }

    public Task<Void> revealImmediate(String id) {
        if (!achievements.containsKey(id)) return new Task<>(null, new ApiException(ACHIEVEMENT_UNKNOWN));
        revealed.add(id);
        return new Task<>(null, null);
    }

    public void unlock(String id) {
        unlockImmediate(id);
    }

    public Task<Void> unlockImmediate(String id) {
        if (!achievements.containsKey(id)) return new Task<>(null, new ApiException(ACHIEVEMENT_UNKNOWN));
        revealed.add(id);
        unlocked.add(id);
        return new Task<>(null, null);
    }

    public void increment(String id, int numSteps) {
        incrementImmediate(id, numSteps);
    }

    /** Answers whether the achievement is unlocked after this increment. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        Integer total = achievements.get(id);
        if (total == null) return new Task<>(null, new ApiException(ACHIEVEMENT_UNKNOWN));
        if (total == 0) return new Task<>(null, new ApiException(ACHIEVEMENT_NOT_INCREMENTAL));
        int done = Math.min(total, steps.getOrDefault(id, 0) + numSteps);
        steps.put(id, done);
        if (done == total) unlocked.add(id);
        revealed.add(id);
        return new Task<>(done == total, null);
    }

    /** The achievements screen, which the caller starts for a result. */
    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"), null);
    }
}
