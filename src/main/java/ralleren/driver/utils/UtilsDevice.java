/*
 * Returns the screen width in pixels, taken from the context's current display metrics.
 */
package ralleren.driver.utils;

import android.content.Context;
import android.support.annotation.NonNull;

public class UtilsDevice {

    public static int getScreenWidth(@NonNull Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}
