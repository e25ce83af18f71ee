/*
 * Defines the gamepad key indices and the input callbacks a controller handler must provide.
 * Touch, key and generic motion events return booleans, as Android handlers do, to show whether
 * the event was consumed. GetKeyValue returns the engine key value of a key index in a player's
 * slot.
 */
package com.allatia;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface SimpleController
{
    /**
     * Gamepad slot indices; 3, 8-9 and 14-19 are unassigned.
     */
    int K_GAMEPAD_ACTIVE			= 0;
    int K_GAMEPAD_LEFT_TRIGGER		= 1;
    int K_GAMEPAD_RIGHT_TRIGGER		= 2;
    int K_GAMEPAD_LEFT_THUMB_X		= 4;
    int K_GAMEPAD_LEFT_THUMB_Y		= 5;
    int K_GAMEPAD_RIGHT_THUMB_X		= 6;
    int K_GAMEPAD_RIGHT_THUMB_Y		= 7;
    int K_GAMEPAD_DPAD_UP			= 10;
    int K_GAMEPAD_DPAD_DOWN			= 11;
    int K_GAMEPAD_DPAD_LEFT			= 12;
    int K_GAMEPAD_DPAD_RIGHT		= 13;
    int K_GAMEPAD_START				= 20;
    int K_GAMEPAD_BACK				= 21;
    int K_GAMEPAD_BUTTON_LEFT_THUMB	= 22;
    int K_GAMEPAD_BUTTON_RIGHT_THUMB= 23;
    int K_GAMEPAD_LEFT_SHOULDER		= 24;
    int K_GAMEPAD_RIGHT_SHOULDER	= 25;
    int K_GAMEPAD_A					= 26;
    int K_GAMEPAD_B					= 27;
    int K_GAMEPAD_X					= 28;
    int K_GAMEPAD_Y					= 29;

	// Event types
	
	int KEY_PRESSED 	= 3;
	
    // Input events
	
	public boolean onTouchEvent(MotionEvent event);
	
    public boolean onKeyDown(int keyCode, KeyEvent event);
    public boolean onKeyUp(int keyCode, KeyEvent event);

    public boolean onGenericMotionEvent(MotionEvent event);
    public int GetKeyValue(int player_id, int value);
    
    int K_SET_SIZE = 64;
    int K_START = 800;
}
