/*
 * Checks JNexusInterface as the game's host activity: what it hands the engine at startup and on
 * each frame, how lifecycle, surface, touch and key events reach the engine, and what the
 * CallExtension commands and public helpers do to Android services. Engine calls are read from the
 * engine lines in the output that GameTestBase captures, and platform effects from Robolectric
 * shadows. Some input reaches the engine only on a later frame, so tests draw frames with
 * onDrawFrame before they assert.
 */
package com.allatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class JNexusInterfaceTest extends GameTestBase {

    /**
     * The first argument is left null, as when the engine sends a command; the reply is a string.
     */
    private String ext(String name, String param) {
        return game.CallExtension(null, name, param);
    }

    @Test
    public void startHandsTheEngineItsPathScreenTypeAndSurface() {
        // launchGame draws nothing, so path and screen type come from create alone, while
        // androidinit waits for the first frame after the surface is sized.
        launchGame();
        assertEngine("androidsetpath(" + game.getFilesDir().getAbsolutePath() + ")");
        assertEngine("androidsetscreentype(2)");
        game.onSurfaceCreated(null, null);
        game.onSurfaceChanged(null, 1280, 720);
        game.onDrawFrame(null);
        assertEngine("androidinit(1280, 720)");
        // A further frame runs the engine's native loop, which answers true while the game goes
        // on.
        game.onDrawFrame(null);
        assertEngine("androidnativeloop() = true");
    }

    @Test
    public void refusedLicenceEndsTheGameOnTheNextFrame() {
        startGame();
        // The licence check answers only after LicenseChecker.ROUND_TRIP_MS of main-thread time,
        // so a frame before that sends no shutdown.
        game.onDrawFrame(null);
        assertNoEngine("signal_shutdown()");
        idleFor(LicenseChecker.ROUND_TRIP_MS);
        assertEngine("signal_shutdown()");
        // After the shutdown signal the next frame's loop returns false and the process is killed.
        game.onDrawFrame(null);
        assertEngine("androidnativeloop() = false");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void userPresenceIsReportedWhenTheKeyguardChanges() {
        startGame();
        shadowOf((android.app.KeyguardManager) game.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        game.onDrawFrame(null);
        game.onDrawFrame(null);
        // Two frames with the keyguard locked report userpresent(false) once, so only changes are
        // sent; split with limit -1 keeps trailing empties, so n matches give n plus one pieces.
        assertEquals(1, output().split("userpresent\\(false\\)", -1).length - 1);
    }

    @Test
    public void lifecycleReachesTheEngineAndTheComponents() {
        startGame();
        controller.pause().stop();
        assertEngine("setpaused(true)");
        assertEngine("setstopped(true)");
        assertTrue(output().contains("GoogleGameCenter: onStop"));
        clearOutput();
        // Coming back also hands the engine its asset manager again.
        controller.restart().resume();
        assertEngine("setstopped(false)");
        assertEngine("setassetmanager()");
        assertEngine("setpaused(false)");
        assertTrue(output().contains("GoogleGameCenter: onResume"));
        controller.pause().stop().destroy();
        // Cleared so that endGame does not tear the destroyed activity down a second time.
        controller = null;
        assertEngine("ondestroy()");
        assertTrue(output().contains("GoogleGameCenter: onDestroy"));
    }

    @Test
    public void surfaceInTheWrongOrientationIsRefused() {
        startGame();
        // On a landscape display a portrait surface is ignored: the engine hears no change and the
        // next frame runs no loop.
        game.onSurfaceChanged(null, 480, 800);
        game.onDrawFrame(null);
        assertNoEngine("androidsurfacechanged");
        assertNoEngine("androidnativeloop");
        game.onSurfaceChanged(null, 1280, 720);
        game.onDrawFrame(null);
        assertEngine("androidsurfacechanged(1280, 720)");
        assertEngine("androidnativeloop() = true");
        // a game that the manifest holds in reverse portrait takes a portrait surface
        for (ActivityInfo a : shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).activities)
            if (a.name.equals(JNexusInterface.class.getName())) a.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        // The orientation edited after launch takes effect at this surface change, which reaches
        // the engine without any frame being drawn.
        game.onSurfaceChanged(null, 480, 800);
        assertEngine("androidsurfacechanged(480, 800)");
    }

    @Test
    public void touchesReachTheEngine() {
        startGame();
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        // Each event reaches the engine as x, y, the action (0 down, 1 up, 2 move) and the pointer
        // id.
        assertEngine("androidmouseinput(10.0, 20.0, 0, 0)");
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30f, 40f, 0));
        assertEngine("androidmouseinput(30.0, 40.0, 1, 0)");
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        pointers[0].id = 0;
        pointers[1].id = 5;
        coords[0].x = 1f;
        coords[1].x = 3f;
        // Each pointer of a move goes as its own call carrying its id, 5 here rather than its
        // index 1; y is 0 as it was never set.
        game.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        assertEngine("androidmouseinput(1.0, 0.0, 2, 0)");
        assertEngine("androidmouseinput(3.0, 0.0, 2, 5)");
    }

    @Test
    public void keyUpAndCharacterFollowOnTheNextFrame() {
        launchGame();
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // Before the first frame the key is refused and nothing is sent.
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_A, a));
        assertNoEngine("androidkeyinput");
        Start.playSurface(game);
        game.onDrawFrame(null);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, a));
        assertEngine("androidkeyinput(29, 1)");
        game.onDrawFrame(null);
        // The release and the character come not with the frame after the press but with the one
        // after that.
        assertNoEngine("androidkeyinput(29, 2)");
        game.onDrawFrame(null);
        assertEngine("androidkeyinput(29, 2)");
        assertEngine("androidcharinput(97, 29)");
    }

    @Test
    public void backKeyIsOnePressForTheEngine() {
        startGame();
        // DefaultController takes the key; the engine gets it through onBackPressed
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNoEngine("androidkeyinput(4, 1)");
        pressBackAndDrawTwoFrames();
        // with no controller to take it, onKeyDown sends it
        game.cMan.controllers.clear();
        // Clearing keeps the first round's lines out of the counts.
        clearOutput();
        pressBackAndDrawTwoFrames();
    }

    /**
     * Two frames give the delayed release time to reach the engine.
     */
    private void pressBackAndDrawTwoFrames() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        game.onDrawFrame(null);
        game.onDrawFrame(null);
        // Each count must be exactly one, so the press cannot reach the engine both through
        // onKeyDown and through onBackPressed.
        assertEquals(1, output().split("androidkeyinput\\(4, 1\\)", -1).length - 1);
        assertEquals(1, output().split("androidkeyinput\\(4, 2\\)", -1).length - 1);
    }

    @Test
    public void languageCarriesARegionForBrazilAndChinaOnly() {
        startGame();
        // The default locale is shared by the whole JVM, so it is restored in finally for the
        // tests that follow.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("pt", "BR"));
            // pt-BR and zh-TW keep their country, while pt-PT gives the bare language.
            assertEquals("pt-BR", ext("GetLanguage", ""));
            Locale.setDefault(new Locale("zh", "TW"));
            assertEquals("zh-TW", ext("GetLanguage", ""));
            Locale.setDefault(new Locale("pt", "PT"));
            assertEquals("pt", ext("GetLanguage", ""));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void shareAndMailStartTheIntentsTheirParametersBuild() {
        startGame();
        // Drops what startup started, so the next started activity is the one each call starts.
        shadowOf(game).clearNextStartedActivities();
        // The parameter splits at ';' into chooser title, subject and text.
        ext("Share", "Tell a friend;Subject;Text");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals("Tell a friend", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", share.getStringExtra(Intent.EXTRA_TEXT));

        // The mailto address becomes EXTRA_EMAIL and its subject and body query values the subject
        // and text; a missing one comes through as an empty string.
        ext("ComposeMail", "mailto:a@b.org?subject=Hi&body=Yo");
        Intent mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "a@b.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Yo", mail.getStringExtra(Intent.EXTRA_TEXT));
        ext("ComposeMail", "mailto:a@b.org?subject=Hi");
        mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
        ext("ComposeMail", "mailto:a@b.org");
        mail = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "a@b.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text with no mailto address returns "0" and starts nothing.
        assertEquals("0", ext("ComposeMail", "no address"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void openUrlAndStartPackageStartTheirActivities() {
        startGame();
        shadowOf(game).clearNextStartedActivities();
        assertEquals("OK", ext("OpenURL", "https://example.org/news"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/news", view.getDataString());
        // An unknown package still returns OK but starts nothing.
        assertEquals("OK", ext("START_ACTIVITY_PACKAGE", "no.such.game"));
        assertNull(shadowOf(game).getNextStartedActivity());
        // The game's own package launches its launcher activity, GooglePlayDownloader, with
        // ACTION_VIEW.
        ext("START_ACTIVITY_PACKAGE", game.getPackageName());
        Intent launch = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals(GooglePlayDownloader.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void idleTimerAndVibrationOutsideDebugMode() {
        startGame();
        // DebugMode is static, so it is restored in finally; these calls are checked with it off.
        JNexusInterface.DebugMode = false;
        try {
            assertEquals("OK", ext("IPHONE_DisableIdleTimer", ""));
            assertTrue(game.mGLView.getKeepScreenOn());
            ext("IPHONE_EnableIdleTimer", "");
            assertFalse(game.mGLView.getKeepScreenOn());
            ext("IPHONE_Vibration", "");
            assertEquals(400, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        } finally {
            JNexusInterface.DebugMode = true;
        }
    }

    @Test
    public void keyboardShowsAndHides() {
        startGame();
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals("OK", ext("BeginKeyboardInput", ""));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        ext("EndKeyboardInput", "");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void exportSavesCopiesTheFilesFolderInDebugMode() throws Exception {
        startGame();
        File export = new File(Environment.getExternalStorageDirectory(), "ExportedFiles/" + game.getPackageName());
        // first with no subfolder, whose mkdirs would make the target folder too
        Files.write(new File(game.getFilesDir(), "options.cfg").toPath(), "sound on".getBytes());
        assertEquals("OK", ext("ExportSaves", ""));
        // The copy runs on another thread, so waitFor idles the main thread until the log line
        // appears.
        assertTrue(Start.waitFor(() -> output().contains("Export done!")));
        assertEquals("sound on", new String(Files.readAllBytes(new File(export, "options.cfg").toPath())));
        File saves = new File(game.getFilesDir(), "saves");
        saves.mkdirs();
        Files.write(new File(saves, "slot1.dat").toPath(), "level 3".getBytes());
        // Clearing first stops the first export's line from satisfying the second wait.
        clearOutput();
        assertEquals("OK", ext("ExportSaves", ""));
        assertTrue(Start.waitFor(() -> output().contains("Export done!")));
        // Subfolders are copied along with their contents.
        assertEquals("level 3", new String(Files.readAllBytes(new File(export, "saves/slot1.dat").toPath())));
    }

    @Test
    public void popupShowsOneDialogAtATime() {
        startGame();
        ext("ANDROID_POPUP", "Title;Engine says hi");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Engine says hi", shadowOf(dialog).getMessage());
        // A popup asked for while one is showing is dropped: the latest dialog is still the first.
        game.ShowPopup("Title", "Second");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dismissal run, after which a new popup can show.
        shadowOf(Looper.getMainLooper()).idle();
        game.ShowPopup("Title", "Third");
        AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Third", shadowOf(third).getMessage());
        third.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nexusEndEndsTheProcess() {
        startGame();
        ext("NEXUS_END", "");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void configComesFromTheManifest() {
        startGame();
        // ReadConfig and ReadConfigLong read the same manifest values, as text and as a number; an
        // empty value gives "" and 0.
        assertEquals("3", game.ReadConfig("apprater.daysuntilprompt"));
        assertEquals(5, game.ReadConfigLong("apprater.launchesuntilprompt"));
        assertEquals("", game.ReadConfig("game.licensekey"));
        assertEquals(0, game.ReadConfigLong("game.licensekey"));
        assertTrue(game.ReadMetaData("com.allatia.config").startsWith("LKOj"));
        // A meta-data key that is not there gives an empty string.
        assertEquals("", game.ReadMetaData("no.such.key"));
    }

    @Test
    public void setContentSwapsTheViewAndDropsARequestWhileOneIsPending() throws Exception {
        startGame();
        // A layout id replaces the whole content view.
        game.SetContent(R.layout.downloader_main);
        assertTrue(game.IsContentView(android.R.id.content));
        assertNotNull(game.findViewById(R.id.downloader_statusText));
        final LinearLayout first = new LinearLayout(game);
        final LinearLayout second = new LinearLayout(game);
        // From another thread, the first SetContent is posted, and the second, made while the
        // first is pending, is dropped.
        Thread engine = new Thread(() -> { game.SetContent(first); game.SetContent(second); });
        engine.start();
        // Joining first means both calls are made before the main thread runs any posted work.
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.IsContentView(first));
        assertFalse(game.IsContentView(second));
    }

    @Test
    public void connectionAndSavedState() {
        startGame();
        assertTrue(game.TestConnection());
        // With no active network, TestConnection reports false.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(game.TestConnection());
        assertNull(game.GetSavedInstance());
        // recreate builds a new activity that gets the saved state, so game is fetched again.
        controller.recreate();
        game = controller.get();
        assertNotNull(game.GetSavedInstance());
    }
}
