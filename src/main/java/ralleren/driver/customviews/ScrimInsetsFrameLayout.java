package ralleren.driver.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The navigation drawer's root: a frame whose width the activity fits to the screen. */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Only the constructor the layout inflater calls, as in XML.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
