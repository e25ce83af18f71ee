/*
 * Hosts a GLSurfaceView, acts as its renderer, and links the Android activity lifecycle, input and
 * system services to the native library loaded as "native-activity". onCreate configures the
 * window, screen type, native file path and GL view. The first onDrawFrame passes expansion-file
 * paths, runs AppRater and calls androidinit, then sets NexusStarted; later frames report keyguard
 * changes, call the "OnUpdate" extension, run androidnativeloop and send queued key-ups. Touch and
 * key handlers forward input to the native side only after NexusStarted is set, giving the
 * component manager the first look. CallExtension sends string-named requests to the component
 * manager first, then to built-in handlers.
 */
package com.allatia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

 public class JNexusInterface extends Activity implements GLSurfaceView.Renderer
{
    /**
     * Switched on only in onCreate, from the build configuration component. It gates PrintDebug,
     * ShowPopup and ExportSaves, forces keep-screen-on, and suppresses vibration.
     */
    public static boolean DebugMode = false;
    /**
     * Logs come from both the UI thread and the GL thread, so the thread name prefix tells them
     * apart; null messages are dropped.
     */
    public static void PrintDebug(String msg)
    {
        if(DebugMode && msg != null)
        {
            System.out.println(Thread.currentThread().getName() + ":" + msg);
        }
    }

    /**
     * Returns the bundle stored at the start of onCreate, which Android passes as null on a fresh
     * launch.
     */
    public Bundle GetSavedInstance()
    {
        return m_savedInstanceState;
    }

    /**
     * Set by every key-down sent to native and cleared at the end of each started frame; while
     * set, that frame does not drain upkey_queue, so a release normally reaches native at least
     * one frame after its press.
     */
    private boolean hasKeyPressed;
    /**
     * Set when onKeyDown sends an unconsumed back press, so the onBackPressed call that the base
     * onKeyUp makes for that same press does not send it a second time.
     */
    private boolean backKeySent;
    /**
     * True from the moment SetContent schedules its runnable until the runnable finishes on the UI
     * thread; SetContent calls made in that window are dropped.
     */
    public boolean ContentPending = false;
    /**
     * Cleared once androidnativeloop asks to stop; onDrawFrame then returns at once on every later
     * frame.
     */
    private boolean isRunning = true;
    /**
     * Last keyguard state reported through userpresent, kept so that native hears only about
     * changes.
     */
    private boolean isScreenLocked = false;
    /**
     * Set by onSurfaceChanged while the surface shape does not match the manifest orientation;
     * frames then clear to black instead of running the native loop.
     */
    private boolean isScreenOrienting = false;
    /**
     * Requested wake state from the idle-timer extensions; the keep-screen-on flag is DebugMode OR
     * this value.
     */
    private boolean wake_lock = false;
    /**
     * Defaults of 800x480 stay until onSurfaceChanged accepts a size of the right orientation;
     * androidinit receives whatever is stored on the first frame.
     */
    private int surfaceWidth = 800;
    private int surfaceHeight = 480;
    /**
     * Counts started frames and wraps from Long.MAX_VALUE to Long.MIN_VALUE instead of
     * overflowing.
     */
    public static long current_frame;
    /**
     * Last visibility requested through SetKeyboardVisibilityInput, so the IME is toggled only
     * when the request changes.
     */
    private boolean keyboard_shown = false;
    /**
     * Key events whose release still has to be sent; filled on the UI thread and drained on the GL
     * thread, which is why onCreate makes it a synchronized list.
     */
    private List<KeyEvent> upkey_queue; 
	static final int ACTIVITY_RESULT_IAP_PURCHASE_FLOW = 101010;
    static final int POPUP_NEXUS_WARNING = 1;
    public static final String NEXUS_CHARACTER_ENCODING = "ISO-8859-15";
	/**
	 * Value the component manager returns when no component handled an extension; only then does
	 * CallExtension try its built-in handlers.
	 */
	public static final String NOTPROCESSED = "NOTPROCESSED";
    
    static final int PLUS_ONE_REQUEST_CODE = 0;
    static final int PLUS_ONE_CLICKED_CODE = 777;
    GLSurfaceView mGLView;
    AssetManager asset_manager;
    ComponentManager cMan; 
    
    /**
     * Set in onCreate to the most recently created activity.
     */
    public static JNexusInterface instance;
    public static boolean isPaused = false;
    /**
     * Static and never reset in onCreate, so an activity created again in the same process finds
     * it already true and does not call androidinit a second time.
     */
    public static boolean NexusStarted = false;
    /**
     * Static guard so that ShowPopup has at most one dialog open; the OK button and the dismiss
     * listener both clear it.
     */
    private static boolean dialog_shown = false;
    
	static{
        // Load the library. If it's already loaded, this does nothing.
        System.loadLibrary("native-activity");
    }

