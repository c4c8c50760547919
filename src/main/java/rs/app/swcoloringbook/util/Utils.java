/*
 * Detaches a global-layout listener from the view's current view tree observer.
 */
package rs.app.swcoloringbook.util;

import android.view.View;
import android.view.ViewTreeObserver;

public class Utils {

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
