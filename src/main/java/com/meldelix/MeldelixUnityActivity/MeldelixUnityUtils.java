/*
 * Reflection helpers used by the activity. isClass tests whether a class name resolves through the
 * caller's class loader, and isKindle compares the device manufacturer string. invokeConfigs turns
 * colon-separated entries into static method calls, passing the context only when the entry names
 * a parameter type the context is an instance of.
 */
package com.meldelix.MeldelixUnityActivity;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MeldelixUnityUtils {

    public static boolean isClass(Object context, String name) {
        try {
            // Passing false loads the class without running its static initializers.
            Class.forName(name, false, context.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean isKindle() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    // Each config is "className:staticMethod[:paramClass]"; the method is invoked statically.
    public static void invokeConfigs(Object context, String[] configs) {
        for (String config : configs) {
            // Example: "a.B:init" calls B.init(); "a.B:init:android.app.Activity" calls
            // B.init(context) when the context is an Activity. An entry with no colon is skipped,
            // and pieces after the third are ignored.
            String[] cv = config.split(":");
            if (cv.length > 1) {
                try {
                    // Passing true initializes the target class, so its static blocks run before
                    // the method is looked up.
                    Class<?> targetClass = Class.forName(cv[0], true, context.getClass().getClassLoader());
                    Method m;
                    if (cv.length > 2) {
                        Class<?> paramClass = Class.forName(cv[2], false, context.getClass().getClassLoader());
                        // getDeclaredMethod finds only methods declared on the class itself, not
                        // inherited ones, and the match needs this exact parameter type.
                        m = targetClass.getDeclaredMethod(cv[1], paramClass);
                        if (paramClass.isAssignableFrom(context.getClass()))
                            m.invoke(null, context);
                        else
                            Log.e(context.getClass().getName(), "param " + paramClass.getName() + " isn't assignable from " + context.getClass().getName());
                    } else {
                        m = targetClass.getDeclaredMethod(cv[1]);
                        m.invoke(null);
                    }
                    // Logged after both branches, including the branch where the assignability
                    // check failed and nothing was invoked.
                    Log.d(context.getClass().getName(), targetClass.getName() + ":" + m.getName());
                } catch (Exception e) {
                    // Each entry's failure is caught on its own, so later entries still run.
                    // An invocation exception carries no message of its own; Log.e refuses null.
                    Log.e(context.getClass().getName(), String.valueOf(e.getMessage()));
                    e.printStackTrace();
                }
            }
        }
    }
}
