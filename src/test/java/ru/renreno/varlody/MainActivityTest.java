/*
 * Starts MainActivity through the Robolectric lifecycle, with or without a view intent, and reads
 * back what the activity leaves on its web view. That covers the loaded URL, the settings, and the
 * scripts it evaluates on lifecycle events, back presses and sign-in links. The shadow web view
 * records the last loaded URL, the last evaluated script and its callback, which the tests inspect
 * or answer by hand. A sign-in key goes through MainActivity.extractKey. It ends up in the start
 * URL at launch, or in a script call when the activity is already running.
 */
package ru.renreno.varlody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 3 and 6 to 9 of JOBS.md, each through the activity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String START = "https://appassets.androidplatform.net/igry/varlordy/index.html";
    /**
     * Sixteen characters of letters, digits, hyphen and underscore, the shortest length extractKey
     * accepts.
     */
    static final String KEY = "Abc-123_xyz-4567";

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * setup drives the activity through create, start and resume until it is visible; a null
     * intent gives a plain launch with no link.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startShowsTheBundledStartPage() {
        MainActivity activity = start(null).get();
        // The web view sits in a frame that is the first child of the content root, and the frame
        // and the web view get the same background colour.
        View frame = (View) activity.webView.getParent();
        assertSame(frame, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(0xFF0C0A13, ((ColorDrawable) frame.getBackground()).getColor());
        assertEquals(0xFF0C0A13, shadowOf(activity.webView).getBackgroundColor());
        WebSettings settings = activity.webView.getSettings();
        // JavaScript and DOM storage are on while file and content access are off, and the user
        // agent must end with the app token.
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertTrue(settings.getUserAgentString().endsWith(" VarlodyApp/0.29"));
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof app.webview.AssetWebViewClient);
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void signInLinkAtStartOpensTheStartPageWithTheKey() {
        // At launch the key is appended to START as the vhod query parameter.
        MainActivity activity = start(link("varlody://vhod?kod=" + KEY)).get();
        assertEquals(START + "?vhod=" + KEY, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void onlyAValidKeyOnTheSignInLinkIsTaken() {
        // A key is accepted only with scheme varlody, host vhod, parameter kod and 16 to 64
        // characters; a wrong scheme, host or parameter name, 15 or 65 characters, a trailing dot,
        // or an intent without data each give null.
        assertEquals(KEY, MainActivity.extractKey(link("varlody://vhod?kod=" + KEY)));
        assertEquals("a".repeat(64), MainActivity.extractKey(link("varlody://vhod?kod=" + "a".repeat(64))));
        assertNull(MainActivity.extractKey(link("https://vhod?kod=" + KEY)));
        assertNull(MainActivity.extractKey(link("varlody://vyhod?kod=" + KEY)));
        assertNull(MainActivity.extractKey(link("varlody://vhod?key=" + KEY)));
        assertNull(MainActivity.extractKey(link("varlody://vhod?kod=" + "a".repeat(15))));
        assertNull(MainActivity.extractKey(link("varlody://vhod?kod=" + "a".repeat(65))));
        assertNull(MainActivity.extractKey(link("varlody://vhod?kod=" + KEY + ".")));
        assertNull(MainActivity.extractKey(new Intent()));
    }

    @Test
    public void signInLinkWhileRunningGoesToThePage() {
        ActivityController<MainActivity> controller = start(null);
        ShadowWebView webView = shadowOf(controller.get().webView);
        Intent intent = link("varlody://vhod?kod=" + KEY);
        // While running, the page is not reloaded: the key goes to a page function that is called
        // only if defined, and the new intent replaces getIntent.
        controller.newIntent(intent);
        assertEquals("window.varlodyVhod && window.varlodyVhod('" + KEY + "')", webView.getLastEvaluatedJavascript());
        assertSame(intent, controller.get().getIntent());
        assertEquals(START, webView.getLastLoadedUrl());

        // A key containing a quote fails extractKey, so no new script is evaluated and the earlier
        // one is still the last; validation comes before the key is placed inside single quotes.
        controller.newIntent(link("varlody://vhod?kod=bad'key"));
        assertEquals("window.varlodyVhod && window.varlodyVhod('" + KEY + "')", webView.getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksThePageFirst() {
        MainActivity activity = start(null).get();
        ShadowWebView webView = shadowOf(activity.webView);
        // Back evaluates a script that yields 1 or 0 and acts only in its callback. "1" means the
        // page handled it, so there is no goBack and no finish. For other results the history
        // decides: goBack when the web view can go back, otherwise finish.
        activity.onBackPressed();
        assertEquals("(window.varlodyNazad && window.varlodyNazad()) ? 1 : 0", webView.getLastEvaluatedJavascript());
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(true);
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        ActivityController<MainActivity> controller = start(null);
        ShadowWebView webView = shadowOf(controller.get().webView);
        // Each page hook is guarded so a page without it ignores the call, and the WebView's own
        // onPause and onResume must also be called.
        controller.pause();
        assertEquals("window.varlodyFon && window.varlodyFon(true)", webView.getLastEvaluatedJavascript());
        assertTrue(webView.wasOnPauseCalled());
        controller.resume();
        assertTrue(webView.wasOnResumeCalled());
        assertEquals("window.varlodyProverit && window.varlodyProverit()", webView.getLastEvaluatedJavascript());
    }

    @Test
    public void recreationRestoresTheWebViewInsteadOfStartingOver() {
        // After recreate the web view shows the history entry pushed before recreation, not START
        // with the key again, so the launch link is not replayed.
        ActivityController<MainActivity> controller = start(link("varlody://vhod?kod=" + KEY));
        String level = "https://appassets.androidplatform.net/igry/varlordy/uroven.html";
        shadowOf(controller.get().webView).pushEntryToHistory(level);
        MainActivity recreated = controller.recreate().get();
        assertEquals(level, shadowOf(recreated.webView).getLastLoadedUrl());
    }

    @Test
    public void insetsPadTheFrameAndPassOn() {
        View frame = (View) start(null).get().webView.getParent();
        // System bars give top 40 and bottom 20; the display cutout gives left 30.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .build();
        // The insets are passed on unchanged, and the padding combines both kinds side by side as
        // left 30, top 40, right 0, bottom 20.
        assertEquals(insets, frame.dispatchApplyWindowInsets(insets));
        assertEquals(Insets.of(30, 40, 0, 20), Insets.of(frame.getPaddingLeft(), frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()));

        // With SDK_INT forced to 29 the cutout is no longer applied, leaving 0, 40, 0, 20; the
        // finally puts 35 back even if dispatch throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            frame.dispatchApplyWindowInsets(insets);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(Insets.of(0, 40, 0, 20), Insets.of(frame.getPaddingLeft(), frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()));
    }
}
