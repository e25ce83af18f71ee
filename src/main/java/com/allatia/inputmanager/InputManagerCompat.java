package com.allatia.inputmanager;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;

/**
 * Input device notifications for the controllers. This app runs on SDK 16 and later only, so the
 * factory hands back the platform's InputManager, which reports added, changed and removed
 * devices to the registered listeners by itself.
 */
public interface InputManagerCompat {

    void registerInputDeviceListener(InputDeviceListener listener, Handler handler);

    void unregisterInputDeviceListener(InputDeviceListener listener);

    /** Nothing to stop: the platform keeps its own watch over the devices. */
    void onPause();

    void onResume();

    interface InputDeviceListener {
        void onInputDeviceAdded(int deviceId);
        void onInputDeviceChanged(int deviceId);
        void onInputDeviceRemoved(int deviceId);
    }

    class Factory {
        public static InputManagerCompat getInputManager(Context context) {
            final InputManager platform = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            return new InputManagerCompat() {
                /** The platform listener that forwards to the one registered here. */
                InputManager.InputDeviceListener registered;

                @Override
                public void registerInputDeviceListener(final InputDeviceListener listener, Handler handler) {
                    platform.registerInputDeviceListener(registered = new InputManager.InputDeviceListener() {
                        @Override public void onInputDeviceAdded(int deviceId) { listener.onInputDeviceAdded(deviceId); }
                        @Override public void onInputDeviceChanged(int deviceId) { listener.onInputDeviceChanged(deviceId); }
                        @Override public void onInputDeviceRemoved(int deviceId) { listener.onInputDeviceRemoved(deviceId); }
                    }, handler);
                }

                @Override
                public void unregisterInputDeviceListener(InputDeviceListener listener) {
                    platform.unregisterInputDeviceListener(registered);
                }

                @Override public void onPause() { }

                @Override public void onResume() { }
            };
        }
    }
}
