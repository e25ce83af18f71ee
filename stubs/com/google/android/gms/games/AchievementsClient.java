/*
 * Stand-in for Google Play Games' achievements client: the screen is an intent (ACTION_SHOW); an
 * unlock is printed as one line on System.out.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<Intent>(new Intent(ACTION_SHOW));
    }

    public void unlock(String id) {
        System.out.println("games: unlock(" + id + ")");
    }
}
