package theming;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;

/**
 * Theme colours and permission checks through the library calls.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getColor(View view, int attr) {
        return MaterialColors.getColor(view, attr);
    }

    public static int getColorOrDefault(Context context, int attr, int defaultColor) {
        return MaterialColors.getColor(context, attr, defaultColor);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
