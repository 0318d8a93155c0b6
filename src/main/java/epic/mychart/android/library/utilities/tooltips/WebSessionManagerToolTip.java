/*
 * Defines a ToolTipView subclass that clears its pending handler callback when it is destroyed.
 */
package epic.mychart.android.library.utilities.tooltips;

import android.os.Handler;

public class WebSessionManagerToolTip {
    public static class WebSessionManagerToolTipView extends ToolTipManager.ToolTipView {
        private Runnable runnable;
        private Handler handler;

        @Override
        public void onDestory() {
            super.onDestory();
            // Skipped when no handler was set, since there is nothing to clear.
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }
}
