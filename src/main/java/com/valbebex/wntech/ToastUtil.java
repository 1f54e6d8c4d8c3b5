/*
 * Shows a short-duration toast on the given context, for one-line notices.
 */
package com.valbebex.wntech;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    //短时提示
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
