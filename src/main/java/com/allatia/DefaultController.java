/*
 * Turns Android game-controller input into per-player key states for the native side through
 * NativeFunctions. Each device id maps to a Player whose slot id (0 to 3) picks a block of key
 * values via GetKeyValue. getPlayerForId creates players lazily from any callback and gives a
 * reconnecting device its old slot by its descriptor or name. Key callbacks translate Android key
 * codes through key_mappings, motion callbacks apply dead zones to sticks and triggers, and the
 * OnUpdate extension call polls connected joysticks to report each new player once. onCreate must
 * run first, since it builds the maps, the input manager and axis_values that the rest uses.
 */
package com.allatia;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allatia.inputmanager.InputManagerCompat;

import java.util.HashMap;
import java.util.Map;

public class DefaultController  implements SimpleComponent,SimpleController, InputManagerCompat.InputDeviceListener {
	
	/**
	 * Android key code to the gamepad code that GetKeyValue adds to the player's base; onKeyDown
	 * and onKeyUp leave keys absent here to the system.
	 */
	HashMap<Integer,Integer> key_mappings;

    InputManagerCompat mInputManager;   
	
	/**
	 * Android device id to Player; an entry is dropped when its device is removed.
	 */
	private Map<Integer, Player> mPlayers;
    /**
     * Descriptor (or name before Jelly Bean) to the last player id given to that device; kept
     * after removal so a reconnect gets the same slot.
     */
    private Map<String, Integer> mDescriptorMap;
    
    /**
     * Scans ids 0 to 3 and returns the lowest one no current player holds, logging the existing
     * ids. If all four are held it returns 3, the last id tried. For example, with players holding
     * 0 and 2 it returns 1.
     */
    private int getNextPlayerId() {
        boolean slot_free;
        int last=0;
        for (int i = 0; i < 4; i++) {
            slot_free=true;
            for (Map.Entry<Integer, Player> e : mPlayers.entrySet()) {
                 if (e.getValue().getId() == i) {
                     slot_free = false;
                     break;
                 }
            }
            if (slot_free) {
                Log("Found new player ID: "+i);
                int j=0;
                for (Map.Entry<Integer, Player> e : mPlayers.entrySet()) {
                    Log("  player "+(j)+": "+e.getValue().getId());
                    j++;
                }
                return i;
            }
            last = i;
        }
        return last;
    }

    class Player {

        int mDPadState;
        // Controllers don't have an id in Gingerbread so
        // assign unique player ids to each controller and
        // reuse them in case the controllers are disconnected
        // and reconnected.
        int id;
        /**
         * False until CallExtension has reported K_GAMEPAD_ACTIVE for this player, so that report
         * goes out once per Player object.
         */
        boolean controllerState;
        InputDevice inputDevice;

        public Player(int id) {
            this.id = id;
            this.controllerState=false;
        }

        public int getId() {
            return id;
        }
        
        public boolean getControllerState() 
        {
        	return this.controllerState;
        }
        
        public void setControllerStateToTrue()
        {
        	this.controllerState=true;
        }

        public void setInputDevice(InputDevice inputDevice) {
            this.inputDevice = inputDevice;
        }
    };
    
    private void Log(String text)
    {
		JNexusInterface.PrintDebug("DefaultController: "+text);
    }

	
	
