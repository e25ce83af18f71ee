/*
 * Connects the engine's "GameCenter" extension calls to Google Play Games sign-in, leaderboards
 * and achievements. The host sends every request through CallExtension as a function name plus
 * comma-separated input, and forwards activity results the same way under the name
 * "onActivityResult". Check decides sign-in state on every call by re-reading the last signed-in
 * account, so nothing here caches a logged-in flag apart from user_authorized. A "don't show login
 * again" flag in shared preferences decides whether onCreate opens the interactive sign-in. Engine
 * IDs are mapped to Play Games IDs through two XML files, which are read from the pak on the first
 * GameCenter call.
 */
package com.allatia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleGameCenter implements SimpleComponent {
    /**
     * The prefix lets these lines be told apart from other components in the shared PrintDebug
     * output.
     */
    public void Log(String text) {
        JNexusInterface.PrintDebug("GoogleGameCenter: " + text);
    }

    /**
     * Host activity, set in onCreate; every other method uses it, so onCreate must run first.
     */
    JNexusInterface m_parent;
    GoogleGameCenter me;
    GoogleSignInClient signInClient;
    GoogleSignInOptions signInOptions;
    /**
     * Last known account, overwritten by Check, signInSilently and a successful sign-in result.
     */
    GoogleSignInAccount account;

    /**
     * Reply strings returned to the engine from CallExtension.
     */
    String YES = "YES";
    String OK = "OK";
    String NO = "NO";
    /**
     * Set to true by LogIn, whether or not an account is signed in; IsAuthenticated and
     * Authenticate both require it.
     */
    boolean user_authorized = false;
    /**
     * Holds the raw input of the last dashboard, achievements or leaderboards call that had to
     * start sign-in first; a successful sign-in runs it once and clears it.
     */
    String pending_call = "";
    /**
     * Mirrors the stored PREF_DO_NOT_SHOW_LOGIN_AGAIN value: loaded in onCreate and updated by
     * SetShowAgain.
     */
    boolean do_not_ask = false;
    /**
     * Both readers are created once, on the first "GameCenter" call, and then reused.
     */
    XmlReader leaderboards_xml = null;
    XmlReader achievements_xml = null;

    /**
     * Request code for the interactive sign-in activity; the onActivityResult branch matches on it
     * to decode the result.
     */
    final int RC_SIGN_IN = 5533;
    /**
     * Name of the private preferences file (mode 0) shared by GetPreferences and SetShowAgain.
     */
    final String PREFERENCE_ID = "google_game_center";
    final String PREF_USER_AUTHORIZED = "user_authorized";
    final String PREF_AUTO_CONNECT = "auto_connect";
    final String PREF_DO_NOT_SHOW_LOGIN_AGAIN = "dont_show_login_again";

    /**
     * Returns false when the key has never been written, so a fresh install counts as "ask" and
     * onCreate opens sign-in.
     */
    private boolean GetPreferences(String pref_key) {
        SharedPreferences settings;
        settings = m_parent.getSharedPreferences(PREFERENCE_ID, 0);
        return settings.getBoolean(pref_key, false);
    }

    /**
     * m_parent must be assigned before the client is built and before preferences are read,
     * because both use it. Unless the user has opted out, the interactive sign-in opens at once.
     */
    @Override
    public void onCreate(JNexusInterface m_parent) {
        me = this;
        Log("onCreate");
        this.m_parent = m_parent;
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
        signInClient = GoogleSignIn.getClient(this.m_parent, signInOptions);
        do_not_ask = GetPreferences(PREF_DO_NOT_SHOW_LOGIN_AGAIN);
        if (!do_not_ask) {
            Connect();
        }
    }

    @Override
    public void onStart(JNexusInterface t) {
        Log("onStart");
    }

    /**
     * On each resume the cached account is refreshed; when none exists, signInSilently only
     * re-reads it and opens no UI.
     */
    @Override
    public void onResume(JNexusInterface t) {
        Log("onResume");
        if (!Check())
            signInSilently();
    }

    @Override
    public void onStop(JNexusInterface t) {
        Log("onStop");
    }

    @Override
    public void onPause(JNexusInterface t) {
    }

    @Override
    public void onDestroy(JNexusInterface t) {
        Log("onDestroy");
    }

    /**
     * Asynchronous; the listener is bound to the activity and does nothing on completion.
     */
    private void signOut() {

        signInClient.signOut().addOnCompleteListener(m_parent,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    /**
     * Opens the sign-in activity; its outcome comes back as CallExtension("onActivityResult",
     * "5533,<resultCode>", intent). Several callers post this through runOnUiThread.
     */
    public void Connect() {
        Log("Connect");
        Intent intent = signInClient.getSignInIntent();
        m_parent.startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Starts no sign-in flow; it only refreshes the cached account.
     */
    public void signInSilently() {
        account = GoogleSignIn.getLastSignedInAccount(m_parent);
    }

    /**
     * Refreshes the account field as a side effect, so later code that reads account sees the same
     * state this returns.
     */
    public boolean Check() {
        account = GoogleSignIn.getLastSignedInAccount(m_parent);

        if (account == null) {
            Log("GoogleSignInAccount == null");
            return false;
        }
        return true;
    }


    /**
     * Accepts only two entry names, "onActivityResult" and "GameCenter"; anything else gets
     * "NOTPROCESSED". The activity-result branch always returns "NOTPROCESSED", even after it has
     * handled the result.
     */
    @Override
    public String CallExtension(Object obj, String func_to_call, String input) {
        if (func_to_call.compareTo("onActivityResult") == 0) {
            try {
                // Input must be "requestCode,resultCode", for example "5533,-1". A missing part or
                // a non-number throws, and the exception is caught and logged below.
                String[] params = input.split(",");
                int requestCode = Integer.parseInt(params[0]);
                int resultCode = Integer.parseInt(params[1]);
                Intent intent = (Intent) obj;

                // A RESULT_OK returned for the resolution request reopens the interactive sign-in.
                if (requestCode == JNexusInterface.REQUEST_CODE_GCG_RESOLVE_ERR && resultCode == m_parent.RESULT_OK)
                    Connect();

                if (requestCode == RC_SIGN_IN) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

                    // On success the account is stored and the screen asked for while signed
                    // out (pending_call) opens, once.
                    if (result.isSuccess()) {
                        Log("Sign-in Success!.");
                        account = result.getSignInAccount();
                        String call = pending_call;
                        pending_call = "";
                        if (!call.isEmpty()) CallExtension(obj, "GameCenter", call);

                    } else {
                        Log("Sign-in failed.");
                        if (result.getStatus().hasResolution()) {
                            Log("Attempting Resolution");
                            // Starts the status's own resolution UI under request code 9000,
                            // whose RESULT_OK reopens the sign-in above.
                            result.getStatus().startResolutionForResult(m_parent, JNexusInterface.REQUEST_CODE_GCG_RESOLVE_ERR);
                        } else {
                            String error_message = result.getStatus().getStatusMessage();
                            // When the status has no message, the whole status is logged instead.
                            if (error_message == null || error_message.isEmpty())
                                Log("Login Failed with unindentified error code " + result.getStatus().toString());
                            else Log(error_message);
                        }

                    }
                }
                // REQUEST_LEADERBOARD is the code that the leaderboard screens below are opened with.
                // SetShowAgain(false) stores the opt-out, so the next onCreate skips the automatic
                // sign-in.
                if (requestCode == JNexusInterface.REQUEST_LEADERBOARD && resultCode == 10001) { //result 10001 from the leaderboards screen means the user signed out there
                    Log("Forced Signout");
                    signOut();
                    SetShowAgain(false);
                }
            } catch (Exception e) {
                Log("onActivityResult, exception: " + e.getMessage());
            }
            return "NOTPROCESSED";
        }
        if (func_to_call.compareTo("GameCenter") != 0) return "NOTPROCESSED";

        // The reader is kept even if the file failed to open, so the load is not retried.
        if (leaderboards_xml == null) {
            leaderboards_xml = new XmlReader(m_parent);
            leaderboards_xml.OpenFilePak("leaderboards/leaderboards.xml");
        }
        if (achievements_xml == null) {
            achievements_xml = new XmlReader(m_parent);
            achievements_xml.OpenFilePak("achievements/achievements.xml");
        }

        // Input without a comma is the bare function name and leaves args null. For example
        // "SubmitScore,best,1200" gives function "SubmitScore" and args
        // {"SubmitScore","best","1200"}.
        String[] args = null;
        String function = input;
        if (input.contains(",")) {
            args = input.split(",");
            function = args[0];
        }

        // Statistics calls are declined before the arguments are logged.
        if (function.compareTo("GetStatisticsInt") == 0) {
            return "NOTPROCESSED";
        } else if (function.compareTo("SetStatisticsInt") == 0) {
            return "NOTPROCESSED";
        }


        if (args != null) {
            if (args.length > 0) Log("  args[0]: " + args[0]);
            if (args.length > 1) Log("  args[1]: " + args[1]);
            if (args.length > 2) Log("  args[2]: " + args[2]);
            if (args.length > 3) Log("  args[3]: " + args[3]);
        }
        // Both consent answers are only acknowledged with YES.
        if (function.compareTo("USER_ACTIVATES") == 0) {
            Log("USER_ACTIVATES");
            return YES;
        } else if (function.compareTo("USER_DECLINES") == 0) {
            Log("USER_DECLINES");
            return YES;
        } else if (function.compareTo("ShowDashboard") == 0) {
            Log("ShowDashboard");
            if (Check() == false) {
                pending_call = input;
                Connect();
                return NO;
            }
            Games.getLeaderboardsClient(m_parent, GoogleSignIn.getLastSignedInAccount(m_parent))
                    .getAllLeaderboardsIntent()
                    .addOnCompleteListener(m_parent,
                            new OnCompleteListener<Intent>() {
                                @Override
                                public void onComplete(Task<Intent> task) {
                                    if (task.isSuccessful()) {
                                        m_parent.startActivityForResult(task.getResult(), JNexusInterface.REQUEST_LEADERBOARD);
                                    } else {
                                        Exception e = task.getException();
                                        Log("ShowDashboard: " + e);
                                    }
                                }
                            });
            return YES;
        } else if (function.compareTo("IsAvailable") == 0) {
            return YES;
        } else if (function.compareTo("LogIn") == 0) {
            Log("LogIn");
            SetShowAgain(true);
            user_authorized = true;

            if (!Check()) {
                m_parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connect();
                    }
                });
            }
            return YES;
        } else if (function.compareTo("IsAuthenticated") == 0) {
            if (user_authorized && Check()) return YES;
            return NO;
        } else if (function.compareTo("Authenticate") == 0) {
            Log("Authenticate");
            if (!Check() && user_authorized) {
                m_parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connect();
                    }
                });
            }
            return YES;
        } else if (function.compareTo("ShowAchievements") == 0) {
            Log("ShowAchievements");
            if (!Check()) {
                pending_call = input;
                m_parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connect();
                    }
                });
                return NO;
            }
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(m_parent);
            Games.getAchievementsClient(m_parent, acct).getAchievementsIntent()
                    .addOnSuccessListener(
                            new OnSuccessListener<Intent>() {
                                @Override
                                public void onSuccess(Intent intent) {
                                    m_parent.startActivityForResult(intent, JNexusInterface.REQUEST_ACHIEVEMENTS);
                                }
                            });

            return OK;
        } else if (function.compareTo("SubmitScore") == 0) {
            if (args.length == 3) {
                Log("SubmitScore(" + args[1] + ", " + args[2] + ")");
            } else Log("SubmitScore(" + args[1] + ")");
            if (!Check()) return NO;

            final String leaderboard = GetGoogleID(args[1], leaderboards_xml);
            final long score = Long.parseLong(args[2]);

            // Submission runs on the UI thread and no outcome is reported; YES only means the call
            // was posted.
            m_parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Games.getLeaderboardsClient(m_parent,
                            GoogleSignIn.getLastSignedInAccount(m_parent))
                            .submitScore(leaderboard, score);

                }
            });

            return YES;
        } else if (function.compareTo("ShowLeaderboards") == 0) {
            if (args != null && args.length > 2) {
                Log("ShowLeaderboards(" + args[1] + ", " + args[2] + ")");
            } else if (args != null)
                Log("ShowLeaderboards(" + args[1] + ")");

            if (!Check()) {
                pending_call = input;

                m_parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connect();
                    }
                });
                return NO;
            }
            Task<Intent> task = null;
            if (args == null || "(null)".compareToIgnoreCase(args[1]) == 0 || args[1] == null || args[1].isEmpty()) {
                Log("Show all leaderboards");
                task = Games.getLeaderboardsClient(m_parent, GoogleSignIn.getLastSignedInAccount(m_parent))
                        .getAllLeaderboardsIntent();
            } else {
                String googleID = GetGoogleID(args[1], leaderboards_xml);
                Log("Show one leaderboard (" + googleID + ")");
                task = Games.getLeaderboardsClient(m_parent, GoogleSignIn.getLastSignedInAccount(m_parent))
                        .getLeaderboardIntent(googleID);
            }
            if (task != null) {
                task.addOnCompleteListener(m_parent, new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            m_parent.startActivityForResult(task.getResult(), JNexusInterface.REQUEST_LEADERBOARD);
                        } else {
                            Exception e = task.getException();
                            Log("ShowLeaderboards: " + e);
                        }
                    }
                });
            }

            return YES;
        } else if (function.compareTo("UnlockAchievement") == 0) {
            Log("UnlockAchievement(" + args[1] + ")");
            if (!Check()) return NO;

            final String google_id = GetGoogleID(args[1], achievements_xml);

            Games.getAchievementsClient(m_parent, GoogleSignIn.getLastSignedInAccount(m_parent))
                    .unlock(google_id);

            return YES;
        }
        return "NOTPROCESSED";
    }

    /**
     * Looks up the play_games_id attribute of the node whose id matches and falls back to the
     * input when none is found. For example, with <node id='best' play_games_id='abc'/>, "best"
     * maps to "abc" and "other" stays "other". The id is inserted into the XPath unescaped; an
     * apostrophe breaks the query, the lookup yields "", and the input is returned.
     */
    String GetGoogleID(String nexus_id, XmlReader xml) {
        Log("GetGoogleID(" + nexus_id + ")");

        // example -- returns google ID from nexus ID
        // /root/array/node[@id='abc']/@play_games_id
        String google_id = xml.ReadNodeAttribute("/root/array/node[@id='" + nexus_id + "']/@play_games_id");
        if (google_id != null && !google_id.isEmpty()) {
            nexus_id = google_id;
        }
        Log("returning " + nexus_id);
        return nexus_id;
    }

    /**
     * Reverse of GetGoogleID: finds the node by play_games_id and returns its id, or returns the
     * input unchanged.
     */
    String GetNexusID(String google_id, XmlReader xml) {
        Log("GetNexusID(" + google_id + ")");

        // example -- returns nexus ID from google ID
        // /root/array/node[@play_games_id='abc']/@id
        String nexus_id = xml.ReadNodeAttribute("/root/array/node[@play_games_id='" + google_id + "']/@id");
        if (nexus_id != null && !nexus_id.isEmpty()) {
            google_id = nexus_id;
        }
        Log("returning " + google_id);
        return google_id;
    }


    /**
     * The in-memory flag changes at once, while the preference is committed on a background
     * thread. For example, SetShowAgain(false) stores dont_show_login_again = true, so onCreate
     * skips Connect.
     */
    void SetShowAgain(final boolean show_again)
    {
        final SharedPreferences.Editor edit = m_parent.getSharedPreferences(PREFERENCE_ID, 0).edit();
        do_not_ask = !show_again;
        new Thread(new Runnable() {
            public void run() {
                if (edit != null) {
                    edit.putBoolean(PREF_DO_NOT_SHOW_LOGIN_AGAIN, !show_again);
                    edit.commit();
                }
            }
        }).start();
    }
}
