// Stand-in for the Xposed framework's XC_MethodHook (no registry serves the real API): the two
// callbacks and the members of MethodHookParam that this module uses.
package de.robv.android.xposed;

/** A callback run around a hooked method or constructor; see {@link XposedBridge#callHooked}. */
public abstract class XC_MethodHook {

    /** Runs before the member; may change {@code args} or set a result, which skips the member. */
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** Runs after the member (or after a before-hook set the result); may replace the result. */
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** The call that is being hooked. */
    public static final class MethodHookParam {
        /** The object the member runs on: null for static methods, the new object after a constructor. */
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Sets the result; in a before-hook this also skips the member. */
        public void setResult(Object result) {
            this.result = result;
            throwable = null;
            returnEarly = true;
        }

        public boolean hasThrowable() {
            return throwable != null;
        }

        void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            result = null;
        }

        Throwable getThrowable() {
            return throwable;
        }
    }
}
