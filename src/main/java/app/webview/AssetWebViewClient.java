/*
 * Routes the WebView's traffic for MainActivity. Requests to the virtual appassets host are served
 * from bundled assets under sayt/, https requests to game.example go to the network, and every
 * other request gets MainActivity's 404. An asset path has its leading slashes removed and is
 * split on slashes. It is refused if any segment is exactly .., and otherwise it is opened and
 * typed through MainActivity.mimeTypes. Navigation stays in the WebView only for the asset host,
 * and https links open in another app.
 */
package app.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.validation.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.renreno.varlody.MainActivity;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        MainActivity context = this.activity;
        Uri url = req.getUrl();
        boolean isSiteHost = Objects.equals(url.getHost(), "game.example");
        // Returning null lets WebView fetch the request itself, so only https game.example traffic
        // reaches the network.
        if (isSiteHost && Objects.equals(url.getScheme(), "https")) {
            return null;
        }
        // Any other host, including http game.example, is answered with a 404 and is not loaded.
        if (!Objects.equals(url.getHost(), "appassets.androidplatform.net")) {
            return MainActivity.notFoundResponse();
        }
        String path = url.getPath();
        if (path == null) {
            path = "";
        }
        // Strip leading slashes
        int start = 0;
        // For example /igry/varlordy/index.html becomes igry/varlordy/index.html, which is looked
        // up under sayt/.
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        String esPath = path.substring(start);
        int queryIndex = esPath.indexOf(63, 0);
        if (queryIndex != -1) {
            esPath = esPath.substring(0, queryIndex);
        }
        // An empty path, such as the bare host, falls through to the 404 at the end.
        if (esPath.length() != 0) {
            String separator = "/";
            int slashIndex = esPath.indexOf(separator, 0);
            List segments;
            // Splits on every slash and keeps empty segments, so a/b gives [a, b] and a//b gives
            // [a, , b].
            if (slashIndex != -1) {
                ArrayList parts = new ArrayList(10);
                int from = 0;
                do {
                    parts.add(esPath.substring(from, slashIndex));
                    from = separator.length() + slashIndex;
                    slashIndex = esPath.indexOf(separator, from);
                } while (slashIndex != -1);
                parts.add(esPath.substring(from, esPath.length()));
                segments = parts;
            } else {
                segments = Collections.singletonList(esPath.toString());
            }
            // Reject paths that climb out of the asset folder
            boolean hasParentRef = false;
            if (!segments.isEmpty()) {
                Iterator it = segments.iterator();
                while (it.hasNext()) {
                    if (Objects.equals(it.next(), "..")) {
                        hasParentRef = true;
                        break;
                    }
                }
            }
            if (!hasParentRef) {
                try {
                    // The opened stream becomes the response body. An asset that cannot be opened
                    // throws IOException and is answered with a 404.
                    InputStream stream = context.getAssets().open("sayt/".concat(esPath));
                    // The extension is the text after the last dot, so index.html gives html;
                    // without a dot it stays empty.
                    int dotIndex = esPath.lastIndexOf('.', esPath.length() - 1);
                    String extension = "";
                    if (dotIndex != -1) {
                        String suffix = esPath.substring(dotIndex + 1, esPath.length());
                        extension = suffix;
                    }
                    String lowerExtension = extension.toLowerCase(Locale.ROOT);
                    // The app's own table is checked first, then the platform map, then
                    // application/octet-stream, so .MJS still resolves to text/javascript.
                    String mimeType = (String) MainActivity.mimeTypes.get(lowerExtension);
                    if (mimeType == null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExtension);
                        if (mimeType == null) {
                            mimeType = "application/octet-stream";
                        }
                    }
                    // Charset utf-8 is set only for text, javascript or json types, so
                    // application/json gets utf-8 while image/png gets none.
                    return new WebResourceResponse(mimeType, (mimeType.startsWith("text") || TextUtils.contains(mimeType, "javascript") || TextUtils.contains(mimeType, "json")) ? "utf-8" : null, stream);
                } catch (IOException e) {
                    return MainActivity.notFoundResponse();
                }
            }
        }
        return MainActivity.notFoundResponse();
    }

    /**
     * Returning false keeps the navigation in the WebView. Returning true cancels it, which
     * happens for every non-asset URL, whether or not another app was opened.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri url = req.getUrl();
        if (Objects.equals(url.getHost(), "appassets.androidplatform.net")) {
            return false;
        }
        if (Objects.equals(url.getScheme(), "https")) {
            try {
                // https links, including game.example, are handed to another app, and a missing
                // handler is silently ignored.
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (ActivityNotFoundException e) {
            }
        }
        return true;
    }
}
