/*
 * Contract for a license checker that is initialized with the host before checking starts.
 */
package com.allatia;

public interface LicenseManager {
    void Initialize(com.allatia.JNexusInterface _in);
    void StartChecking();
}
