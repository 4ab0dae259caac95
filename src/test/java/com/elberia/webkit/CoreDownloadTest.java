/*
 * Exercises init's background fetch of the core, both from the loopback CoreDownloadServer (whose
 * link setUp writes into the meta-data) and from external storage. Each test calls init, which
 * returns false while no core is on disk. It then blocks in awaitCorePrepared on the environment's
 * prepareTask, and finally checks the core in the app's awp dir, the .tmp part file beside it, and
 * the server's request count. tearDown stops whichever server serve last started.
 */
package com.elberia.webkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.elberia.webkit.host.AwpHost;
import com.elberia.webkit.host.CoreDownloadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoreDownloadTest {
    /**
     * The apk comes from AwpHost.CORE_DIR, which is the awp.core.dir system property or target.
     */
    private static final File SERVED_CORE = new File(AwpHost.CORE_DIR, "awp_core.apk");
    private CoreDownloadServer server;
    private File core;
    private File external;

    @Before
    public void setUp() throws Exception {
        AwpHost.freshProcess();
        serve(SERVED_CORE);
        // External storage is mounted in every test; the permission grants decide whether init may
        // use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStorageDirectory();
        core = new File(AwpHost.app().getDir("awp", Context.MODE_PRIVATE), "awp_core.apk");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void serve(File file) throws Exception {
        server = new CoreDownloadServer(file);
        AwpHost.setMetaData(server.link());
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void initDownloadsUnpacksAndBacksUpTheCore() throws Exception {
        // With write permission, init also backs the downloaded apk up to .awp/64 on external
        // storage.
        shadowOf(AwpHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        AwpHost.awaitCorePrepared();

        assertArrayEquals(bytes(SERVED_CORE), bytes(core));
        // Preparation also unpacks the core's libraries into core_shared; both named .so files
        // must be non-empty.
        File shared = new File(core.getParentFile(), "core_shared");
        assertTrue(new File(shared, "libsogouwebview.so").length() > 0);
        assertTrue(new File(shared, "libsogouwebview_plat_support.so").length() > 0);
        assertArrayEquals(bytes(SERVED_CORE), bytes(new File(external, ".awp/64/awp_core.apk")));

        AwpHost.freshProcess();
        // On the next start the prepared core is on disk, so init installs it and returns true.
        assertTrue(AwpEnvironment.init(AwpHost.context(), false));
    }

    @Test
    public void partialDownloadIsResumed() throws Exception {
        // A 5000-byte head of the real apk is left as the part file; resuming it with Range
        // bytes=5000- gets a 206 with the rest, so the joined file must equal the apk.
        Files.write(new File(core.getParentFile(), "awp_core.apk.tmp").toPath(),
                Arrays.copyOf(bytes(SERVED_CORE), 5000));

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        AwpHost.awaitCorePrepared();

        assertArrayEquals(bytes(SERVED_CORE), bytes(core));
    }

    @Test
    public void wholeFileAnswerToAResumeReplacesThePart() throws Exception {
        // With a fixed 200, the server ignores the Range and sends the whole apk, so the client
        // must drop its 5000-byte part rather than append to it, or the core would be 5000 bytes
        // too long.
        server.fixedStatus = 200;
        Files.write(new File(core.getParentFile(), "awp_core.apk.tmp").toPath(),
                Arrays.copyOf(bytes(SERVED_CORE), 5000));

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        AwpHost.awaitCorePrepared();

        assertArrayEquals(bytes(SERVED_CORE), bytes(core));
    }

    @Test
    public void serverErrorKeepsThePartForLaterAndGivesNoCore() throws Exception {
        // Every apk request gets 503; the 12000-byte part must survive untouched, and no core may
        // appear.
        server.fixedStatus = 503;
        File part = new File(core.getParentFile(), "awp_core.apk.tmp");
        Files.write(part.toPath(), Arrays.copyOf(bytes(SERVED_CORE), 12000));

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        AwpHost.awaitCorePrepared();

        assertFalse(core.exists());
        assertEquals(12000, part.length());
    }

    @Test
    public void downloadUnder10KbLeavesNoCore() throws Exception {
        // The setUp server is stopped before serve replaces it with one for the small file.
        server.close();
        File small = new File(AwpHost.app().getCacheDir(), "small.apk");
        // 10 * 1024 - 1 = 10239 bytes, one byte under the 10 KB floor that the test name states.
        Files.write(small.toPath(), Arrays.copyOf(bytes(SERVED_CORE), 10 * 1024 - 1));
        serve(small);

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        AwpHost.awaitCorePrepared();

        // Two requests means one for the /fwlink redirect and one for the apk itself, so the small
        // file is fetched once and not retried; afterwards neither the core nor a part file is
        // left.
        assertEquals(2, server.requests.get());
        assertFalse(core.exists());
        assertFalse(new File(core.getParentFile(), "awp_core.apk.tmp").exists());
    }

    @Test
    public void wifiOnlyWithoutWifiAsksTheServerNothing() throws Exception {
        // The second argument asks for Wi-Fi-only downloads; with no Wi-Fi on the test device, the
        // server must get no request at all.
        assertFalse(AwpEnvironment.init(AwpHost.context(), true));
        AwpHost.awaitCorePrepared();

        assertEquals(0, server.requests.get());
        assertFalse(core.exists());
    }

    @Test
    public void coreOnExternalStorageIsCopiedInWithoutTheServer() throws Exception {
        shadowOf(AwpHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A core in the visible awp/64 folder is moved in: copied to the app, the visible folder
        // removed, and a copy kept in the hidden .awp/64, all without a server request.
        File visible = new File(external, "awp/64/awp_core.apk");
        visible.getParentFile().mkdirs();
        Files.copy(SERVED_CORE.toPath(), visible.toPath());

        assertFalse(AwpEnvironment.init(AwpHost.context(), false));
        AwpHost.awaitCorePrepared();

        assertArrayEquals(bytes(SERVED_CORE), bytes(core));
        assertFalse(new File(external, "awp").exists());
        assertArrayEquals(bytes(SERVED_CORE), bytes(new File(external, ".awp/64/awp_core.apk")));
        assertEquals(0, server.requests.get());
    }
}
