/*
 * Static helpers for views: one reads the display metrics from a context's resources, the other
 * tints a check box with the app's colorPrimary colour.
 */
package de.seltatec.android.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;
import android.widget.CheckBox;

import eu.toa.toaeurope.R;

public class UIUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Shows the check box in the app's primary colour.
     */
    public static void styleCheckBox(CheckBox checkBox, Activity activity) {
        // valueOf builds a single-colour list, so the checked and unchecked states get the same
        // tint.
        checkBox.setButtonTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.colorPrimary)));
    }
}
