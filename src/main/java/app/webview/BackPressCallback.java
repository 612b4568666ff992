/*
 * Receives the result of the back-press script run by MainActivity.onBackPressed. Unless the page
 * reported 1, it steps the WebView back through its history, or closes the activity when no
 * history is left.
 */
package app.webview;

import android.webkit.ValueCallback;

import ru.renreno.varlody.MainActivity;

import java.util.Objects;

public final class BackPressCallback implements ValueCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String result = (String) obj;
        // "1" means the page handled the back press itself
        if (!Objects.equals(result, "1")) {
            if (this.activity.webView.canGoBack()) {
                this.activity.webView.goBack();
            } else {
                this.activity.finish();
            }
        }
    }
}
