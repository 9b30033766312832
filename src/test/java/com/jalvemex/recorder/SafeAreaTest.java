/*
 * Checks how MainActivity turns window insets dispatched to the decor view into the page's
 * --safe-area-inset-top CSS variable, and which insets reach the WebView. Each test dispatches
 * insets, drains the main looper, and reads the last script the WebView evaluated; pageValue fails
 * if that script did not set the variable. The tests cover the conversion to CSS pixels, cutouts
 * counted like system bars, a value that never shrinks, subtraction of the WebView's top margin,
 * removal of the IME inset for children, and a new value on page start and load.
 */
package com.jalvemex.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.WebViewListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Density 3: 96 px of inset are 32 CSS px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class SafeAreaTest {

    /**
     * Captures the text between the quotes, e.g. setProperty('--safe-area-inset-top','32px') gives
     * "32px"; find() searches anywhere in the script.
     */
    private static final Pattern VALUE = Pattern.compile("setProperty\\('--safe-area-inset-top','([^']*)'\\)");

    private MainActivity activity;
    private View decorView;
    private WebView webView;

    @Before
    public void startApp() {
        activity = AppHarness.start();
        decorView = activity.getWindow().getDecorView();
        webView = activity.getBridge().getWebView();
    }

    private static WindowInsetsCompat top(int type, int px) {
        // Only the top side is set for the one type, e.g. top(systemBars, 96) gives left 0, top
        // 96, right 0, bottom 0.
        return new WindowInsetsCompat.Builder().setInsets(type, Insets.of(0, px, 0, 0)).build();
    }

    /** The value that the page's CSS variable was last set to. */
    private String pageValue() {
        // Runs work posted to the main thread, so what the activity sends has been evaluated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Matcher matcher = VALUE.matcher(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private String dispatch(WindowInsetsCompat insets) {
        ViewCompat.dispatchApplyWindowInsets(decorView, insets);
        return pageValue();
    }

    private void setWebViewTopMargin(int px) {
        ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin = px;
    }

    @Test
    public void topInsetSetsTheSafeAreaInCssPixels() {
        // 96 px divided by density 3 gives 32.
        assertEquals("32px", dispatch(top(WindowInsetsCompat.Type.systemBars(), 96)));
    }

    @Test
    public void theValueOnlyGrowsAndCutoutsCountLikeSystemBars() {
        assertEquals("32px", dispatch(top(WindowInsetsCompat.Type.systemBars(), 96)));
        // 30 px is less than the 96 already seen, so the value stays 32px.
        assertEquals("32px", dispatch(top(WindowInsetsCompat.Type.systemBars(), 30)));
        // A cutout of 120 px gives 40, which is more than 32, so it replaces it.
        assertEquals("40px", dispatch(top(WindowInsetsCompat.Type.displayCutout(), 120)));
    }

    @Test
    public void theWebViewsTopMarginIsSubtractedDownToZero() {
        setWebViewTopMargin(48);
        // 96 - 48 = 48 px, i.e. 16 CSS px; below, a margin of 300 exceeds 96 and the value stops
        // at 0.
        assertEquals("16px", dispatch(top(WindowInsetsCompat.Type.systemBars(), 96)));
        setWebViewTopMargin(300);
        assertEquals("0px", dispatch(top(WindowInsetsCompat.Type.systemBars(), 96)));
    }

    @Test
    public void childrenGetNoImeInset() {
        AtomicReference<WindowInsetsCompat> seen = new AtomicReference<>();
        // Records the insets that the decor view passes down and returns them unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            seen.set(insets);
            return insets;
        });
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true)
            .build();

        ViewCompat.dispatchApplyWindowInsets(decorView, insets);

        // The dispatch had a visible 900 px IME at the bottom; the WebView sees no IME inset, and
        // it is not visible.
        assertEquals(Insets.NONE, seen.get().getInsets(WindowInsetsCompat.Type.ime()));
        assertFalse(seen.get().isVisible(WindowInsetsCompat.Type.ime()));
    }

    @Test
    public void pageStartAndLoadSetTheVariableAgain() {
        dispatch(top(WindowInsetsCompat.Type.systemBars(), 96));

        setWebViewTopMargin(48);
        // No new insets are sent, so the stored 96 px minus the 48 px margin gives 16px.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        assertEquals("16px", pageValue());

        // Capacitor's client reports a load only at progress 100, which Robolectric's WebView never
        // reaches, so the bridge's listeners are called as that client calls them.
        setWebViewTopMargin(96);
        // getWebViewListeners is called by reflection; with a 96 px margin equal to the inset, the
        // value drops to 0px.
        List<WebViewListener> listeners = ReflectionHelpers.callInstanceMethod(activity.getBridge(), "getWebViewListeners");
        for (WebViewListener listener : listeners) {
            listener.onPageLoaded(webView);
        }
        assertEquals("0px", pageValue());
    }
}
