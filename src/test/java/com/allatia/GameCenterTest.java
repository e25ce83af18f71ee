/*
 * Drives GoogleGameCenter through the activity's CallExtension, the way the engine calls it, and
 * checks both the YES or NO it returns and the "games: " lines that reach the captured output.
 * Sign-in is completed by answering, through Robolectric's activity shadow, the screen the game
 * starts for a result during startup, so every test calls startGame before signIn. Tests that look
 * at later screens read them from the same queue, in the order the game started them.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Play Games through GoogleGameCenter as the engine calls it, with the sign-in screen (request
 * 5533) answered as the player would.
 */
public class GameCenterTest extends GameTestBase {
    /** The signed-in account lives on in the stand-in: no test starts or ends signed in. */
    @Before
    @After
    public void signOut() {
        // Being both @Before and @After, it also runs after a failing test, so one test's sign-in
        // cannot leak into the next.
        GoogleSignIn.getClient(null, null).signOut();
    }

    /**
     * The first argument is left null; input is the command followed by its comma-separated
     * arguments, and the reply is the game center's answer string.
     */
    private String gameCenter(String input) {
        return game.CallExtension(null, "GameCenter", input);
    }

    /** Answers the next screen the game started for a result and returns it. */
    private IntentForResult answer(int resultCode, Intent data) {
        // Takes the screen off the queue, so each call answers a different one; with none waiting,
        // screen is null and the next line throws.
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // The shadow finds the request code the intent was started with and delivers the result to
        // the activity's onActivityResult under it.
        shadowOf(game).receiveResult(screen.intent, resultCode, data);
        return screen;
    }

    /** Answers the sign-in screen that create started with an account. */
    private void signIn() {
        Intent chosen = new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT, "player@example.com");
        // Checking the code proves the screen answered was the sign-in one and not a later screen.
        assertEquals(5533, answer(Activity.RESULT_OK, chosen).requestCode);
    }

    @Test
    public void scoresReachGamesUnderTheirPlayGamesIdOnceSignedIn() {
        startGame();
        assertEquals("NO", gameCenter("SubmitScore,HIGHSCORE,1200"));
        assertFalse(output().contains("games: "));
        signIn();
        assertEquals("YES", gameCenter("SubmitScore,HIGHSCORE,1200"));
        // HIGHSCORE is mapped to a Play Games id, while WEEKLY, with no mapping, goes through
        // under its own name.
        assertEquals("YES", gameCenter("SubmitScore,WEEKLY,7"));
        assertTrue(output().contains("games: submitScore(CgkI_highscore, 1200)"));
        assertTrue(output().contains("games: submitScore(WEEKLY, 7)"));
    }

    @Test
    public void achievementsUnlockUnderTheirPlayGamesId() {
        startGame();
        signIn();
        assertEquals("YES", gameCenter("UnlockAchievement,FIRST_WIN"));
        assertTrue(output().contains("games: unlock(CgkI_first_win)"));
    }

    @Test
    public void logInOfASignedInPlayerAuthenticatesWithoutASecondSignIn() {
        startGame();
        signIn();
        // LogIn uses the account from startup and starts no new sign-in screen, as the null below
        // shows.
        gameCenter("LogIn");
        assertEquals("YES", gameCenter("IsAuthenticated"));
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void signedOutShowLeaderboardsStartsTheSignInAndShowsTheBoardAfter() {
        startGame();
        answer(Activity.RESULT_CANCELED, null); // no account: nobody signed in
        // Being signed out, the board request says NO but starts a new sign-in; the board itself
        // opens, under request code 15, only once that sign-in succeeds.
        assertEquals("NO", gameCenter("ShowLeaderboards,HIGHSCORE"));
        signIn();
        IntentForResult board = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(15, board.requestCode);
        assertEquals("CgkI_highscore", board.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void aResolvedSignInFailureSignsInAgain() {
        startGame();
        // A sign-in result asking for resolution makes the game start the resolution screen, and
        // an OK answer to that starts the sign-in again.
        Intent askResolution = new Intent().putExtra(GoogleSignInApi.EXTRA_RESOLUTION, true);
        assertEquals(5533, answer(Activity.RESULT_OK, askResolution).requestCode);
        assertEquals(JNexusInterface.REQUEST_CODE_GCG_RESOLVE_ERR, answer(Activity.RESULT_OK, null).requestCode);
        assertEquals(5533, shadowOf(game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signingOutOnTheLeaderboardsScreenStopsTheSignInAtCreate() throws Exception {
        startGame();
        signIn();
        assertEquals("YES", gameCenter("ShowLeaderboards"));
        // Result code 10001 from the leaderboards screen signs the player out, so the next score
        // is refused.
        assertEquals(15, answer(10001, null).requestCode);
        assertEquals("NO", gameCenter("SubmitScore,HIGHSCORE,1"));
        SharedPreferences prefs = game.getSharedPreferences("google_game_center", 0);
        // waitFor idles the main thread until the flag reads true or five seconds pass.
        assertTrue(Start.waitFor(() -> prefs.getBoolean("dont_show_login_again", false)));

        // Destroying and relaunching plays a fresh start; startGame replaces controller, so
        // endGame tears down the new activity.
        controller.pause().stop().destroy();
        startGame();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
