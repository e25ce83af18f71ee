/*
 * Lifecycle hooks that the host forwards to each component, plus CallExtension, which implementers
 * answer with "NOTPROCESSED" when they decline a call.
 */
package com.allatia;

public interface SimpleComponent {
	public void onCreate(JNexusInterface t);
	public void onStart(JNexusInterface t);
	public void onResume(JNexusInterface t);
	public void onStop(JNexusInterface t);
	public void onPause(JNexusInterface t);
	public void onDestroy(JNexusInterface t);
	public String CallExtension(Object obj, String func_to_call, String input);
}
