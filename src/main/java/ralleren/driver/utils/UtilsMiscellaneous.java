package ralleren.driver.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class UtilsMiscellaneous {

    /** A dimension attribute of the current theme in pixels, e.g. the action bar height. */
    public static int getThemeAttributeDimensionSize(Context context, int attr) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // Recycled in finally even if the read throws; gives 0 when the theme lacks the attribute.
        try {
            return array.getDimensionPixelSize(0, 0);
        } finally {
            array.recycle();
        }
    }
}
