/*
 * Sets the private TextView field mCursorDrawableRes of an EditText to a drawable resource id by
 * reflection, only on API level 13 (HONEYCOMB_MR2) and above.
 */
package com.priravan.common.util;

import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextCursorUtils {

    public static void setCursorDrawable(EditText et, int resId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            ReflectUtils.setValue(int.class, TextView.class, "mCursorDrawableRes", et, resId, true);
        }
    }
}
