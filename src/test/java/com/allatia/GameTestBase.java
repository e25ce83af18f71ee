package com.allatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the game as the app joins it and records what the engine stand-in reports on System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    private PrintStream original;
    private ByteArrayOutputStream captured;
    protected ActivityController<JNexusInterface> controller;
    protected JNexusInterface game;

    @Before
    public void captureOutput() {
        original = System.out;
        captured = new ByteArrayOutputStream();
        final PrintStream tee = new PrintStream(captured, true);
        System.setOut(new PrintStream(original, true) {
            @Override public void println(String line) { super.println(line); tee.println(line); }
        });
    }

    @After
    public void endGame() {
        if (controller != null) controller.pause().stop().destroy();
        System.setOut(original);
    }

    /** Starts the game on a landscape display and plays the GL thread's part up to the first frame. */
    protected JNexusInterface startGame() {
        launchGame();
        Start.playSurface(game);
        game.onDrawFrame(null);
        return game;
    }

    /** Creates, starts and resumes the game on a landscape display; no frame is drawn yet. */
    protected JNexusInterface launchGame() {
        Start.install();
        JNexusInterface.NexusStarted = false;
        controller = Robolectric.buildActivity(JNexusInterface.class).setup();
        game = controller.get();
        return game;
    }

    /** Lets the main thread run what is due within the next milliseconds. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected String output() {
        return captured.toString();
    }

    /** Forgets what was reported so far. */
    protected void clearOutput() {
        captured.reset();
    }

    protected void assertEngine(String call) {
        assertTrue("engine never got " + call, output().contains("engine: " + call));
    }

    protected void assertNoEngine(String call) {
        assertTrue("engine got " + call, !output().contains("engine: " + call));
    }
}
