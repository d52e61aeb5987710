package lib.common.core;

import android.app.Activity;
import android.view.View;

/**
 * Shows or hides the activity's overlay, the view tagged "overlay" in its layout.
 */
public final class OverlayController {
    private final View overlay;

    private OverlayController(View overlay) {
        this.overlay = overlay;
    }

    public static OverlayController get(Activity activity) {
        // The layout must have a view tagged "overlay": it is looked up once here, and show and
        // hide use that view.
        return new OverlayController(activity.getWindow().getDecorView().findViewWithTag("overlay"));
    }

    public void show() {
        overlay.setVisibility(View.VISIBLE);
    }

    public void hide() {
        overlay.setVisibility(View.GONE);
    }
}
