package ralleren.driver.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the main tabs, changed through the bottom tab bar. */
public class NewViewPager extends ViewPager {

    /**
     * Only the constructor the layout inflater calls.
     */
    public NewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
