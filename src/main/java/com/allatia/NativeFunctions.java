/*
 * Declares the JNI entry points that Java code uses to push events, input values, game-service
 * acknowledgements and purchase state into the native engine, and to read files from its pak. All
 * of them are static natives, so calling one before the native library has loaded throws
 * UnsatisfiedLinkError.
 */
package com.allatia;

public class NativeFunctions
{
	public static native void send_social_event_login(Object event);
	public static native void send_social_event_users(Object event);
	public static native void send_custom_event(Object event);
	public static native void signal_shutdown();
	/**
	 * Returns the raw bytes of a pak file; XmlReader.OpenFilePak parses them as XML.
	 */
	public static native byte[] read_file_in_pak(String str);
	
	public static native void gc_ack_score(boolean ack, String leaderboard_id, long score);
	public static native void gc_ack_achievement(boolean ack, String achievement_id);
	public static native void gc_authenticate(boolean success, String name, String key);
	
	public static native void iap_setinitialized();
	public static native void iap_usercancel(String entryname);
	public static native void iap_updateitemstatus(String entryname, boolean manuallyConsumable, byte[] signature_payload);
	public static native void iap_purchaseitem(String entryname, boolean manuallyConsumable);
	
	/**
	 * Sets one numeric key slot in the engine; Sensors uses it for the rotation keys.
	 */
	public static native void update_keystate_f(int key, float value);
	public static native void update_keystate_i(int key, int value);
}
