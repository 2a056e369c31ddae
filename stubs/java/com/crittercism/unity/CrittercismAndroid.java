/* Stand-in for the Crittercism crash reporter: Init only logs. */
package com.crittercism.unity;

import android.content.Context;
import android.util.Log;

public class CrittercismAndroid {
    public static void Init(Context context) {
        Log.d("CrittercismAndroid", "crash reporter started for " + context.getPackageName());
    }
}
