/*
 * Checks under Robolectric when AwpEnvironment.init installs the downloaded core as the process's
 * WebView provider, and what the environment serves afterwards. Every test starts from setUp's
 * reset: no environment instance, no installed provider, an empty update link and no recorded
 * system debugging call. Tests put a core on disk with AwpHost.installCore, call init, and then
 * read WebViewFactory's private statics by reflection to see what init installed. The shadow
 * registered in @Config catches debugging calls that reach the system WebView instead of the core.
 */
package com.elberia.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.elberia.webkit.host.AwpHost;
import com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DebuggingWebViewShadow.class)
public class AwpEnvironmentTest {
    @Before
    public void setUp() {
        AwpHost.freshProcess();
        // The meta-data has an empty update link; these tests supply the core with installCore
        // instead of a download.
        AwpHost.setMetaData("");
        // This static field outlives a single test, so it is cleared for each one; null means the
        // system switch was never called.
        DebuggingWebViewShadow.debuggingEnabled = null;
    }

    /**
     * Null means no factory provider has been installed in this process yet.
     */
    private static Object installedProvider() {
        return ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance");
    }

    @Test
    public void initInstallsCurrentCoreAndImportsOldCookies() throws Exception {
        File cookies = new File(AwpHost.app().getDir("webview", Context.MODE_PRIVATE), "Cookies");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(cookies, null);
        db.execSQL("create table cookies (host_key text, name text, value text)");
        ContentValues row = new ContentValues();
        row.put("host_key", "https://example.com");
        row.put("name", "sid");
        row.put("value", "42");
        db.insert("cookies", null, row);
        db.close();
        AwpHost.installCore("awp_core.apk");

        assertTrue(AwpEnvironment.init(AwpHost.context(), false));

        assertTrue(AwpEnvironment.getInstance().getAwpEnabled());
        assertTrue(installedProvider() instanceof WebViewChromiumFactoryProvider);
        // init is expected to record the app's own package as the WebView package info.
        PackageInfo packageInfo = ReflectionHelpers.getStaticField(WebViewFactory.class, "sPackageInfo");
        assertEquals(AwpHost.app().getPackageName(), packageInfo.packageName);
        // The import runs in the background, and the test takes cookies.lock in the files dir as
        // the sign that it has ended; await allows up to 200 × 50 ms = 10 s.
        assertTrue(AwpHost.await(new File(AwpHost.app().getFilesDir(), "cookies.lock")));
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://example.com"));
    }

    @Test
    public void recordedCrashKeepsAwpOffUntilTheAppIsUpdated() throws Exception {
        AwpHost.installCore("awp_core.apk");
        PackageInfo app = shadowOf(AwpHost.app().getPackageManager())
                .getInternalMutablePackageInfo(AwpHost.app().getPackageName());
        // The awp_exception flag together with an awp_update_time equal to lastUpdateTime (1000 =
        // 1000) marks a crash recorded under this same build, so init must refuse and keep the
        // flag.
        app.lastUpdateTime = 1000;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AwpHost.app());
        sp.edit().putBoolean("awp_exception", true).putLong("awp_update_time", 1000).commit();

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        assertNull(installedProvider());
        assertTrue(sp.getBoolean("awp_exception", false));

        // Once lastUpdateTime becomes 2000, the record no longer matches, so init turns AWP on and
        // clears the flag.
        app.lastUpdateTime = 2000;
        assertTrue(AwpEnvironment.init(AwpHost.context(), false));
        assertFalse(sp.getBoolean("awp_exception", true));
    }

    @Test
    public void providerAlreadyInstalledKeepsAwpOff() throws Exception {
        AwpHost.installCore("awp_core.apk");
        // A deep proxy stands for some other provider installed before init; init must leave it in
        // place and report AWP off.
        Object other = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", other);

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        assertSame(other, installedProvider());
    }

    @Test
    public void coreServesExtensionStaticsAndDebuggingOnlyWhileAwpIsOn() throws Exception {
        AwpHost.installCore("awp_core.apk");
        assertTrue(AwpEnvironment.init(AwpHost.context(), false));
        AwpEnvironment awp = AwpEnvironment.getInstance();
        WebViewChromiumFactoryProvider core = (WebViewChromiumFactoryProvider) installedProvider();
        WebView webView = AwpHost.webView();

        AwpExtension extension = awp.getAwpExtension(webView);
        assertNotNull(extension);
        // The extension is the one made by the provider proxy that the core created for this
        // WebView.
        assertSame(((AwpWebViewProvider) ReflectionHelpers.getField(webView, "mProvider")).getExtension(), extension);
        assertSame(core.getSharedStatics(), awp.getSharedStatics());
        awp.setAwpDebuggingEnabled(true);
        // While AWP is on, the switch reaches the core only; the system WebView's recorded value
        // stays null.
        assertTrue(core.webContentsDebuggingEnabled);
        assertNull(DebuggingWebViewShadow.debuggingEnabled);

        // AWP turned off while the core stays loaded, as init does on an x86 device: the core serves nothing
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        // Clearing sProviderInstance first means an installed provider cannot be the reason this
        // init fails; only the x86_64-only ABI list can be. The same awp instance, with its core
        // still loaded, is then checked.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        assertNull(awp.getAwpExtension(webView));
        assertNull(awp.getSharedStatics());

        // with no core loaded, debugging goes to the system WebView
        AwpHost.freshProcess();
        // getInstance is called here with no new init after the reset, so no core is loaded.
        AwpEnvironment.getInstance().setAwpDebuggingEnabled(true);
        assertEquals(Boolean.TRUE, DebuggingWebViewShadow.debuggingEnabled);
    }
}
