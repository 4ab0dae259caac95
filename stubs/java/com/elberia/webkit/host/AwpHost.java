/*
 * Stand-in for the host, the app and the Android framework, where Robolectric leaves out their part:
 * the app's meta-data and a class loader that the core can be injected into, a new start of the
 * app's process, and WebViews whose provider comes from the installed factory. For the tests, also
 * a core that an earlier start left, and bounded waits for init's background work.
 */
package com.elberia.webkit.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.elberia.webkit.AwpEnvironment;

import dalvik.system.PathClassLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

public final class AwpHost {
    public static final File CORE_DIR = new File(System.getProperty("awp.core.dir", "target"));

    private AwpHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets what an earlier init left in this process, as a new start of the app would. */
    public static void freshProcess() {
        // Only these two statics are cleared, unlike a real new process, where all static state
        // starts over; WebViewFactory's sPackageInfo, for one, stays set here.
        ReflectionHelpers.setStaticField(AwpEnvironment.class, "instance", null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    /** The app's manifest meta-data. */
    public static void setMetaData(String update64) {
        Bundle metaData = new Bundle();
        metaData.putString("AWPSDKAppID", "test-app");
        metaData.putString("AWPSDKUpdate64", update64);
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** The app's context, with a class loader that the core can be injected into. */
    public static Context context() {
        final ClassLoader loader = new PathClassLoader(app().getCacheDir().getPath(), app().getClassLoader());
        return new ContextWrapper(app()) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
    }

    /** A core already downloaded and unpacked. */
    public static File installCore(String apkName) throws IOException {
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
    public static WebView webView() {
        WebView webView = new WebView(app());
        WebViewFactoryProvider factory = ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
        // The provider is set after construction and gets null as its PrivateAccess, whereas the
        // framework's WebView asks the factory inside its constructor and passes a PrivateAccess.
        ReflectionHelpers.setField(webView, "mProvider", factory.createWebView(webView, null));
        return webView;
    }

    /** Waits, bounded, for a file that a background task leaves. */
    public static boolean await(File file) throws InterruptedException {
        for (int i = 0; i < 200 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        return file.exists();
    }

    /** Waits, bounded, for init's background preparation of the core to end. */
    public static void awaitCorePrepared() throws Exception {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(AwpEnvironment.getInstance(), "prepareTask");
        task.get(20, TimeUnit.SECONDS);
    }
}
