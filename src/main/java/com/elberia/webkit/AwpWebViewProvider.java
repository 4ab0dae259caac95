/*
 * Lets the core's per-WebView provider also hand out that WebView's AwpExtension.
 */
package com.elberia.webkit;

import android.webkit.WebViewProvider;

/**
 * awp core为每个WebView提供的实现
 */
public interface AwpWebViewProvider extends WebViewProvider {
    AwpExtension getExtension();
}
