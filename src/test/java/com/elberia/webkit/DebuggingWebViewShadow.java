/*
 * Replaces WebView.setWebContentsDebuggingEnabled so tests can see whether the call reached the
 * system WebView.
 */
package com.elberia.webkit;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records the system WebView's debugging switch, which Robolectric's shadow drops. */
@Implements(WebView.class)
public class DebuggingWebViewShadow extends ShadowWebView {
    /**
     * Stays null until the call is made; tests reset it themselves.
     */
    static Boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }
}
