/*
 * Stand-in for the downloadable WebView core's provider (a renderer, not rebuilt here).
 * It sits at the class name that AwpEnvironment loads, unpacks the core's libraries like the
 * real core, and answers the WebView calls plainly: it renders nothing.
 */
package com.sogou.com.android.webview.chromium;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ServiceWorkerController;
import android.webkit.TokenBindingService;
import android.webkit.TracingController;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;

import com.elberia.webkit.AwpExtension;
import com.elberia.webkit.AwpSharedStatics;
import com.elberia.webkit.AwpWebViewProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WebViewChromiumFactoryProvider implements WebViewFactoryProvider {
    private final AwpSharedStatics sharedStatics = new AwpSharedStatics() {
    };
    public boolean webContentsDebuggingEnabled;

    /**
     * The startNow argument is ignored; only the apk's libraries are unpacked.
     */
    public WebViewChromiumFactoryProvider(Context context, boolean startNow) throws IOException {
        File awpDir = context.getDir("awp", Context.MODE_PRIVATE);
        File sharedDir = new File(awpDir, "core_shared");
        sharedDir.mkdirs();
        try (ZipFile apk = new ZipFile(new File(awpDir, "awp_core.apk"))) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!name.startsWith("lib/") || !name.endsWith(".so")) {
                    continue;
                }
                File library = new File(sharedDir, name.substring(name.lastIndexOf('/') + 1));
                try (InputStream in = apk.getInputStream(entry);
                     OutputStream out = new FileOutputStream(library)) {
                    in.transferTo(out);
                }
            }
        }
    }

    public AwpSharedStatics getSharedStatics() {
        return sharedStatics;
    }

    public void setWebContentsDebuggingEnabled(boolean enabled) {
        webContentsDebuggingEnabled = enabled;
    }

    @Override
    public WebViewProvider createWebView(WebView webView, WebView.PrivateAccess privateAccess) {
        AwpExtension extension = new AwpExtension() {
        };
        return (WebViewProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AwpWebViewProvider.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getExtension":
                            return extension;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "AwpWebViewProvider@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                    Class<?> type = method.getReturnType();
                    // any other call answers with its type's default value
                    return type.isPrimitive() && type != void.class
                            ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
    }

    /**
     * These getters return null, where a working provider returns the objects to which WebView's
     * static calls, cookies, storage and databases are forwarded.
     */
    @Override
    public Statics getStatics() {
        return null;
    }

    @Override
    public GeolocationPermissions getGeolocationPermissions() {
        return null;
    }

    @Override
    public CookieManager getCookieManager() {
        return null;
    }

    @Override
    public TokenBindingService getTokenBindingService() {
        return null;
    }

    @Override
    public TracingController getTracingController() {
        return null;
    }

    @Override
    public ServiceWorkerController getServiceWorkerController() {
        return null;
    }

    @Override
    public WebIconDatabase getWebIconDatabase() {
        return null;
    }

    @Override
    public WebStorage getWebStorage() {
        return null;
    }

    @Override
    public WebViewDatabase getWebViewDatabase(Context context) {
        return null;
    }

    @Override
    public ClassLoader getWebViewClassLoader() {
        return getClass().getClassLoader();
    }
}
