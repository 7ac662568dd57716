// Stand-in for the Xposed framework's XC_LoadPackage (no registry serves the real API): only the
// load parameters this module reads.
package de.robv.android.xposed.callbacks;

/** Callbacks for a package being loaded. */
public abstract class XC_LoadPackage {
    /** The package that is being loaded and the class loader of its code. */
    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
