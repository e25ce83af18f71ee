/*
 * Connects and removes gamepads through the shadow InputManager and the platform's device listener
 * messages, then feeds key and joystick events into the activity and checks the engine lines they
 * produce. Which engine key a button reaches depends on the slot its pad holds: the first pad
 * connected sends 826 and the second 890, which lets the last test read slots off the output.
 */
package com.allatia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

public class GamepadTest extends GameTestBase {
    /**
     * Message codes that the platform's input device listener handlers read as a device added or
     * removed.
     */
    private static final int ADDED = 1;
    private static final int REMOVED = 2;

    /** The platform's part: the input service tells the registered listeners about a device. */
    private void platformReports(int what, int deviceId) {
        // The listeners the game registered are Handlers held by InputManagerGlobal, which is not
        // public API and so is reached by reflection.
        Object global = ReflectionHelpers.callStaticMethod(InputManager.class.getClassLoader(),
                "android.hardware.input.InputManagerGlobal", "getInstance");
        List<Handler> listeners = ReflectionHelpers.getField(global, "mInputDeviceListeners");
        // arg1 carries the device id, and every registered listener gets the message.
        for (Handler listener : listeners) listener.obtainMessage(what, deviceId, 0).sendToTarget();
        // Running the queue now means the game has handled the change by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InputManager inputManager() {
        return (InputManager) game.getSystemService(Context.INPUT_SERVICE);
    }

    private void connect(int deviceId) {
        // The device is added before the message here, and removed before it in disconnect, so a
        // lookup by id made while handling the message sees the new state.
        shadowOf(inputManager()).addInputDevice(InputDeviceBuilder.newBuilder().setId(deviceId)
                .setName("pad " + deviceId).setDescriptor("pad-" + deviceId)
                .setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD).build());
        platformReports(ADDED, deviceId);
    }

    private void disconnect(int deviceId) {
        shadowOf(inputManager()).removeInputDevice(deviceId);
        platformReports(REMOVED, deviceId);
    }

    private void press(int deviceId, boolean down) {
        // The device id argument ties the press to a connected pad.
        KeyEvent event = new KeyEvent(0, 0, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_BUTTON_A, 0, 0, deviceId, 0);
        if (down) game.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, event);
        else game.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, event);
    }

    private MotionEvent stick(int deviceId, float x) {
        MotionEvent.PointerProperties[] pointer = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        // The event is marked as joystick input from the given device, with only AXIS_X set.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, pointer, coords, 0, 0, 1, 1, deviceId, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void buttonReachesTheEngineAsThePlayersKeyState() {
        startGame();
        connect(7);
        press(7, true);
        assertEngine("update_keystate_i(826, 3)");
        press(7, false);
        assertEngine("update_keystate_i(826, 0)");
    }

    @Test
    public void stickMovesAreTrimmedByTheDeadZone() {
        startGame();
        connect(7);
        // A half tilt reaches the engine trimmed to 0.375 and counts as pressed.
        game.dispatchGenericMotionEvent(stick(7, 0.5f));
        assertEngine("update_keystate_f(804, 0.375)");
        assertEngine("update_keystate_i(804, 1)");
        clearOutput();
        // At 0.1 the stick is inside the dead zone, so both the value and the pressed state drop
        // to zero; clearing first keeps the earlier lines from matching.
        game.dispatchGenericMotionEvent(stick(7, 0.1f));
        assertEngine("update_keystate_f(804, 0.000)");
        assertEngine("update_keystate_i(804, 0)");
    }

    @Test
    public void onUpdateReportsANewGamepadActiveOnce() {
        startGame();
        connect(7);
        // The first frame after the connect reports the pad, and the second frame does not report
        // it again.
        game.onDrawFrame(null);
        assertEngine("update_keystate_i(800, 1)");
        clearOutput();
        game.onDrawFrame(null);
        assertNoEngine("update_keystate_i(800, 1)");
    }

    @Test
    public void gamepadsKeepTheirSlotsAcrossReconnects() {
        startGame();
        connect(7);
        connect(8);
        press(8, true);
        assertEngine("update_keystate_i(890, 3)");
        // a pad that joins after 7 left takes its free slot, and gives it back when it leaves
        disconnect(7);
        connect(9);
        press(9, true);
        assertEngine("update_keystate_i(826, 3)");
        disconnect(9);
        clearOutput();
        // With 9 gone, 7 comes back to that same slot, so its button again reaches 826.
        connect(7);
        press(7, true);
        assertEngine("update_keystate_i(826, 3)");
    }
}