	public static native void androidsetpath(String path);
	public static native void androidsetscreentype(int screen_type);
	/**
	 * This class sends state 1 for a press and 2 for a release; onKeyDown treats a return of 1 as
	 * "handled".
	 */
	public static native int androidkeyinput(int key_code, int state);
	public static native void androidcharinput(int unicode_char, int key_code);
	/**
	 * onTouchEvent sends action 0 for down, 1 for up and ACTION_MOVE for moves, values that match
	 * MotionEvent's own codes.
	 */
	public static native void androidmouseinput(float x, float y, int action, int pointer_id);
	public static native void androidinit(Object activity, int width, int height);
	/**
	 * A false return asks the app to stop; onDrawFrame then stops rendering and kills the process.
	 */
	public static native boolean androidnativeloop(Object activity);
	public static native void androidsurfacechanged(int width, int height);
	public static native void setobbpath(boolean main, String path);
	public static native void userpresent(boolean present);
	public static native void setpaused(boolean paused);
	public static native void setstopped(boolean stopped);
	public static native void setassetmanager(AssetManager am);
	public static native void ondestroy();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The intent may be null, for example on a cancelled result; it is only logged when
		// present but is forwarded either way, with param such as "14,-1" for request 14 and
		// RESULT_OK.
		if(data != null )
		{
			PrintDebug("onActivityResult("+requestCode + "," + resultCode + "," + data.toString()); 
		}
		// forward
		CallExtension(data, "onActivityResult", requestCode + "," + resultCode);
	}

	/**
	 * Re-applies the manifest orientation on every configuration change, so a rotation to an
	 * unsupported shape is answered by requesting the declared one again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		PrintDebug("JNexus.onConfigurationChanged");

		super.onConfigurationChanged(newConfig);

		PrintDebug(" new Configuration is " + newConfig.toString() );
		PrintDebug(" new orientation is " + newConfig.orientation );

		// re-apply the orientation defined in the manifest
        setRequestedOrientation( getDefinedOrientation() );
	}

	@Override
	public void onBackPressed()
	{
		// android back key behaves as a normal key press: its key-up follows from the render
		// loop; a press that onKeyDown already sent is not sent again
		if (backKeySent) { backKeySent = false; return; }
		// Marks a press so that the queued release waits for the next frame's drain.
		hasKeyPressed = true;
		androidkeyinput(KeyEvent.KEYCODE_BACK, 1);
		// This path has no event object of its own, so a new ACTION_UP event for the back key is
		// queued for the render loop to release.
		upkey_queue.add(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

    /**
     * Codes passed to androidsetscreentype: 1 to 4 follow the configuration size bucket, 0 is sent
     * when the bucket is undefined, and 5 (TV) overrides the size.
     */
    final int SCREEN_TYPE_UNDEFINED = 0;
    final int SCREEN_TYPE_SMALL = 1;
    final int SCREEN_TYPE_NORMAL = 2;
    final int SCREEN_TYPE_LARGE = 3;
    final int SCREEN_TYPE_XLARGE = 4;
    final int SCREEN_TYPE_TV = 5;
	
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
    	// The instance and component manager are set up before anything else because the debug
    	// flag, licensing and later callbacks all go through cMan.
    	m_savedInstanceState = savedInstanceState;
    	
		current_frame = 0;
        JNexusInterface.instance = this;

        // create component manager
		cMan = new ComponentManager(this);

		// Sets DebugMode from the build configuration component
        SimpleComponent cmpbuild = (SimpleComponent) cMan.GetComponent("com.allatia.BuildConfiguration");
        // DebugMode is only ever switched on here; the match is case-insensitive, so "true" and
        // "TRUE" both count.
        if(cmpbuild!= null){ if(cmpbuild.CallExtension(null, "DebugMode", "").compareToIgnoreCase("True")==0) JNexusInterface.DebugMode = true; }
        
        // Reads application configuration
        appConfig = new AppConfig(this);
        
        // LicenseManager initialize and start checking
        LicenseManager license_manager = (LicenseManager) cMan.GetComponent("com.allatia.Licensing");
        if(license_manager != null)
        {
	        license_manager.Initialize(this);
	        license_manager.StartChecking();
        }
        
        //Initialize Nexus
        PrintDebug("JNexus.onCreate()");
        String path = getFilesDir().getAbsolutePath();
        PrintDebug("Absolute Path is " + path);
        // The native side receives the app's private files directory before the window and GL view
        // exist.
        androidsetpath(path);

        //Initialize parameters
        upkey_queue = Collections.synchronizedList(new ArrayList<KeyEvent>());
        hasKeyPressed = false;
        super.onCreate(savedInstanceState);
        cMan.onCreate();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
	    int sc_type = 0;
	    // The mask keeps only the size bucket; a large-screen configuration yields
	    // SCREENLAYOUT_SIZE_LARGE and so sc_type 3.
	    int screen_size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

	    if(screen_size == Configuration.SCREENLAYOUT_SIZE_SMALL) sc_type = SCREEN_TYPE_SMALL;
	    if(screen_size == Configuration.SCREENLAYOUT_SIZE_NORMAL) sc_type = SCREEN_TYPE_NORMAL;
	    if(screen_size == Configuration.SCREENLAYOUT_SIZE_LARGE) sc_type = SCREEN_TYPE_LARGE;
	    if(screen_size == Configuration.SCREENLAYOUT_SIZE_XLARGE) sc_type = SCREEN_TYPE_XLARGE;

	    // The TV check needs API 13 or later; on older devices sc_type stays size-based.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
		    UiModeManager manager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		    if(manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) sc_type = SCREEN_TYPE_TV;
	    }

	    PrintDebug("Screen Size is " + sc_type );
	    androidsetscreentype( sc_type );
        
        mGLView = new GLSurfaceView(this);
        // Requests an OpenGL ES 2.0 context, matching the GLES20 buffer bits used in the clears.
        mGLView.setEGLContextClientVersion(2); 
        
        // With this activity as renderer, onSurfaceCreated, onSurfaceChanged and onDrawFrame all
        // run on the GL thread, not the UI thread.
        mGLView.setRenderer( this );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// Asks GLSurfaceView to keep the EGL context across onPause where the API (11+) allows
        	// it.
        	mGLView.setPreserveEGLContextOnPause(true);
        }
        setContentView(mGLView);
    }
    
    /**
     * True only when the display's orientation and the manifest's are both in the portrait family
     * or both in the landscape family. A manifest value outside these families makes it false for
     * every rotation, and onDrawFrame then renders nothing; for example, ROTATION_90 on a phone
     * gives LANDSCAPE, which passes with a landscape or sensorLandscape manifest.
     */
    private boolean                      isCorrectlyOriented()
    {
        int current_orientation = getScreenOrientation(); //Gets the current orientation from Display
		int defined_orientation = getDefinedOrientation(); //Gets the defined orientation from AndroidManifest.xml

        if (current_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        	|| current_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        	|| current_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        {
        	if (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            	|| defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            	|| defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        	{
        		return true;
        	}
        }
        else if (current_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || current_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            || current_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        {
        	if (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        	{
        		return true;
        	}
        }
		else {
			// Debug Code
			PrintDebug("current_orientation: " + current_orientation);
			PrintDebug("defined_orientation: " + defined_orientation);
		}
        
        
        return false;
    }
    
    /**
     * Scans the package's activities for the entry whose name equals this object's runtime class
     * name and returns its screenOrientation. If several match, the last wins; if none match or
     * the lookup fails, the result stays 0, which is SCREEN_ORIENTATION_LANDSCAPE. It is called on
     * every frame through isCorrectlyOriented.
     */
    private int                         getDefinedOrientation()
    {
        // Gets the defined orientation from AndroidManifest.xml
        int orientation = 0;
        PackageInfo info = null;

        try {
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = info.activities;
            for(int i = 0 ; i < activities.length ; i++)
            {
                if(activities[i].name.compareTo(getClass().getName()) == 0)
                {
                    orientation = activities[i].screenOrientation;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return orientation;
    }
    
    /**
     * Turns the display rotation into an ActivityInfo orientation value, first working out the
     * device's natural orientation from the current width and height.
     */
    @SuppressLint("NewApi")
	private int                    getScreenOrientation()
    {
        //Gets the current orientation from Display
        int orientation = 0;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
            case Surface.ROTATION_0:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
            	PrintDebug("Unknown screen orientation. Defaulting to " +
                        "landscape.");
            	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
        } else {
            // if the device's natural orientation is landscape or if the device
            // is square:
            switch (rotation) {
            // On natural-landscape devices the quarter turns swap meaning: ROTATION_90 is PORTRAIT
            // and ROTATION_270 is REVERSE_PORTRAIT.
            case Surface.ROTATION_0:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
            	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
            	PrintDebug("Unknown screen orientation. Defaulting to " +
                        "landscape.");
            	orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            }
        }
        
        return orientation;
    }

    private Bundle m_savedInstanceState;
    //Constants
    static final int POPUP_ACHIEVEMENT_MANAGER_YES_NO = 3;
    static final int POPUP_VERIFICATION_MESSAGE = 2;
    static final int REQUEST_ACHIEVEMENTS = 14;
    static final int REQUEST_LEADERBOARD = 15;
    static final int REQUEST_GPG_SETTTINGS = 16;
    static final int REQUEST_CODE_GCG_RESOLVE_ERR = 9000;
    static final int REQUEST_CODE_GCG_LIST_SAVED_GAMES = 9002;
    static final int REQUEST_CODE_GCG_SELECT_SNAPSHOT = 9003;
    static final int REQUEST_CODE_GCG_SAVE_SNAPSHOT = 9004;
    static final int REQUEST_CODE_GCG_LOAD_SNAPSHOT = 9005;
    static final int REQUEST_CODE_NOTIFICATION= 1234;
    
    @Override
    public boolean                  onGenericMotionEvent(MotionEvent event)
    {
        // Generic motion events are left entirely to the component manager; none of them reach the
        // native side.
        return cMan.onGenericMotionEvent(event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
		PrintDebug("JNexus.onTouchEvent() begins");
        boolean result = super.onTouchEvent(e);
        
        // Events the base Activity consumes stop here. All others are passed to the components,
        // whose result is ignored, and they reach native only after NexusStarted is set.
        if(result == true){PrintDebug("  JNexus.onTouchEvent() ends");return true;}
        if(result == false) cMan.onTouchEvent(e);
        if(NexusStarted == false){PrintDebug("  JNexus.onTouchEvent() ends");return false;}
        
        // For down and up events only the pointer that changed is reported, located by its action
        // index; moves report every pointer.
        int index = e.getActionIndex();
        int point_id = e.getPointerId(index);
        
        //Get state
        int Action = e.getActionMasked();
        String state = "";
        float x = e.getX(index);
        float y = e.getY(index);

        switch(Action)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                state = "Action_DOWN";
                Action = 0;
				// hide navigation cues
				hideSystemUI();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // A cancel is reported as a release, so native sees every pointer lift even when the
            // gesture was taken elsewhere.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                state = "Action_UP";
                Action = 1;
                break;
            case MotionEvent.ACTION_MOVE:
            	for (int i = 0; i < e.getPointerCount(); i++) {
            		androidmouseinput(e.getX(i), e.getY(i), MotionEvent.ACTION_MOVE, e.getPointerId(i));
				}
            	return true;
            // Any other masked action reaches native with its own MotionEvent code unchanged and
            // an empty debug state.
            default: break;
        }

        PrintDebug("androidmouseinput(" + index + "," + x + ", " + y + ", " + state + ", " + point_id + ")");

        androidmouseinput(x,y,Action,point_id);

        PrintDebug("JNexus.onTouchEvent() ends");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// The base result is ignored, so the key still goes on to the components and native.
    	super.onKeyDown(keyCode, event); // result ignored
    	
    	if(NexusStarted == false) return false;
    	int ret = 1;

    	// Components see every key first, but only for the back key does their consumption stop
    	// the native press; other keys are sent even when a component handled them.
    	boolean isConsumed = cMan.onKeyDown(keyCode, event);

    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		if(isConsumed) return true;
    		// the base onKeyUp then calls onBackPressed for this same press
    		backKeySent = true;
    	}
    	
        hasKeyPressed = true;
        
        // Every key that gets this far is sent as a press, and its event is queued so that the
        // render loop sends the release.
        ret = androidkeyinput(keyCode, 1);

        // the key up is sent from the render loop
        upkey_queue.add(event);

        // The activity reports the key as handled only when native returns 1.
        if(ret == 1) return true; else return false;
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	super.onKeyUp(keyCode, event); // result ignored
    	
    	if(NexusStarted == false) return false;
    	// No release is sent to native here; it comes from onDrawFrame's queue drain, so only the
    	// components' answer is returned.
    	boolean ret = cMan.onKeyUp(keyCode, event);

    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		if(ret) return true;
    	}
    	
        return ret;
    }
    
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        
        // The base dispatch is tried first; the component manager is asked only when nothing else
        // processed the event.
        boolean processed = super.dispatchGenericMotionEvent(event);
        if (processed) return true;
        
        processed = this.cMan.onGenericMotionEvent(event);
        
        return processed;
    }
    
    ///////////////////////////////Lifecycle Implementation//////////////////////////////////
    public void onDrawFrame(GL10 gl)
    {
    	// After a stop request, no frame work happens any more, not even fps counting.
    	if(this.isRunning == false) return;

        boolean correctlyOriented = isCorrectlyOriented();
		// A mismatched orientation skips the whole frame: no native loop, no key drain, no init
		// and no fps increment.
		if (!correctlyOriented) return;                                       	// Don't draw frames!
        
    	currentms= SystemClock.elapsedRealtime();
    	// fps counts frames in the current window of at least 1000 ms; for example, after 60
    	// frames it is 60, and the next frame past the second resets it.
    	if ( (currentms - lastms) >= 1000){
    		this.fps = 0;
    		this.lastms = currentms;
    	}
    	
        if(NexusStarted==true)
        {
        	KeyguardManager km =(KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        	if(km != null){
        		// The keyguard state is polled every frame: restricted input mode, or on API 16+ a
        		// locked keyguard, counts as locked, and userpresent(!locked) is sent only when
        		// the state flips.
        		boolean restricted_input = km.inKeyguardRestrictedInputMode();
        		
        		boolean deviceLocked = false;
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        			deviceLocked = km.isKeyguardLocked();
	        	}
        		
        		boolean will_lock = (restricted_input || deviceLocked);
        		
        		if(this.isScreenLocked != will_lock){
        			this.isScreenLocked = will_lock;
        			PrintDebug("User presence changed, deviceLocked " + deviceLocked + ", restricted_input " + restricted_input);
        			userpresent(!will_lock);
        		}
        	} else PrintDebug("Keyguard not available");
        	
            // Components receive "OnUpdate" once per started frame on the GL thread, before the
            // native loop runs.
            CallExtension(this, "OnUpdate", "");

            boolean pause = false;
            
            // While the surface has the wrong shape, the frame is only cleared to black and the
            // native loop is skipped, so pause stays false.
            if(this.isScreenOrienting){  
                try{
                	PrintDebug("onDrawFrame: isScreenOrienting");
                    if(gl != null){
						gl.glColorMask(true, true, true, true);
	                    gl.glClearColor(0.0f, 0.0f, 0.0f,1.0f);
	                    gl.glClearDepthf(1.0f);
	                    gl.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
                    }
                }
                catch (Exception e)
                {
                	PrintDebug("onDrawFrame: Error - " + e.getMessage());
                }
             } else pause = !androidnativeloop(this);
            
            if(pause == true)
            {
            	// Clearing isRunning first stops further frames from running the loop while the
            	// kill is posted to the UI thread, which then ends the whole process.
            	this.isRunning = false;
            	
            	runOnUiThread(new Runnable(){@Override public void run()
            	
            	{
            		PrintDebug("Detaching GLThread from Window at onDrawFrame");
            		android.os.Process.killProcess(android.os.Process.myPid());  
            	}}
            );}
            current_frame++;
            // Wraps the counter at the top of the long range instead of letting it overflow.
            if(current_frame == Long.MAX_VALUE){current_frame = Long.MIN_VALUE;}
            
	    // Releases are sent in FIFO order, each followed by the event's Unicode character, which
	    // KeyEvent gives as 0 for non-printing keys; nothing is drained in a frame where a press
	    // arrived since the last drain.
	    while (upkey_queue.size() > 0 && hasKeyPressed == false) {         
		     KeyEvent ev = upkey_queue.get(0);
		     // send the key event and remove it from the queue
		     androidkeyinput(ev.getKeyCode(), 2);
		     androidcharinput(ev.getUnicodeChar(), ev.getKeyCode());
		     upkey_queue.remove(0);
        }
        // Cleared after each drain, so a release queued this frame goes out on the next one.
        hasKeyPressed = false;
        }
        else
        {
        	// First frame only: everything below runs once, before native starts.
        	PrintDebug("onDrawFrame():androidinit(" + GetScreenWidth() + "," + GetScreenHeight() + ")");

        	// expansion file paths
        	SharedPreferences sp = getSharedPreferences("shared_settings", MODE_PRIVATE);
        	if(sp != null)
        	{
        		String obb_main = sp.getString("obb_path_main", "");
        		String obb_patch = sp.getString("obb_path_patch", "");
        		// Empty or absent preferences are skipped; the main path is sent with flag true
        		// and the patch path with flag false.
        		if(obb_main != null && !obb_main.isEmpty()) setobbpath(true, obb_main);
        		if(obb_patch != null && !obb_patch.isEmpty()) setobbpath(false, obb_patch);
        		PrintDebug("Obb main path is " + obb_main);
        		PrintDebug("Obb patch path is " + obb_patch);
        	}

        	try
        	{
        		PrintDebug("Starting AppRater");
        		// AppRater failures are caught and logged so that they cannot block androidinit
        		// below.
        		AppRater.initialize(this);
        		// The prompt runs only when "apprater.enabled" reads as true, case-insensitively;
        		// missing or invalid day and launch counts become 0 through ReadConfigInt.
        		if(ReadConfigBoolean("apprater.enabled"))
        		{
        			PrintDebug("AppRater is enabled");
        			AppRater.app_launched(ReadConfigInt("apprater.daysuntilprompt"), ReadConfigInt("apprater.launchesuntilprompt"));
        		}
        	} catch(Exception e) { PrintDebug("AppRater error: " + e.getMessage()); }
        	
        	// Uses the size stored by onSurfaceChanged, or 800x480 if no size of the right
        	// orientation has been accepted yet.
        	androidinit(this, GetScreenWidth(), GetScreenHeight() );

        	// From the next frame the started branch runs, and touch and key handlers begin
        	// forwarding input.
        	NexusStarted = true;
       }
        
        
        this.fps ++;
    } 
    private long fps;
    private long lastms;
    private long currentms;
    
    public void onSurfaceChanged(GL10 notused, int width, int height)
    {
        PrintDebug("JNexus.onSurfaceChanged() " + String.valueOf(width) + "x" + String.valueOf(height));
        
        int defined_orientation = getDefinedOrientation(); //Gets the defined orientation from AndroidManifest.xml

        // The old size is kept only for the log line below.
        int oh = this.surfaceHeight;
        int ow = this.surfaceWidth;
        
        // Compared with the stored size, so a first surface of exactly 800x480 counts as unchanged
        // and is not sent to native.
        boolean changed = this.surfaceHeight != height || this.surfaceWidth != width;
        // A square surface counts as portrait.
        boolean now_portrait = width <= height;
        // PORTRAIT, REVERSE_PORTRAIT and SENSOR_PORTRAIT count as portrait-defined; every other
        // defined value expects a landscape surface.
        boolean compatible_orientation = (defined_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || defined_orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) == now_portrait;

        // The orienting flag is updated on every call, even when the size is unchanged.
        if (compatible_orientation)
        {
        	this.isScreenOrienting = false;
        }
        else this.isScreenOrienting = true;
        
        if (changed)
        {
        	PrintDebug("JNexus.onSurfaceChanged(), defined orientation is " + defined_orientation);

        	// A size is stored and sent only when its shape matches the manifest. With a landscape
        	// manifest, 1080x1920 sets isScreenOrienting and is ignored; a later 1920x1080 clears
        	// it, is stored and reaches androidsurfacechanged once native has started.
        	if (compatible_orientation)
             {
				// The shorter side is passed first, so the logged resolution is the same, for
				// example 1080x1920, in either orientation.
				if(width < height) LogSystemPropertiesOnce(width, height); 
				else LogSystemPropertiesOnce(height, width);
                 surfaceWidth = width;
                 surfaceHeight = height;
	                 
	    		 	if(this.NexusStarted) androidsurfacechanged(surfaceWidth, surfaceHeight);
                 
                 PrintDebug("JNexus.onSurfaceChanged(), size changed from "+ ow + "x" + oh + " to " +String.valueOf(width) + "x" + String.valueOf(height));
	        }
        	else
        	{
        		PrintDebug("JNexus.onSurfaceChanged(), current orientation does not equal to defined_orientation."); 
        	}
        }    
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	PrintDebug("JNexus.onSurfaceCreated()");
    	// Clears color and depth to black so that the new surface shows no leftover content before
    	// the first real frame.
    	if(gl != null){
			try { 
			    gl.glColorMask(true, true, true, true);
			    gl.glClearColor(0.0f, 0.0f, 0.0f,1.0f);
			    gl.glClearDepthf(1.0f);
			    gl.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		    }
		    catch (Exception e)
		    {
		    	PrintDebug("onSurfaceCreated: Error - " + e.getMessage());
		    }
    	}
    }
    
    @Override
    protected void onPause()
    {
    	PrintDebug("JNexus.onPause() begins");
    	// Native is told it is paused before the base class runs; the GL view itself is only
    	// paused in onStop, so rendering can continue while the activity is visible but not
    	// focused.
    	isPaused = true;
    	setpaused(true);
        super.onPause();
        cMan.onPause();
        PrintDebug("JNexus.onPause() end");
    }

    @Override
    protected void onRestart()
    {
    	PrintDebug("JNexus.onRestart() end");
    	setpaused(false);
    	setstopped(false);
        super.onRestart();
        // Resumes the GL view that onStop paused, since onRestart only follows onStop.
        mGLView.onResume();
        PrintDebug("JNexus.onRestart() end");
    }

    @Override
    protected void onResume()
    {
        PrintDebug("JNexus.onResume() begins");
    	isPaused = false;
    	setpaused(false);
    	setstopped(false);
    	super.onResume();

        cMan.onResume();
        
        // reset system ui
        hideSystemUI();	
        
        PrintDebug("JNexus.onResume() ends");

    }

    @Override
    public void onStart()
    {
    	PrintDebug("JNexus.onStart() begins");

    	// The asset manager is handed to native on every start, before the base class and
    	// components run.
    	asset_manager = getAssets();
    	setassetmanager(asset_manager);
    	setstopped(false);
    	super.onStart();
    	
        // default sound stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        cMan.onStart();

    	// Components receive this request on every start.
    	this.CallExtension(null, "GAME_CENTER", "GOOGLE_GAME_CENTER_VIEW_FOR_POPUPS");
    	
    	PrintDebug("JNexus.onStart() ends");
    }

    @Override
    public void onStop()
    {
    	PrintDebug("JNexus.onStop() begins");
        // Keep-screen-on is cleared here whatever wake_lock holds; it is set again only by the
        // next idle-timer extension call.
        mGLView.setKeepScreenOn(false);
        mGLView.onPause();

        setstopped(true);
        super.onStop();
        cMan.onStop();
    	PrintDebug("JNexus.onStop() ends");
    }

    @Override
    protected void onDestroy()
    {
        PrintDebug("JNexus.onDestroy()");
    	// Components are torn down before the native side, and the base class runs last.
    	cMan.onDestroy();
    	ondestroy();
        super.onDestroy();
    }


    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
    	// Every key event counts as user interaction. The window gets it first, then
    	// KeyEvent.dispatch routes it to this activity's onKeyDown/onKeyUp, using the decor view's
    	// dispatcher state for long-press and tracking.
    	onUserInteraction();
        Window win = getWindow();
        if (win.superDispatchKeyEvent(event))
        {
            return true;
        }
        View decor = win.getDecorView();
        return event.dispatch(this, decor != null ? decor.getKeyDispatcherState() : null, this);
    }

    @SuppressLint("InlinedApi")
	private void 		hideSystemUI()
    {   	
    	// Immersive flags need API 19; without the sticky variant, a swipe brings the bars back
    	// until the next touch-down or resume hides them again.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		View decorView = getWindow().getDecorView();
    		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    				| View.SYSTEM_UI_FLAG_FULLSCREEN
    				| View.SYSTEM_UI_FLAG_IMMERSIVE;
    		
    		decorView.setSystemUiVisibility(uiOptions);
    	}
    }

    
    /**
     * Returns the last surface size onSurfaceChanged accepted, or the 800x480 default.
     */
    public int GetScreenWidth()
    {
    	return this.surfaceWidth;
    }
    
    public int GetScreenHeight()
    {
    	return this.surfaceHeight;
    }
    
    public void ShowPopup(String title,String message)
    {
    	try{
	        // Only active in DebugMode, and only one dialog at a time; callers run it on the UI
	        // thread, as the ANDROID_POPUP handler does.
	        if(!DebugMode)return;
	        if(dialog_shown) return;
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {dialog_shown = false;}
	        });
	        
	        builder.setTitle(title);
	        builder.setMessage(message);
	        AlertDialog dialog = builder.create();
	        // back or an outside tap closes it too
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	        {
	            @Override
	            public void onDismiss(DialogInterface dialog)
	            {dialog_shown = false;}
	        });
	        dialog_shown = true;
	        dialog.show();
    	}catch (Exception e ) { PrintDebug("ShowPopup: " + e.getMessage()); }
    }
    
    /**
     * Components are asked first: a null reply becomes "0", and any reply other than NOTPROCESSED
     * is returned as given. Otherwise the extension name is matched exactly (case-sensitive)
     * against the built-in handlers; those that return early give "OK" or a value, and every other
     * path ends with "0".
     */
    public String                   CallExtension(Object obj, String extension, String param)
    {
    	 // Try the component manager first
        String ret = cMan.CallExtension(obj, extension, param);
        if(ret != null && NOTPROCESSED.compareTo(ret) == 0)
        {
		    // The keep-screen-on change has to be made on the UI thread, and DebugMode keeps the
		    // screen on even after the idle timer is re-enabled.
		    if(extension.compareTo("IPHONE_DisableIdleTimer")==0) 
			{ wake_lock = true; runOnUiThread(new Runnable() { @Override public void run() { mGLView.setKeepScreenOn(JNexusInterface.DebugMode || wake_lock); } }); return "OK";} else 
		    if(extension.compareTo("IPHONE_EnableIdleTimer")==0) 
			{ wake_lock = false; runOnUiThread(new Runnable() { @Override public void run() { mGLView.setKeepScreenOn(JNexusInterface.DebugMode || wake_lock); } }); return "OK";} else
			
		    if( extension.compareTo("START_ACTIVITY_PACKAGE")==0 )
			{
				try
				{
					// param is a package name; if it has no launch intent, the resulting exception
					// is caught and "OK" is still returned.
					Intent intent = getPackageManager().getLaunchIntentForPackage(param);
	                intent.setAction(Intent.ACTION_VIEW);
	                startActivity(intent);
	            }
	            catch(Exception e)
	            {
	            	PrintDebug("Error: " + e.getMessage());
	            }
				 return "OK";
			}
			else 
        	if(extension.compareTo("ANDROID_POPUP")==0) 
			{
				try
				{
					// param is split on ';' and only the second field is shown: "x;Disk full"
					// shows "Disk full". Without a ';' the index error is caught, and the result
					// falls through to "0".
					String parts[] = param.split(";");
					final String message = parts[1];
			        runOnUiThread(new Runnable(){@Override public void run() { ShowPopup("Nexus warning", message); }});
			        PrintDebug("Popup: " + message);
				}
				catch(Exception e) { PrintDebug("ANDROID_POP: " + e.getMessage()); }
			}
        	else
        	if(extension.compareTo("GetLanguage")==0) 
			{
				// Gives the bare language code except for pt-BR, zh-CN and zh-TW; for example,
				// en_US gives "en" and zh_HK gives "zh".
				String language = Locale.getDefault().getLanguage();
        		String country = Locale.getDefault().getCountry();
        		           		
        		if(language.compareTo("pt")==0 && country.compareTo("BR")==0) language = "pt-BR";
        		else
        		if(language.compareTo("zh")==0) 
        		{
	        		if(country.compareTo("CN")==0) language = "zh-CN"; else
	        		if(country.compareTo("TW")==0) language = "zh-TW";
        		}
        		
        		return language;
        	} else 
        	if(extension.compareTo("BeginKeyboardInput")==0)
        	{
        	      SetKeyboardVisibilityInput(true);
        	      return "OK";
        	    
        	} else
        	if(extension.compareTo("EndKeyboardInput")==0)
        	{
        		SetKeyboardVisibilityInput(false);
        		return "OK";
        	} else
        	if(extension.compareTo("RateApp")==0)
        	{
        		// Falls through to "0" after opening the rate page.
        		AppRater.goToRatePage();
        	}   else if(extension.compareTo("IPHONE_Vibration")==0)
        		{
        			// Vibrates for 400 ms only outside DebugMode; errors are ignored, and the
        			// result is "0".
        			if(!JNexusInterface.DebugMode)
        		    try
        		    {
        			     Vibrator vibrator = ((Vibrator) getSystemService(VIBRATOR_SERVICE));
        			     if(vibrator != null) vibrator.vibrate(400);       // IPhone style vibration
        		    } catch(Exception e){}
        		} else
        		if(extension.compareTo("LogImportantEvent")==0)
        		{
        			// Re-enters CallExtension as "LogEvent" with the same object and param, and
        			// reports "OK" whatever that returns.
        			CallExtension(obj, "LogEvent", param );
        			return "OK";
        		} else
        		if(extension.compareTo("ExportSaves")==0)
    			{
        			// Does nothing outside DebugMode. The copy runs on a new thread, so "OK" comes
        			// back before the export has finished; files go to ExportedFiles/<package>
        			// under external storage.
        			if(!JNexusInterface.DebugMode) return "OK";
        			
        			Runnable r = new Runnable() {
	        			@Override public void run() {
	        				List<String> files = null;
	        				String fromDir = getFilesDir().getAbsolutePath();
	        				files = getFileList(new File(fromDir), fromDir);
	        				for (String file : files) {
	        		            PrintDebug("   " + file);
	        		        }
	        				String toDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExportedFiles/" + getPackageName();
	        				ExportFiles(files, fromDir, toDir);
	        				PrintDebug("Export done!");
	        			}
	        		};
	        		new Thread(r).start();
	        		return "OK";
    			} else
    		    if(extension.compareTo("Share")==0) 
	    		{
	        		try
		            {
	        			String[] parts = param.split(";");
		                Intent share = new Intent(Intent.ACTION_SEND);
		                share.setType("text/plain");
		                share.putExtra(Intent.EXTRA_SUBJECT, parts[1]);
		                share.putExtra(Intent.EXTRA_TEXT, parts[2]);
		                startActivity(Intent.createChooser(share, parts[0]));
		            } catch (Exception e) { PrintDebug(e.getMessage()); }
	        	}else	
        		if(extension.compareTo("OpenURL")==0)
        		{
        			try
	        		{ 
        				// Returns "OK" once the view intent has started, and "0" if parsing or
        				// starting throws, for example when no app handles the URI.
        				Uri uri = Uri.parse(param);
	        			startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
			        	return "OK";
	        		} catch (Exception e){ PrintDebug("Error:" + e.getMessage() + " value: "+ param); return "0"; }
        		} else
        		if(extension.compareTo("ComposeMail") == 0)
        		{
        			String email = "";
        			String value = param;
        			Uri mail_value = Uri.parse(value);

        			String mailto[] = value.split(":");
        			// At least one ':' is required; only a "mailto" scheme, in any case, yields an
        			// address, and any other scheme leaves the address empty.
        			if(mailto.length < 2) return "0";
        			String o = mailto[0].toLowerCase();

        			if(o.compareTo("mailto") == 0) {
        				int ob = value.indexOf(':')+1;
        				int eb = value.indexOf('?');
        				// Without a '?' the address runs to the end.
        				if (eb < 0) eb = value.length();
        				email = value.substring(ob, eb);
        			}

        			// Subject runs from "subject=" to the first '&' (or the end), and the body from
        			// "body=" to the end; a missing part is empty. For "mailto:a@b?subject=Hi&body=Yo"
        			// this gives "a@b", "Hi" and "Yo".
        			int sb = value.indexOf("subject=") + 8;
        			int se = value.indexOf('&');                    
        			if (se < 0) se = value.length();
        			String subject = sb < 8 ? "" : value.substring(sb,se);

        			int bb = value.indexOf("body=") + 5;    
        			String body = bb < 5 ? "" : value.substring(bb);
        			
        			// The body is sent as HTML text, converted with Html.fromHtml only when it
        			// contains "<html>".
        			Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        			mailIntent.setType("text/html");
        			mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
        			mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        			if(body.contains("<html>")){ mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body)); }
        			else {mailIntent.putExtra(Intent.EXTRA_TEXT, body);}

        			Intent chooser = Intent.createChooser(mailIntent, "Choose your email program");
        			if(chooser != null) {
        			    startActivity(chooser);
        			}
        		} else
        		if(extension.compareTo("NEXUS_END") == 0)
        		{
        			// Ends the process at once, without further lifecycle callbacks.
        			android.os.Process.killProcess(android.os.Process.myPid()); 
        		}

        		// Reached by every built-in branch that did not return earlier, including
        		// successful popups, shares, mail and rate requests, and by unknown names.
        		return "0";
	}

	// A null reply from the component manager is mapped to "0", so callers never receive null.
	if (ret == null) {
		return "0";
	}
	
	return ret;
    }

    /**
     * Depth-first listing in which each entry comes before its children, with directories
     * included; a root holding directory "a" with file "b" gives [root/a, root/a/b]. Paths are
     * built from rootDir as given.
     */
    private List<String> getFileList(File dir, String rootDir) {
    	List<String> fileList = new ArrayList<String>();
        for (String file : dir.list()) {
        	fileList.add(rootDir + "/" + file);
            File f = new File(dir.getPath() + "/" + file);
            if (f.isDirectory()) {
                fileList.addAll(getFileList(f, rootDir + "/" + file));
            }
        }
        return fileList;
    }

    /**
     * Each path is mapped to the target by replacing rootDir with toDir. Parents come before their
     * children in the list, so directories exist before their files are written, and a failure on
     * one entry is logged without stopping the loop.
     */
    private void ExportFiles(List<String> fileList, String rootDir, String toDir) {
    	PrintDebug("Processing " + fileList.size() + " files");
    	PrintDebug("rootDir " + rootDir);
    	PrintDebug("targetDir " + toDir);
    	new File(toDir).mkdirs();
        for (String filePath : fileList) {
        	PrintDebug(filePath);
            File file = new File(filePath);
            
            String newFilePath = filePath.replace(rootDir, toDir);
            PrintDebug("  target: " + newFilePath);
            File newFile = new File(newFilePath);
            
            PrintDebug("  size: " + file.length());
            if (file.isDirectory()) {
            	newFile.mkdirs();
            }
            try (FileOutputStream outstream = new FileOutputStream(newFile);
            	FileInputStream instream = new FileInputStream(file)) {
            	
            	byte[] buffer = new byte[1024];
            	int count;
            	// read returns -1 at end of stream, so the loop stops on any count that is not
            	// positive; the copy goes in 1 KB chunks.
            	while ((count = instream.read(buffer)) > 0)
            	{
            		outstream.write(buffer, 0, count);
            	}
            	
            } catch (Exception e) {
            	PrintDebug(e.getMessage());
            }
        }
    }
    
	/**
	 * Created in onCreate; the three public readers below simply delegate to it.
	 */
	AppConfig               appConfig;
	/** Reads application configuration **/
	public String                   ReadConfig(String name) { return appConfig.ReadConfig(name); }
	public long                     ReadConfigLong(String name) { return appConfig.ReadConfigLong(name); }
	public String                   ReadMetaData(String name) { return appConfig.ReadMetaData(name); }
    
	/**
	 * Logs the device details once per installation, using a flag in the "tentonslogging"
	 * preferences. The flag is written after the log call, with commit, so it is stored
	 * synchronously; a null installer name appears as the text "null".
	 */
	private void            LogSystemPropertiesOnce(int width, int height)
	{
		// logs the device info only the first time it is called
				
		SharedPreferences sp = getSharedPreferences("tentonslogging", MODE_PRIVATE);
		boolean logged = sp.getBoolean("logsystempropertiesonce", false);
		
		if (logged) return;
		
				
		String installer = "";
		
		try
		{
			installer = getPackageManager().getInstallerPackageName(getPackageName());
		}
		catch(Exception exc)
		{
			installer = "";
		}
		
		CallExtension(this, "LogEvent", "DEVICE_INFO_ONCE,Resolution," + width + "x" + height
				+ ",Model," + Build.MODEL
				+ ",API_LEVEL," + Build.VERSION.SDK_INT
				+ ",INSTALLER," + installer
				);
		
		 SharedPreferences.Editor editor = sp.edit();
		 editor.putBoolean("logsystempropertiesonce", true);
         editor.commit();
	}
	
	/**
	 * Returns 0 when the value is missing or not a decimal integer.
	 */
	private int ReadConfigInt(String name)
	{
		int ret = 0; 
		
		try
		{
			ret = Integer.parseInt(ReadConfig(name));
		} catch(Exception ex) { PrintDebug("ReadConfig('" + name + "') = ''"); }
		
        return ret;
	}
	
	/**
	 * Returns true only for "true" in any case; null or any other text gives false.
	 */
	private boolean ReadConfigBoolean(String name)
	{
		boolean ret = false;
		
		try
		{
			ret = Boolean.parseBoolean(ReadConfig(name));
		} catch(Exception ex) { PrintDebug("ReadConfig('" + name + "') = ''"); }
		
        return ret;
	}

	/**
	 * True only when an active network reports connected or connecting; with no active network the
	 * null info throws inside the try, and the result is false.
	 */
	public boolean TestConnection()
	{
		boolean connected = false;
		
		try
		{
		    ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = null;
	
		    try {
				info = connec.getActiveNetworkInfo();
				connected = info.isConnectedOrConnecting();
				
			} catch (Exception e) {
				return false;
			}	
		
		} catch (Exception exc) { return false; }
		
		return connected;
	}
	
	/**
	 * Shows the IME only when it is tracked as hidden, and hides it only when tracked as shown.
	 * keyboard_shown records the request even if the IME call fails, so it follows requests, not
	 * the actual keyboard state.
	 */
	private void                    SetKeyboardVisibilityInput(boolean visible)
	{
		try
		{
			InputMethodManager imm = null;
			
	        if(getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
	        	imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); }
			
	    	if(imm != null)
	    	{
	    		try
	        	{
		        	if(visible == true && this.keyboard_shown == false){
		        		imm.toggleSoftInput(0, 0);
		        	}
		        	else
		        	if(visible == false && this.keyboard_shown == true){
		        		imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
		        	}
	        	}catch( Exception e){PrintDebug("JAVA COMMENT! Exception " + e);}
	    	}
	        	
	        this.keyboard_shown = visible;
        }catch( Exception exception ){ PrintDebug("SetKeyboardVisibilityInput: " + exception.getMessage()); }
	}

	/**
	 * Compares by identity. The id overload looks the id up in the current hierarchy, so an id
	 * that is not found compares null with CurrentView, which is also null before any SetContent.
	 */
	public boolean                  IsContentView(int default_layout_id) {return CurrentView == findViewById(default_layout_id);}
	public boolean                  IsContentView(ViewGroup v) {return CurrentView == v;}
	public View                     CurrentView;
	
	/**
	 * Drops the call while another SetContent is pending. The layout then replaces the GL view on
	 * the UI thread, and CurrentView becomes the android.R.id.content frame, not the inflated
	 * layout's root.
	 */
	public void                     SetContent(int default_layout_id)
	{
		if(ContentPending) return;
		PrintDebug("SetContent(" + default_layout_id + ")");
		ContentPending = true;
		
		final JNexusInterface nexus = this;
		final int dli = default_layout_id;
		runOnUiThread(new Runnable(){@Override public void run()
		{ 
			nexus.setContentView(dli);
			CurrentView = nexus.findViewById(android.R.id.content);
			ContentPending = false;
		}});
	}

	/**
	 * Same pending guard; here CurrentView becomes the given view itself, so IsContentView(v) is
	 * true once the runnable has run.
	 */
	public void                     SetContent(ViewGroup v)
	{
		if(ContentPending) return;
		PrintDebug("SetContent(" + v.toString() + ")");
		ContentPending = true;

		final JNexusInterface nexus = this;
		final ViewGroup dli = v;
		runOnUiThread(new Runnable(){@Override public void run()
		{ 
			nexus.setContentView(dli);
			CurrentView = dli;
			ContentPending = false;
		}});
	}

	@Override 
	public void                     onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The outgoing bundle is passed as the object, after the base class has saved its state,
		// so components can add their own values.
		CallExtension(outState, "onSaveInstanceState", "");
	}
}