    public void onCreate(JNexusInterface jnexus_object) 
    {
        // Both maps must exist before the listener is registered, because device callbacks call
        // getPlayerForId.
        mPlayers = new HashMap<>();
        mDescriptorMap = new HashMap<>();  
        
        // Get the InputManagerCompat instance.
        mInputManager = InputManagerCompat.Factory.getInputManager(jnexus_object);

        // Register a listener to be notified when input device configurations change
        mInputManager.registerInputDeviceListener(this, null);
        
        key_mappings=new HashMap<Integer,Integer>();
        
        // Android key codes to the native gamepad scan codes
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_A, K_GAMEPAD_A);
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_B, K_GAMEPAD_B);
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_X, K_GAMEPAD_X);
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_Y, K_GAMEPAD_Y);

        key_mappings.put(KeyEvent.KEYCODE_DPAD_LEFT, K_GAMEPAD_DPAD_LEFT);
        key_mappings.put(KeyEvent.KEYCODE_DPAD_RIGHT, K_GAMEPAD_DPAD_RIGHT);
        key_mappings.put(KeyEvent.KEYCODE_DPAD_DOWN, K_GAMEPAD_DPAD_DOWN);
        key_mappings.put(KeyEvent.KEYCODE_DPAD_UP, K_GAMEPAD_DPAD_UP);

        key_mappings.put(KeyEvent.KEYCODE_BUTTON_START, K_GAMEPAD_START);
        
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_L1, K_GAMEPAD_LEFT_SHOULDER);
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_R1, K_GAMEPAD_RIGHT_SHOULDER);
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_THUMBL, K_GAMEPAD_BUTTON_LEFT_THUMB);
        key_mappings.put(KeyEvent.KEYCODE_BUTTON_THUMBR, K_GAMEPAD_BUTTON_RIGHT_THUMB);
        
        axis_values = new float[AXIS_NUM];
    }	

    public void onResume(JNexusInterface jnexus_object) {
        mInputManager.onResume();
    }

    public void onPause(JNexusInterface jnexus_object) {
        mInputManager.onPause();
    }

    
    
    public void onStart(JNexusInterface jnexus_object) 
    {}
    public void onStop(JNexusInterface jnexus_object) 
    {}
    public void onDestroy(JNexusInterface jnexus_object) 
    {
        mInputManager.unregisterInputDeviceListener(this);
    }

    /**
     * Joystick count from the previous OnUpdate poll, used only to log when the count changes.
     */
    int gamepad_count=0;
    /**
     * Number of axis indexes read into axis_values on each motion event.
     */
    final int AXIS_NUM=48;
    float[] axis_values;
 
    /**
     * True until the first OnUpdate call finishes, so devices are listed in the log only on that
     * first poll.
     */
    boolean once=true;
    
    
    /**
     * Only the OnUpdate function does work. It polls every input device, counts those whose
     * sources contain the whole joystick mask, and calls getPlayerForId for each, so players exist
     * even without a connect callback. The result is always NOTPROCESSED.
     */
    public String CallExtension(Object obj,String functionname, String information)
    {
    	if (functionname.compareTo("OnUpdate") == 0)
    	{
    		 int[] deviceIds = InputDevice.getDeviceIds();
    		 
    		 int count=0;
    		 for (int i = 0; i< deviceIds.length;i++)
    		 {
    			 InputDevice device = InputDevice.getDevice(deviceIds[i]);
    			 if (device!=null)
    			 {
    			    int sources = device.getSources();
    			    
    			    
    			    if ( ((sources & InputDevice.SOURCE_JOYSTICK) ==  InputDevice.SOURCE_JOYSTICK) )
    			    {
    			    	count++;
    			    	
    			    	Player player = getPlayerForId(device.getId());
    			    	
    			    	if (!player.getControllerState())
    			    	{
    			    	   // Report the gamepad as enabled once per player
    			    	   NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_ACTIVE),1);
    			    	   player.setControllerStateToTrue();
    			    	}
    			          
    			    }
    			    
    			    if (once)
    			    {	             	
            		  if (device!=null) Log("device "+deviceIds[i]+" is "+device.toString());
            		  else Log("device "+deviceIds[i]+" is null");
    			    }
    			 }
    			 else if (once)
                 {	             	
            		  Log("device "+deviceIds[i]+" is null");
                 }
    		 }
    		 
    		 if (gamepad_count!=count)
    			 Log(deviceIds.length+" devices found ( "+count+" gamepads)");
    	
    		 gamepad_count=count;   
    		 
    		 
    		 once=false;
    		 	
    	}
    
    	return "NOTPROCESSED";
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent mevent) 
    {
    	
   
    	return false;
    }
    
    /**
     * Merges two readings of one trigger from different axes. A zero takes the other's sign,
     * opposite signs cancel to 0, and otherwise the larger magnitude wins with the shared sign.
     * For example, (0.3, 0) gives 0.3, (0.3, 0.7) gives 0.7 and (0.3, -0.5) gives 0.
     */
    public float CombineValues(float x, float y) {
        float sx = Math.signum(x);
        float sy = Math.signum(y);

        // If either value is zero, use the other value.
        if (sx == 0.0f) {
            sx = sy;
        }

        if (sy == 0.0f) {
            sy = sx;
        }

        if (sx != sy) {
            return 0.0f;
        }

        return sx * Math.max(Math.abs(x), Math.abs(y));
    }
    
    /**
     * Returns 0 inside the dead zone. Otherwise it shrinks the value by its dead_zone fraction,
     * then scales it by how far that lies past the zone. With value 0.5 and dead_zone 0.1: 0.5 -
     * 0.05 = 0.45, then 0.45 * (0.35 / 0.9) = 0.175.
     */
    public float TrimGamepadValue(float value, float dead_zone)
    {
    	        if (Math.abs(value) < dead_zone) {
    	            return 0.0f;
    	        }

    	        float result;
    	        result = value - (dead_zone * value);
    	        result *= (result - dead_zone) / (1.0f - dead_zone);

    	        return result;
    }
    /**
     * Radial dead zone on a two-element stick vector, changed in place. Below dead_zone both parts
     * become 0; otherwise the direction is kept and the length is rescaled from [dead_zone, 1]
     * onto [0, 1]. With x 0.6, y 0 and dead_zone 0.2, x becomes 0.6 / 0.6 * 0.4 / 0.8 = 0.5.
     */
    public void TrimGamepadVector(float[] vectors, float dead_zone)
    {
    	float x=vectors[0];
        float y=vectors[1];

    	float magnitude = (float)Math.sqrt((x * x) + (y * y));
        if ( magnitude < dead_zone){
            vectors[0] = vectors[1] = 0.0f;
        } else {
            float inv_magnitude = 1.0f / magnitude;
            vectors[0] = inv_magnitude * x * (magnitude-dead_zone) / (1.0f-dead_zone);
            vectors[1] = y * inv_magnitude * (magnitude-dead_zone) / (1.0f-dead_zone);
        }
        
    	
    }
    
    
    
    /**
     * Handles joystick move events only and returns false for anything else, so other events pass
     * on. Sticks and triggers are sent as float states and also as on/off states past 0.2. The hat
     * axes become digital d-pad states. Then the first AXIS_NUM axis values are stored and any
     * change is logged.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) 
    {
    	// Check that the event came from a game controller
    	if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) ==
    			InputDevice.SOURCE_JOYSTICK &&
    			event.getAction() == MotionEvent.ACTION_MOVE ) 
    	{
    		
    		
    		
    		Player player = getPlayerForId(event.getDeviceId());
    		Log("onGenericMotionEvent ACTION_MOVE "+event+" player ID is "+player.getId());
    		
    		
    		float v[]={event.getAxisValue(MotionEvent.AXIS_X),event.getAxisValue(MotionEvent.AXIS_Y)};
    		float r[]={event.getAxisValue(MotionEvent.AXIS_Z),event.getAxisValue(MotionEvent.AXIS_RZ)};
    		// Hat axes are not trimmed; only their sign past plus or minus 0.2 is used below, with
    		// negative Y meaning up.
    		float dpad[]={event.getAxisValue(MotionEvent.AXIS_HAT_X),event.getAxisValue(MotionEvent.AXIS_HAT_Y)};
    		
    		// Trim values according to deadzones
    		TrimGamepadVector(v, 0.2f);
    		TrimGamepadVector(r, 0.2f);
       		
    		NativeFunctions.update_keystate_f(GetKeyValue(player.getId(),K_GAMEPAD_LEFT_THUMB_X),v[0]);
    		NativeFunctions.update_keystate_f(GetKeyValue(player.getId(),K_GAMEPAD_LEFT_THUMB_Y),v[1]);
    	
    		NativeFunctions.update_keystate_f(GetKeyValue(player.getId(),K_GAMEPAD_RIGHT_THUMB_X), r[0]);
    		NativeFunctions.update_keystate_f(GetKeyValue(player.getId(),K_GAMEPAD_RIGHT_THUMB_Y), r[1]);
    		
    	    float l,rt,ltvalue,rtvalue;
    		
    	    // Triggers may report on LTRIGGER/RTRIGGER or on BRAKE/GAS, so both pairs are read and
    	    // merged by CombineValues.
    	    ltvalue = TrimGamepadValue(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),0.1f);
    	    rtvalue = TrimGamepadValue(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),0.1f);
    		
    		l =  TrimGamepadValue(event.getAxisValue(MotionEvent.AXIS_BRAKE),0.1f);
    	    rt =  TrimGamepadValue(event.getAxisValue(MotionEvent.AXIS_GAS),0.1f);
    	    
    	    l = CombineValues(l, ltvalue);
    	    rt = CombineValues(rt, rtvalue);
    	    
    	    
    		NativeFunctions.update_keystate_f(GetKeyValue(player.getId(),K_GAMEPAD_LEFT_TRIGGER),  l);
    		NativeFunctions.update_keystate_f(GetKeyValue(player.getId(),K_GAMEPAD_RIGHT_TRIGGER), rt);
    		
    		// The same key value gets a float state above and an on/off state here; a trigger
    		// counts as pressed past 0.2.
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_LEFT_TRIGGER),  (l>0.2f?1:0));
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_RIGHT_TRIGGER),  (rt>0.2f?1:0));
    			
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_DPAD_LEFT),  (dpad[0] < -0.2f?1:0));
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_DPAD_RIGHT), (dpad[0] >  0.2f?1:0));
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_DPAD_UP), (dpad[1] < -0.2f?1:0));
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_DPAD_DOWN), (dpad[1] >  0.2f?1:0));
    			
    		
    	    NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_LEFT_THUMB_X), (Math.abs(v[0])>0.2f?1:0));
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_LEFT_THUMB_Y), (Math.abs(v[1])>0.2f?1:0));
    	
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_RIGHT_THUMB_X), (Math.abs(r[0])>0.2f?1:0));
    		NativeFunctions.update_keystate_i(GetKeyValue(player.getId(),K_GAMEPAD_RIGHT_THUMB_Y), (Math.abs(r[1])>0.2f?1:0));
 
    		  
    		
    	       // Needs axis_values from onCreate; the stored values only feed this change log.
    	       for (int i = 0; i< AXIS_NUM;i++)
    	       {
    	    	   float axis_value  = event.getAxisValue(i);
    	    	   float old_axis_value = axis_values[i];
    	    	   axis_values[i] = axis_value;
	    	    			
    	   		   if (old_axis_value!=axis_value)
    	    	  			Log("Axis "+i+" changed from "+old_axis_value+" to "+axis_value);
    	    		    	   
    	       }
    		
    		return true;
        }
    	
    	return false;
    }
     
    
    
	/**
	 * Sends a 0 state for the player's mapped key. BACK returns true without a state change, so it
	 * is consumed; unmapped keys and events with device id -1 return false and are left to the
	 * system.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
		Log("onKeyUp("+keyCode+", "+event+")");
				
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
       
        if (!key_mappings.containsKey(keyCode)) return false;
        
        int device_id=event.getDeviceId();
        if (device_id==-1) return false;
          
        
    	Player player = getPlayerForId(device_id);
    	
    	int id    = player.getId();
    	int value = key_mappings.get(keyCode);
    	
    	int key_value = GetKeyValue(id,value);
    	
    	Log("Keycode "+value+" is "+key_value);
    	
    	NativeFunctions.update_keystate_i(key_value,0);
    	
    	return true;
	}
	
	/**
	 * Same lookup as onKeyUp, but sends KEY_PRESSED for the player's key value.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		Log("onKeyDown("+keyCode+", "+event+")");
				
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
       
        if (!key_mappings.containsKey(keyCode)) return false;
        
        int device_id=event.getDeviceId();
        if (device_id==-1) return false;
          
        
    	Player player = getPlayerForId(device_id);
    	
    	int id    = player.getId();
    	int value = key_mappings.get(keyCode);
    	
    	int key_value = GetKeyValue(id,value);
    	
    	Log("Keycode "+value+" is "+key_value);
    	
    	NativeFunctions.update_keystate_i(key_value,KEY_PRESSED);
    	
    	return true;
	}


    @Override
    public void onInputDeviceAdded(int deviceId) {
        // Creating the player now fixes its slot id at connect time, before any input arrives.
        getPlayerForId(deviceId);
        
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
    	
        Player player = getPlayerForId(deviceId);
        // Refreshes the cached device; the player and its slot id stay the same.
        player.setInputDevice(InputDevice.getDevice(deviceId));
        
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only mPlayers loses the entry; mDescriptorMap keeps the slot id for a later reconnect of
        // the same device.
        removePlayerForID(deviceId);
    }
    
    private void removePlayerForID(int devId) 
    {
    	
    	mPlayers.remove(devId);
    
    }
    
    /**
     * Returns the player for a device id and creates it on first sight. A new player reuses the id
     * remembered for the device's descriptor (or name before Jelly Bean). If a current player
     * holds that id, the new player takes the lowest free id from getNextPlayerId and the
     * descriptor is not recorded. For example, a pad removed from slot 1 and plugged back in gets
     * slot 1 again if no one took it meanwhile.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Player getPlayerForId(int devId) {
        Player player = mPlayers.get(devId);
        if (player == null) 
        {
            final InputDevice device = InputDevice.getDevice(devId);
            Integer new_id=null;
            String name=null;
            if (device!=null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                {
                    Log("Version >= Jelly Bean");
                	name = device.getDescriptor();
                } else {
                    Log("Version < Jelly Bean");
                	name = device.getName();
                }
                new_id = mDescriptorMap.get(name);
                
            }
            
            // Reuse the remembered id only if no current player holds it
            if (new_id!=null) {
               int old_id=new_id;
               for (Map.Entry<Integer, Player> e : mPlayers.entrySet()) {
                   if (e.getValue()==null) continue;
                   if (e.getValue().getId() == old_id) { 
                       name=null;
                       new_id=null;
                       break;
                   }
               } 
            }
                
            if (new_id!=null) {
                player = new Player(new_id);
                // The entry is removed here and put back below with the same id.
                if (name!=null) mDescriptorMap.remove(name);
            } else {
               player = new Player(getNextPlayerId());
            }

            Log("New Player ( dev_id :"+devId+") = "+player.getId());
            
            mPlayers.put(devId, player);
            player.setInputDevice(device);

            if (name!=null) {
                mDescriptorMap.put(name, player.getId());
            }
        }
        return player;
    }

    // Each player gets a block of 64 key values starting at 800
    @Override
    public int GetKeyValue(int player_id, int value) 
    {
    	// Each player id shifts the base by a whole K_SET_SIZE block, so player 1's value for a
    	// code lies one block above player 0's.
    	int player_base = K_START+(player_id*K_SET_SIZE);
		return player_base+value;
    }

}
