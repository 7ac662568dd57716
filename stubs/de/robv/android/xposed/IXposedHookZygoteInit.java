// Stand-in for the Xposed framework's IXposedHookZygoteInit (no registry serves the real API):
// only the members this module calls.
package de.robv.android.xposed;

/** A module that is called once in zygote, before any package loads. */
public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    /** What the framework hands to initZygote. */
    final class StartupParam {
        /** Path of the module's APK. */
        public String modulePath;
    }
}
