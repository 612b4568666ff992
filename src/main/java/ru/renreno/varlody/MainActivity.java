package ru.renreno.varlody;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.collections.ResponseHeaders;
import app.util.Pair;
import app.validation.KeyPattern;
import app.webview.AssetWebViewClient;
import app.webview.BackPressCallback;
import app.webview.InsetsPaddingListener;

import java.util.LinkedHashMap;
import java.util.Objects;

public final class MainActivity extends Activity {
    /**
     * Compiled once when the class loads and shared by every extractKey call.
     */
    public static final KeyPattern keyPattern = new KeyPattern();
    /**
     * Maps lower-case extensions to MIME types and is consulted first by AssetWebViewClient.
     */
    public static final LinkedHashMap mimeTypes;
    public WebView webView;

    static {
        Pair[] pairArr = {new Pair("html", "text/html"), new Pair("js", "text/javascript"), new Pair("mjs", "text/javascript"), new Pair("css", "text/css"), new Pair("json", "application/json"), new Pair("svg", "image/svg+xml"), new Pair("webp", "image/webp"), new Pair("png", "image/png"), new Pair("woff2", "font/woff2"), new Pair("mp3", "audio/mpeg")};
        // The capacity is 10 / 0.75 + 1 = 14 after truncation, so the ten entries fit under the
        // default load factor without a rehash.
        LinkedHashMap linkedHashMap = new LinkedHashMap((int) (pairArr.length / 0.75F + 1.0F));
        for (int i = 0; i < pairArr.length; i++) {
            linkedHashMap.put(pairArr[i].first, pairArr[i].second);
        }
        mimeTypes = linkedHashMap;
    }

    public static String extractKey(Intent intent) {
        Uri data;
        String queryParameter;
        if (intent != null && (data = intent.getData()) != null && Objects.equals(data.getScheme(), "varlody") && Objects.equals(data.getHost(), "vhod") && (queryParameter = data.getQueryParameter("kod")) != null) {
            KeyPattern validator = keyPattern;
            // matches() requires the whole parameter to fit, so a key of 15 or 65 characters is
            // rejected.
            if (validator.pattern.matcher(queryParameter).matches()) {
                return queryParameter;
            }
        }
        return null;
    }

    public static WebResourceResponse notFoundResponse() {
        // A 404 with default headers and no body stream, used for every rejected asset request.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", ResponseHeaders.DEFAULT, null);
    }

    @Override
    public final void onBackPressed() {
        WebView webView = this.webView;
        // The script yields 1 only when window.varlodyNazad exists and returns a truthy value;
        // BackPressCallback acts on that result.
        webView.evaluateJavascript("(window.varlodyNazad && window.varlodyNazad()) ? 1 : 0", new BackPressCallback(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        this.webView = webView;
        webView.setBackgroundColor(Color.parseColor("#0C0A13"));
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.parseColor("#0C0A13"));
        frameLayout.addView(webView);
        frameLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        setContentView(frameLayout);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs are refused, so pages arrive only through AssetWebViewClient's
        // asset and network routing.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(settings.getUserAgentString() + " VarlodyApp/0.29");
        webView.setWebViewClient(new AssetWebViewClient(this));
        // On recreation the saved history is restored, and no fresh load or key handling happens.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            return;
        }
        String keyExtract = extractKey(getIntent());
        StringBuilder sb = new StringBuilder("https://appassets.androidplatform.net/igry/varlordy/index.html");
        // The key's allowed characters need no URL escaping, so it is appended as is.
        sb.append(keyExtract != null ? "?vhod=".concat(keyExtract) : "");
        webView.loadUrl(sb.toString());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        String keyExtract = extractKey(intent);
        if (keyExtract == null) {
            return;
        }
        WebView webView = this.webView;
        // The key is placed inside a single-quoted JavaScript string, and the pattern admits no
        // quotes or backslashes.
        webView.evaluateJavascript("window.varlodyVhod && window.varlodyVhod('" + keyExtract + "')", null);
    }

    @Override
    public final void onPause() {
        WebView webView = this.webView;
        // The page is told it is going to the background before the WebView is paused.
        webView.evaluateJavascript("window.varlodyFon && window.varlodyFon(true)", null);
        webView.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        WebView webView = this.webView;
        webView.onResume();
        // After the WebView resumes, the page is told it is in the foreground, and then
        // window.varlodyProverit is called if it is defined.
        webView.evaluateJavascript("window.varlodyFon && window.varlodyFon(false)", null);
        webView.evaluateJavascript("window.varlodyProverit && window.varlodyProverit()", null);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView webView = this.webView;
        // Stores the WebView history that onCreate restores.
        webView.saveState(outState);
    }
}
