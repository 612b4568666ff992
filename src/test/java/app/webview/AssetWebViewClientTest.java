/*
 * Builds a fully set-up MainActivity before every test and takes the WebViewClient it installed
 * from the shadow web view. The tests then call shouldInterceptRequest and
 * shouldOverrideUrlLoading directly with hand-built requests. Served responses are compared byte
 * for byte with the bundled asset, and refused ones against a single fixed 404 shape. A fresh
 * activity per test means shadow state, such as the MIME mappings changed in one test, is rebuilt
 * rather than shared.
 */
package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.renreno.varlody.MainActivity;

/** Jobs 4 and 5 of JOBS.md, through the WebViewClient that MainActivity installs. */
@RunWith(RobolectricTestRunner.class)
public class AssetWebViewClientTest {
    /**
     * Host the client serves assets from; paths are appended right after the trailing slash.
     */
    static final String ASSETS = "https://appassets.androidplatform.net/";

    MainActivity activity;
    /**
     * Read from the shadow after setup, so this is the client the activity really installed, not a
     * new instance.
     */
    WebViewClient client;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Only getUrl varies; the other answers describe a main-frame GET made by a user gesture with
     * no headers.
     */
    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    WebResourceResponse answer(String url) {
        return client.shouldInterceptRequest(activity.webView, request(url));
    }

    /**
     * A refused request still yields a response rather than null: status 404, no body stream and
     * empty headers, so the WebView uses it instead of loading the URL itself.
     */
    static void assertNotFound(WebResourceResponse response) {
        assertEquals(404, response.getStatusCode());
        assertNull(response.getData());
        assertEquals(Collections.emptyMap(), response.getResponseHeaders());
    }

    @Test
    public void startPageIsServedFromAssets() throws IOException {
        // The doubled slash after the host and the query string are both expected to drop out, so
        // this URL maps to the asset sayt/igry/varlordy/index.html.
        WebResourceResponse response = answer(ASSETS + "/igry/varlordy/index.html?v=2");
        assertEquals("text/html", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
        byte[] expected = activity.getAssets().open("sayt/igry/varlordy/index.html").readAllBytes();
        assertArrayEquals(expected, response.getData().readAllBytes());
    }

    @Test
    public void typeComesFromThePlatformMapElseOctetStream() {
        // With no platform mapping for the qz extension the type falls back to
        // application/octet-stream with no encoding; once qz is mapped, that type is used and
        // utf-8 is reported.
        WebResourceResponse response = answer(ASSETS + "test/data.qz");
        assertEquals("application/octet-stream", response.getMimeType());
        assertNull(response.getEncoding());

        // Clearing first leaves qz as the only mapping the lookup can find.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("qz", "application/x-qz+json");
        response = answer(ASSETS + "test/data.qz");
        assertEquals("application/x-qz+json", response.getMimeType());
        assertEquals("utf-8", response.getEncoding());
    }

    @Test
    public void whatIsNotABundledAssetIsNotFound() {
        // A 404 comes back for the bare host, for a path with a dot-dot segment even though it
        // resolves to a real asset, for a missing asset, for another https host, and for plain
        // http on game.example. Only https on game.example returns null, which leaves that load to
        // the WebView.
        assertNotFound(answer(ASSETS));
        assertNotFound(answer(ASSETS + "igry/../igry/varlordy/index.html"));
        assertNotFound(answer(ASSETS + "igry/varlordy/net.html"));
        assertNotFound(answer("https://other.example/igry/varlordy/index.html"));
        assertNotFound(answer("http://game.example/index.html"));
        assertNull(answer("https://game.example/index.html"));
    }

    @Test
    public void linksStayInsideOpenOutsideOrAreBlocked() {
        // Links on the asset host return false, so the WebView navigates to them itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(ASSETS + "igry/varlordy/index.html")));

        // An outside https link is consumed and handed on as an ACTION_VIEW intent carrying the
        // same URI.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/pravila")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/pravila"), opened.getData());

        // The http and intent schemes are consumed too, yet nothing is started, so the
        // started-activity queue stays empty.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://example.org/")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://example.org/")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From here startActivity throws when no activity can handle the intent; the call still
        // returns true, so the client absorbs that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/pravila")));
    }
}
