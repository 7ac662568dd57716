// Stand-in for the Xposed framework's XposedBridge (no registry serves the real API). It records
// hooks and has one call for the host's side, callHooked, that runs a member the way the framework
// runs a hooked one.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    /** Hooks every method of that name declared by the class. */
    public static void hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) hook(method, callback);
        }
    }

    /** Hooks every constructor declared by the class. */
    public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) hook(constructor, callback);
    }

    private static void hook(Member member, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(member, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * The host's call of a method or constructor, as the framework routes a hooked call: the
     * before-hooks, the member unless a result was set, then the after-hooks. Returns the result
     * (the new object for a constructor) or throws what the member threw.
     */
    public static Object callHooked(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(member, List.of());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        for (XC_MethodHook hook : hooks) hook.beforeHookedMethod(param);
        if (!param.returnEarly) {
            try {
                if (member instanceof Constructor) {
                    Constructor<?> constructor = (Constructor<?>) member;
                    constructor.setAccessible(true);
                    param.thisObject = constructor.newInstance(param.args);
                    param.setResult(param.thisObject);
                } else {
                    Method method = (Method) member;
                    method.setAccessible(true);
                    param.setResult(method.invoke(thisObject, param.args));
                }
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (XC_MethodHook hook : hooks) hook.afterHookedMethod(param);
        if (param.hasThrowable()) throw param.getThrowable();
        return param.getResult();
    }
}
