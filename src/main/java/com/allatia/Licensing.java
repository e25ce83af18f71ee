package com.allatia;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * The licence check at start: asks the licence server through Google Play's licensing client with
 * the game.licensekey of the config. A refusal tells the engine to shut down; its loop then
 * answers false and the game ends on the next frame.
 */
public class Licensing implements LicenseManager, LicenseCheckerCallback {

	JNexusInterface m_parent;
	String m_key;
	LicenseChecker m_checker;

	private void Log(String text) {
		JNexusInterface.PrintDebug("Licensing: " + text);
	}

	@Override
	public void Initialize(JNexusInterface parent) {
		m_parent = parent;
		m_key = parent.ReadConfig("game.licensekey");
	}

	@Override
	public void StartChecking() {
		m_checker = new LicenseChecker(m_parent, new StrictPolicy(), m_key);
		m_checker.checkAccess(this);
	}

	@Override
	public void allow(int reason) {
		Log("licensed");
	}

	@Override
	public void dontAllow(int reason) {
		Log("not licensed (" + reason + "), shutting down");
		NativeFunctions.signal_shutdown();
	}

	/** A check that could not be made counts as a refusal. */
	@Override
	public void applicationError(int errorCode) {
		Log("licence check error " + errorCode);
		dontAllow(errorCode);
	}
}
