/*
 * Robolectric tests of the game activity's components: the order the component manager loads them
 * in, how CallExtension picks an answer, XML reading from the pak, the assets and streams,
 * rotation sensor input reaching the engine, and the app rater's guard and dialog. Each test
 * starts the game through the base class and then drives or inspects game and game.cMan directly.
 */
package com.allatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Checks its results through game, controller and the engine-call assertions of GameTestBase.
 */
public class ComponentsTest extends GameTestBase {

    /** Answers every call with the given result. */
    static class Answering implements SimpleComponent {
        /**
         * This is the value returned by every CallExtension call, whatever the function or input.
         */
        final String answer;
        Answering(String answer) { this.answer = answer; }
        public void onCreate(JNexusInterface t) { }
        public void onStart(JNexusInterface t) { }
        public void onResume(JNexusInterface t) { }
        public void onStop(JNexusInterface t) { }
        public void onPause(JNexusInterface t) { }
        public void onDestroy(JNexusInterface t) { }
        public String CallExtension(Object obj, String func, String input) { return answer; }
    }

    @Test
    public void componentManagerLoadsTheListedClassesThatExistInOrder() {
        startGame();
        List<String> names = new ArrayList<>();
        for (SimpleComponent c : game.cMan.components) names.add(c.getClass().getSimpleName());
        // Exactly these four components are expected, in this order, with exactly one of them
        // registered as a controller.
        assertEquals(Arrays.asList("DefaultController", "GoogleGameCenter", "GoogleIAPManager", "Sensors"), names);
        assertEquals(1, game.cMan.controllers.size());
        assertTrue(JNexusInterface.DebugMode);
    }

    @Test
    public void firstAnswerThatIsNotNotProcessedWins() {
        startGame();
        assertEquals("YES", game.CallExtension(null, "GameCenter", "IsAvailable"));
        assertEquals("0", game.CallExtension(null, "NoSuchCall", ""));
        // Putting NOTPROCESSED first and FIRST second shows that a not-processed answer falls
        // through to the next component.
        game.cMan.components.add(0, new Answering(JNexusInterface.NOTPROCESSED));
        game.cMan.components.add(1, new Answering("FIRST"));
        assertEquals("FIRST", game.CallExtension(null, "GameCenter", "IsAvailable"));
        // A null answer in front of both makes the manager answer "0" and not fall through to
        // FIRST.
        game.cMan.components.add(0, new Answering(null));
        assertEquals("0", game.cMan.CallExtension(null, "GameCenter", "IsAvailable"));
    }

    @Test
    public void xmlReaderReadsThePakTheAssetsAndStreams() {
        startGame();
        XmlReader xml = new XmlReader(game);
        assertTrue(xml.OpenFilePak("leaderboards/leaderboards.xml"));
        assertEquals("CgkI_highscore", xml.ReadNodeAttribute("/root/array/node[@id='HIGHSCORE']/@play_games_id"));
        // An attribute path that matches no node reads as an empty string, not null.
        assertEquals("", xml.ReadNodeAttribute("/root/array/node[@id='NONE']/@play_games_id"));
        assertTrue(xml.OpenFile("in-app-purchases/in-app-purchases.xml"));
        assertEquals("CONSUMABLE", xml.ReadNodeValue("/root/array[@id='ITEMS']/node[@id='COINS_100']/@type"));
        assertEquals("", xml.ReadNodeValue("/root/array[@id='ITEMS']/node[@id='NONE']/@type"));
        assertTrue(xml.OpenStream(new ByteArrayInputStream("<a><b>text</b></a>".getBytes())));
        assertEquals("text", xml.ReadNodeValue("/a/b/text()"));
    }

    @Test
    public void missingOrBrokenDocumentsReadAsEmpty() {
        startGame();
        XmlReader xml = new XmlReader(game);
        assertFalse(xml.OpenFilePak("no/such.xml"));
        assertFalse(xml.OpenFile("no/such.xml"));
        // The unclosed b tag makes the stream fail to parse. After that, reads of any path give an
        // empty string.
        assertFalse(xml.OpenStream(new ByteArrayInputStream("<a><b></a>".getBytes())));
        assertEquals("", xml.ReadNodeAttribute("/a/@b"));
        assertEquals("", xml.ReadNodeValue("/a/b/text()"));
    }

    @Test
    public void rotationVectorBecomesTheRotationKeys() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        startGame();
        // a quarter turn about the vertical axis
        float half = (float) Math.sqrt(0.5);
        // The values (0, 0, √0.5, √0.5) form a quaternion for a 90° turn about z. Key 1642 is then
        // about -π/2, which is -1.571. Keys 1641 and 1640 are checked only for being sent.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] { 0f, 0f, half, half }).build());
        assertEngine("update_keystate_f(1642, -1.571)");
        assertEngine("update_keystate_f(1641, ");
        assertEngine("update_keystate_f(1640, ");
        // the listener is let go while the game is paused
        controller.pause();
        // Pausing the activity unregisters the sensor listener, and resuming registers it again.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void rateGuardHoldsForThisApp() {
        startGame();
        shadowOf(game).clearNextStartedActivities();
        // The stored launch count is still 0, and with it the RateApp call starts no activity.
        assertEquals(0, game.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
        game.CallExtension(null, "RateApp", "");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void rateDialogButtonsStoreDontShowAgain() throws Exception {
        // the first activity's label is a string resource
        ActivityInfo first = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).activities[0];
        // Clearing the plain-text label makes the app label come from labelRes, which the title
        // assertion below reads back.
        first.nonLocalizedLabel = null;
        first.labelRes = R.string.downloader_text_play;
        startGame();
        AppRater.editor = game.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();
        // The dialog has three buttons. Clicking the one at index 1 leaves dontshowagain false,
        // and index 2 sets it.
        assertEquals(3, clickRateButton(1));
        assertEquals("Rate " + game.getString(R.string.downloader_text_play), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertFalse(dontShowAgain());
        clickRateButton(2);
        assertTrue(dontShowAgain());
    }

    /** Shows the rate dialog, clicks its button at the index and gives the number of buttons. */
    private int clickRateButton(int index) {
        AppRater.showRateDialog(game);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The buttons are the direct Button children of the content view's first child, collected
        // in layout order.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button) found.add(buttons.getChildAt(i));
        }
        found.get(index).performClick();
        // Every button click dismisses the dialog.
        assertFalse(dialog.isShowing());
        return found.size();
    }

    private boolean dontShowAgain() throws InterruptedException {
        // Start.waitFor polls until the flag turns true, so a write still under way gets time. A
        // flag that stays false makes it return false.
        return Start.waitFor(() -> game.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
    }
}
