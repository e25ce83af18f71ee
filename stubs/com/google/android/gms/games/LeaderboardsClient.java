/*
 * Stand-in for Google Play Games' leaderboards client: the screens are intents (ACTION_SHOW, with
 * the leaderboard id as EXTRA_LEADERBOARD_ID for one board); a submitted score is printed as one
 * line on System.out.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return new Task<Intent>(new Intent(ACTION_SHOW));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<Intent>(new Intent(ACTION_SHOW).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        System.out.println("games: submitScore(" + leaderboardId + ", " + score + ")");
    }
}
