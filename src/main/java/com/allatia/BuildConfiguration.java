/*
 * Component with empty lifecycle hooks that answers only the "DebugMode" extension call,
 * case-insensitively, with "True", and returns the unhandled marker "NOTPROCESSED" for every other
 * method.
 */
package com.allatia;

public class BuildConfiguration implements SimpleComponent {

	@Override
	public void onCreate(JNexusInterface context) {
	}

	@Override
	public void onPause(JNexusInterface context) {
	}


	@Override
	public void onResume(JNexusInterface context) { }


	@Override
	public void onDestroy(JNexusInterface context) { }

	@Override
	public void onStart(JNexusInterface context) { }

	@Override
	public void onStop(JNexusInterface context) { }

	@Override
	public String CallExtension(Object comp, String method, String value) {

		if(method.equalsIgnoreCase("DebugMode")) {
			return "True";
		}

		return "NOTPROCESSED";
	}

}
