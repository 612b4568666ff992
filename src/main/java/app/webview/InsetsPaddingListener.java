/*
 * Pads the view it is attached to by the system insets, so the WebView's content stays clear of
 * the system bars.
 */
package app.webview;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // API 30 and later also include the display cutout, while older versions use the
        // system-window insets.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        } else {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are passed on unchanged instead of being consumed.
        return insets;
    }
}
