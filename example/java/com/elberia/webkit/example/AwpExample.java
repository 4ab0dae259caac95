/*
 * Runs the library's life cycle as an app would, across two starts in one test process. On the
 * first start, init finds no core and returns false. It then downloads the core in the background
 * from the loopback server that the meta-data link names. The test waits for that work to end
 * before the server closes. After freshProcess, the second init finds the core on disk and
 * installs it, so the extension, shared statics and debugging calls go to the core. Results are
 * only printed; nothing is asserted.
 */
package com.elberia.webkit.example;

import com.elberia.webkit.AwpEnvironment;
import com.elberia.webkit.host.AwpHost;
import com.elberia.webkit.host.CoreDownloadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** What an app does with the library, run under Robolectric as the app's host: mvn -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class AwpExample {
    @Test
    public void run() throws Exception {
        // the host's part: the core's download server, which the app's AWPSDKUpdate64 meta-data names
        try (CoreDownloadServer server = new CoreDownloadServer(new File(AwpHost.CORE_DIR, "awp_core.apk"))) {
            // The link must be in the meta-data before init runs, because init takes the download
            // address from it.
            AwpHost.setMetaData(server.link());

            // Application.onCreate() on the first start: no core yet, it downloads in the background
            System.out.println("init, first start: " + AwpEnvironment.init(AwpHost.context(), false));
            // This wait has to end inside the try block; otherwise the server would stop while the
            // background download is still using it.
            AwpHost.awaitCorePrepared();
        }

        // the app's next start: the core is installed as the WebView provider
        AwpHost.freshProcess();
        System.out.println("init, next start: " + AwpEnvironment.init(AwpHost.context(), false));
        AwpEnvironment awp = AwpEnvironment.getInstance();
        System.out.println("getAwpExtension: " + awp.getAwpExtension(AwpHost.webView()));
        System.out.println("getSharedStatics: " + awp.getSharedStatics());
        awp.setAwpDebuggingEnabled(true);
        System.out.println("setAwpDebuggingEnabled(true): done");
    }
}
