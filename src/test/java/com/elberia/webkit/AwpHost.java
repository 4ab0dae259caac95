package com.elberia.webkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import dalvik.system.PathClassLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The host's part of running AwpEnvironment under Robolectric: what the app and the framework do. */
final class AwpHost {
    static final File CORE_DIR = new File(System.getProperty("awp.core.dir", "target"));

    private AwpHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets what an earlier init left in this process, as a new start of the app would. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(AwpEnvironment.class, "instance", null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    /** The app's manifest meta-data. */
    static void setMetaData(String update64) {
        Bundle metaData = new Bundle();
        metaData.putString("AWPSDKAppID", "test-app");
        metaData.putString("AWPSDKUpdate64", update64);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** The app's context, with a class loader that the core can be injected into. */
    static Context context() {
        final ClassLoader loader = new PathClassLoader(app().getCacheDir().getPath(), app().getClassLoader());
        return new ContextWrapper(app()) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
    }

    /** A core already downloaded and unpacked. */
    static File installCore(String apkName) throws IOException {
        File awpDir = app().getDir("awp", 0);
        File core = new File(awpDir, "awp_core.apk");
        Files.copy(new File(CORE_DIR, apkName).toPath(), core.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File shared = new File(awpDir, "core_shared");
        shared.mkdirs();
        Files.write(new File(shared, "libsogouwebview.so").toPath(), new byte[] {1});
        Files.write(new File(shared, "libsogouwebview_plat_support.so").toPath(), new byte[] {1});
        return core;
    }

    /** A WebView whose provider the installed factory made, as the framework does. */
    static WebView webView() {
        WebView webView = new WebView(app());
        WebViewFactoryProvider factory = ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
        ReflectionHelpers.setField(webView, "mProvider", factory.createWebView(webView, null));
        return webView;
    }

    /** Waits, bounded, for a file that a background task leaves. */
    static boolean await(File file) throws InterruptedException {
        for (int i = 0; i < 200 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        return file.exists();
    }
}
