// Stand-in for the Xposed framework's IXposedHookLoadPackage (no registry serves the real API).
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** A module that is called each time a package is loaded into a process. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
