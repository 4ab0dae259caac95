/*
 * Runs one test three times, with a core that is outdated, unreadable or current, and checks that
 * init keeps the core and everything derived from it only in the current case. Each case lays out
 * the core, its unpacked libraries, a paks dir and the awp/64 and .awp/64 external folders. It
 * then expects all of them, and the installed provider, to exist after init exactly when current
 * is true.
 */
package com.elberia.webkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebViewFactory;

import com.elberia.webkit.host.AwpHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/** Each case runs in its own app data dir: Robolectric caches an apk's contents by its path. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CoreVersionCheckTest {
    private final String apk;
    /**
     * Holds both init's expected result and whether each file and folder survives.
     */
    private final boolean current;

    public CoreVersionCheckTest(String apk, boolean current) {
        this.apk = apk;
        this.current = current;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> cores() {
        // awp_core_2.apk is the outdated case and awp_core_1.apk the current one; "unreadable" is
        // not an apk name, which the setup uses to pick the bad-file case.
        return Arrays.asList(new Object[][] {
                {"awp_core_2.apk", false}, {"unreadable", false}, {"awp_core_1.apk", true}});
    }

    @Before
    public void setUp() {
        AwpHost.freshProcess();
        AwpHost.setMetaData("");
    }

    @Test
    public void initWipesOutdatedOrUnreadableCore() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AwpHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File external = Environment.getExternalStorageDirectory();
        File paks = new File(AwpHost.app().getDir("sogou_webview", Context.MODE_PRIVATE), "paks");
        // For the unreadable case an apk is installed and then overwritten with 20000 zero bytes,
        // which no archive parser can read as an apk.
        File core = AwpHost.installCore(apk.endsWith(".apk") ? apk : "awp_core.apk");
        if (!apk.endsWith(".apk")) {
            Files.write(core.toPath(), new byte[20000]);
        }
        paks.mkdirs();
        new File(external, "awp/64").mkdirs();
        new File(external, ".awp/64").mkdirs();

        // An outdated or unreadable core makes init return false and wipe all of these, while a
        // current one is installed and keeps them.
        assertEquals(current, AwpEnvironment.init(AwpHost.context(), false));

        assertEquals(current, core.exists());
        assertEquals(current, new File(AwpHost.app().getDir("awp", Context.MODE_PRIVATE), "core_shared").exists());
        assertEquals(current, paks.exists());
        assertEquals(current, new File(external, "awp").exists());
        assertEquals(current, new File(external, ".awp").exists());
        assertEquals(current, ReflectionHelpers.getStaticField(WebViewFactory.class, "sProviderInstance") != null);
    }
}
