/*
 * Replaces the process's WebView implementation with an add-on core loaded from an APK. init reads
 * manifest metadata and checks the platform and ABI. If the APK and its two native libraries are
 * not ready, it starts a background task that obtains them. If they are ready, it prepends the
 * APK's dex elements to the app class loader and stores a newly built provider in WebViewFactory's
 * static provider field. Every outcome is reduced to an integer state that a worker thread posts
 * as JSON, importing legacy cookies first on success.
 */
package com.elberia.webkit;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;

import javax.net.ssl.HttpsURLConnection;

/**
 * 使用AWP环境的入口，此类为单例
 * 此类内部实现了下载awp core、安装实现类
 * 不需要应用集成自己的下载逻辑
 * 要求应用拥有网络权限
 */
@SuppressLint("StaticFieldLeak")
public final class AwpEnvironment {
    /**
     * Lazily created by getInstance; init overwrites its context, flags and URLs on every call, so
     * the last caller's Context wins.
     */
    private static AwpEnvironment instance = null;
    /**
     * Set only once init builds the provider; getSharedStatics and setAwpDebuggingEnabled look up
     * methods on it by reflection.
     */
    private Class<?> providerClass = null;
    private Object provider;
    /**
     * Cached after the first successful lookup so later calls skip getMethod.
     */
    private Method sharedStaticsMethod;
    private Method setDebuggingMethod;
    /**
     * 32-bit and 64-bit core download URLs from the manifest metadata; when empty, downloadCore
     * builds a default URL instead.
     */
    private String updateUrl;
    private String updateUrl64;
    /**
     * Package-private so ReportTask can read it; empty when the metadata could not be read.
     */
    String appId;
    Context context = null;
    /**
     * True only when the last init call ended in state 0; the getters that reach into the provider
     * check it first.
     */
    private boolean awpEnabled = false;
    /**
     * When true, downloadCore skips the network unless Wi-Fi is connected; installing from
     * external storage is still tried first.
     */
    private boolean wifiOnly = false;

    private AwpEnvironment() {
    }

    /**
     * Reads the private pathList field of a dex class loader, which holds the dexElements array
     * used in class lookup.
     */
    private static Object getPathList(BaseDexClassLoader baseDexClassLoader)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field f = BaseDexClassLoader.class.getDeclaredField("pathList");
        f.setAccessible(true);
        return f.get(baseDexClassLoader);
    }

    /**
     * The element array is read as a plain Object, so callers use java.lang.reflect.Array to size
     * and copy it.
     */
    private static Object getDexElements(Object pathList)
            throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field f = pathList.getClass().getDeclaredField("dexElements");
        f.setAccessible(true);
        return f.get(pathList);
    }

    // 将旧的WebView cookies导入CookieManager
    private static void importOldCookies(Context context) {
        // The lock file records a finished import; its presence skips the whole import, and
        // AwpCorePrepareTask deletes it so a new core triggers a fresh import.
        File cookiesLock = new File(context.getFilesDir(), "cookies.lock");
        if (!cookiesLock.exists()) {
            File oldCookiesFile = new File(context.getDir("webview", Context.MODE_PRIVATE), "Cookies");
            if (oldCookiesFile.exists()) {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(oldCookiesFile, null);
                    if (db != null) {
                        // Each row becomes one setCookie call with host_key as the URL and
                        // name=value as the cookie; other columns such as path or expiry are not
                        // carried over.
                        cursor = db.rawQuery("select * from cookies", null);
                        CookieManager cManager = CookieManager.getInstance();
                        cManager.setAcceptCookie(true);
                        while (cursor.moveToNext()) {
                            cManager.setCookie(cursor.getString(cursor.getColumnIndex("host_key")),
                                    cursor.getString(cursor.getColumnIndex("name")) + "="
                                            + cursor.getString(cursor.getColumnIndex("value")));
                        }
                        // The lock is created only after every row has been copied.
                        cookiesLock.createNewFile();
                    }
                } catch (Throwable e) {
                    // Removing the lock on any failure makes the next successful init try the
                    // import again.
                    cookiesLock.delete();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete fails on a
     * non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return;
        if (!fileOrDirectory.exists())
            return;
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    // 上报状态
    private static void sendReport(String message) {
        if (!TextUtils.isEmpty(message)) {
            HttpURLConnection urlConn = null;
            try {
                // Newlines are stripped before the body is sent as a single form-encoded POST.
                message = message.replace("\n", "");
                urlConn = openConnection("https://ping.example");
                urlConn.setConnectTimeout(1000 * 2);
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                urlConn.connect();
                OutputStream outputStream = urlConn
                        .getOutputStream();
                outputStream.write(message.getBytes());
                outputStream.flush();
                outputStream.close();
                // Reading the response code makes the request complete; the code itself and any
                // error are ignored, so reporting never affects the caller.
                urlConn.getResponseCode();
            } catch (Throwable e) {
            } finally {
                if (urlConn != null) {
                    try {
                        urlConn.disconnect();
                    } catch (Throwable thr) {
                    }
                }
            }
        }
    }

    private static boolean needsCoreUpdate() {
        boolean needsUpdate = false;
        try {
            String versionName = AwpVersion.getAwpCoreVersion();
            if (!TextUtils.isEmpty(versionName)) {
                if (versionName.equals("1.0.0.0")) {
                    return false;
                }
                String[] parts = versionName.split("\\.");
                if (Integer.parseInt(parts[0]) >= 3) {
                    //大于等于3的版本不需要更新
                    return false;
                }
            }
            needsUpdate = true;
        } catch (Throwable e) {
        }
        return needsUpdate;
    }

    private File getAwpDir() {
        // Requires init to have set context first.
        assert context != null;
        return context.getDir("awp", Context.MODE_PRIVATE);
    }

    /**
     * Copies the whole source through channel transfer; returns false on open or transfer failure,
     * but an error while closing is thrown as IOException.
     */
    private static boolean copyFile(File src, File dst) throws IOException {
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dst).getChannel();
            in.transferTo(0, in.size(), out);
        } catch (Throwable e) {
            return false;
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
        return true;
    }

    private boolean hasPermission(String perm) {
        try {
            // Checks the permission for this process's own pid and uid; any exception counts as
            // not granted.
            int p = context.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid());
            if (p == PackageManager.PERMISSION_GRANTED)
                return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Makes classes in the core APK visible to the app's own loader. It builds a DexClassLoader
     * for the APK and merges both element arrays into a new one. It then stores that array back
     * into the app loader's pathList. Returns false if BaseDexClassLoader is absent or any
     * reflective step fails.
     */
    private static boolean injectDexElements(String dexPath, String optimizedDirectory,
                                             Context context) {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
        } catch (Throwable te) {
            return false;
        }
        // The cast assumes the app context's loader is a PathClassLoader; otherwise the
        // ClassCastException is thrown out of this method.
        PathClassLoader pathClassLoader = (PathClassLoader) context.getClassLoader();
        DexClassLoader dexClassLoader = new DexClassLoader(dexPath, optimizedDirectory, null,
                context.getClassLoader());
        try {
            Object dexPathList_self = getPathList(pathClassLoader);
            Object dexPathList_more = getPathList(dexClassLoader);

            Object dexElements_self = getDexElements(dexPathList_self);
            Object dexElements_more = getDexElements(dexPathList_more);

            int len_self = Array.getLength(dexElements_self);
            int len_more = Array.getLength(dexElements_more);

            int all_len = len_self + len_more;
            // The merged array uses the runtime class of the app's first element, so the app must
            // have at least one dex element.
            Object all_elements = Array.newInstance(
                    Array.get(dexElements_self, 0).getClass(),
                    all_len);
            int k = 0;
            // The core's elements go first, so a class present in both is resolved from the core.
            // Example: app elements [A, B] and core element [C] become [C, A, B].
            for (int j = 0; j < len_more; j++, k++) {
                Object element = Array.get(dexElements_more, j);
                Array.set(all_elements, k, element);
            }
            for (int j = 0; j < len_self; j++, k++) {
                Object element = Array.get(dexElements_self, j);
                Array.set(all_elements, k, element);
            }

            // The pathList is fetched again and its field is overwritten in place, so the app
            // loader itself is changed for the rest of the process.
            Object pathList_self = getPathList(pathClassLoader);
            Field field = pathList_self.getClass().getDeclaredField(
                    "dexElements");
            field.setAccessible(true);
            field.set(pathList_self, all_elements);
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Passed as the optimized-output directory of the DexClassLoader; it is created on demand.
     */
    private File getCorePrivateDir() {
        final File coreDir = new File(getAwpDir(), "core_private");
        if (!coreDir.exists()) {
            coreDir.mkdir();
        }
        return coreDir;
    }

    // 打开连接
    private static HttpURLConnection openConnection(String url) throws IOException {
        URL address = new URL(url);
        HttpURLConnection connection;
        // Only an exact "http" scheme gets a plain connection; any other scheme is cast to
        // HttpsURLConnection.
        if (address.getProtocol().equals("http")) {
            connection = (HttpURLConnection) address.openConnection();
        } else {
            connection = (HttpsURLConnection) address.openConnection();
        }
        return connection;
    }

    /**
     * Chooses between the 32-bit and 64-bit core. From Marshmallow on it asks Process.is64Bit.
     * Between KitKat and Marshmallow it asks the app loader for the path of the "art" library and
     * looks for "lib64". KitKat and older, or a null path, give false.
     */
    private static boolean is64BitRuntime(Context context) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return android.os.Process.is64Bit();
                } else {
                    ClassLoader cl = context.getClassLoader();
                    Method findLibraryMethod = ClassLoader.class.getDeclaredMethod("findLibrary", String.class);
                    Object path = findLibraryMethod.invoke(cl, "art");
                    if (path != null) {
                        return ((String) path).contains("lib64");
                    }
                }
            }
        } catch (Throwable e) {
            // on any kind of error, check whether the primary ABI is arm64
            String abi = null;
            // Only reached when a check above throws: the primary ABI decides, taken from
            // SUPPORTED_ABIS on Lollipop and later and from CPU_ABI before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.SUPPORTED_ABIS.length > 0)
                    abi = Build.SUPPORTED_ABIS[0];
            } else
                abi = Build.CPU_ABI;
            if (abi != null)
                if (abi.contains("arm64")) {
                    return true;
                }
            return false;
        }
        return false;
    }


    /**
     * init treats the core as ready only when both native libraries in this directory are
     * non-empty.
     */
    private File getCoreSharedDir() {
        final File coreDir = new File(getAwpDir(), "core_shared");
        if (!coreDir.exists()) {
            coreDir.mkdir();
        }
        return coreDir;
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Connected Wi-Fi is required; a missing service or any exception counts as not
            // connected.
            if (wifiInfo != null && wifiInfo.isConnected())
                return true;
        } catch (Throwable thr) {
        }
        return false;
    }

    /**
     * Installs a core copied onto shared storage without using the network. It looks in awp/32 or
     * awp/64 under the storage root, matching the runtime bitness, and also in the hidden .awp
     * variant. Example: on a 64-bit runtime with only .awp/64/awp_core.apk present, that file is
     * copied and left where it is.
     */
    private boolean installFromExternalStorage() {
        try {
            final String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                return false;
            }
            //缺少权限
            if (!hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                return false;
            }
            //判断32/64位
            String suffix = is64BitRuntime(context) ? "awp/64" : "awp/32";
            //查找同名文件
            File rootDir = Environment.getExternalStorageDirectory();
            File visibleDir = new File(rootDir, suffix);
            File hiddenDir = new File(rootDir, "." + suffix);
            if (!visibleDir.exists() && !hiddenDir.exists()) {
                return false;
            }
            // The visible directory wins when both exist.
            File srcFile = new File(visibleDir.exists() ? visibleDir : hiddenDir, "awp_core.apk");
            if (!srcFile.exists() || srcFile.length() == 0) {
                //文件不存在或者长度为0
                return false;
            }
            //使用同名文件覆盖
            File coreFile = new File(getAwpDir(), "awp_core.apk");
            if (!coreFile.exists()) {
                coreFile.createNewFile();
            }
            boolean ret = copyFile(srcFile, coreFile);
            // After a copy from the visible directory, the file moves into the hidden directory
            // and the whole visible awp tree is removed, so the next run reads the hidden copy.
            if (ret && visibleDir.exists()) {
                //复制成功后将源文件移到隐藏目录
                srcFile.renameTo(new File(hiddenDir, "awp_core.apk"));
                //删除外置awp目录
                deleteRecursive(new File(rootDir, "awp"));
            }
            return ret;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Reported 0 when the package cannot be read; init compares it with a saved time to tell
     * whether the app was updated.
     */
    private long getLastUpdateTime() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.lastUpdateTime;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * 获取AWP环境的单例
     *
     * @return AWP环境实例
     */
    public static AwpEnvironment getInstance() {
        // Creation is synchronized on the class so concurrent first calls share one instance.
        synchronized (AwpEnvironment.class) {
            if (instance == null) {
                instance = new AwpEnvironment();
            }
        }
        return instance;
    }

    private long getVersionCode() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Throwable e) {
        }
        // Falls back to 1 so the download query always carries an app version.
        return 1;
    }

    // 下载awp core
    private boolean downloadCore() {
        if (installFromExternalStorage()) {
            return true;
        }
        //wifi only && has no wifi
        if (wifiOnly && !isWifiConnected()) {
            return false;
        }
        //决定使用哪个core下载
        boolean is64 = is64BitRuntime(context);
        // A manifest URL for the matching bitness overrides the built-in one.
        String coreUri = is64 ? updateUrl64 : updateUrl;
        if (TextUtils.isEmpty(coreUri)) {
            //自带的优先级更高
            String defaultUrl = is64 ? "https://download.example/fwlink?linkid=1008" :
                    "https://download.example/fwlink?linkid=1007";
            // The query carries package name, SDK version and app version code; it is joined with
            // "&" because the default URL already contains "?".
            String query = "pkg=" + context.getPackageName() + "&awp=" + AwpVersion.getAwpVersion() + "&app=" + this.getVersionCode();
            if (defaultUrl.indexOf("?") > 0) {
                coreUri = defaultUrl + "&" + query;
            } else {
                coreUri = defaultUrl + "?" + query;
            }
        }
        if (TextUtils.isEmpty(coreUri)) {
            return false;
        }
        boolean ret = false;
        File out;
        RandomAccessFile outAccess = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            byte[] buf = new byte[16384];
            out = new File(getAwpDir(), "awp_core.apk.tmp");
            if (!out.exists()) {
                out.createNewFile();
            }
            //断点续传
            long start = out.length();
            // Redirects are followed manually so each hop gets the same headers and Range. Only a
            // 302 loops, reading Location from the previous response; any other code ends the
            // loop.
            while (true) {
                //设置参数
                if (conn == null) {
                    conn = openConnection(coreUri);
                } else {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = openConnection(location);
                }
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Referer", coreUri);
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 2.2; zh-cn;) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Range", "bytes=" + start + "-");
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
                    break;
                }
            }
            // Any reply other than 200 or 206 leaves the stream null, so ret stays false and the
            // tmp file is kept for the next attempt.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                in = conn.getInputStream();
                // Mode "rwd" writes each block's content straight to storage, so an interrupted
                // transfer leaves a usable partial file for resuming.
                outAccess = new RandomAccessFile(out, "rwd");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //服务器未续传，返回整个文件
                    start = 0;
                    outAccess.setLength(0);
                }
                outAccess.seek(start);
                int n = 0;
                while ((n = in.read(buf)) != -1) {
                    outAccess.write(buf, 0, n);
                }
            }
            // A result under 10 KiB (10240 bytes) is discarded; the rename below then fails and
            // ret is false.
            if (out.length() < 1024 * 10) {
                //有问题，删除掉
                out.delete();
            }
            // The old core is deleted before the rename, because renameTo may fail when the target
            // exists.
            File coreFile = new File(getAwpDir(), "awp_core.apk");
            if (coreFile.exists()) {
                coreFile.delete();
            }
            ret = in != null && out.renameTo(coreFile);
        } catch (Throwable e) {
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            if (outAccess != null) {
                try {
                    outAccess.close();
                } catch (Throwable ignored) {
                }
            }
            //校验文件
            try {
                // Whatever happened above, an empty core file is removed so that init never sees a
                // zero-length APK as present.
                File coreFile = new File(getAwpDir(), "awp_core.apk");
                if (coreFile.length() == 0) {
                    coreFile.delete();
                }
            } catch (Throwable ignored) {

            }
        }
        return ret;
    }

    /**
     * Initialize hooks
     *
     * @param context   A valid Context instance
     * @param wifiOnly  If enable download awpcore via wifi only
     * @return Whether webview hooks load successfully
     */
    public static boolean init(Context context, boolean wifiOnly) {
        if (context == null)
            throw new RuntimeException("FATAL: AWP needs a valid Context!");
        AwpEnvironment hook = AwpEnvironment.getInstance();
        hook.context = context;
        hook.wifiOnly = wifiOnly;
        // Reset first so a failed re-init never leaves an earlier true in place.
        hook.awpEnabled = false;
        // state sent with the report, 0 means the provider was installed
        int state;
        try {
            //load app AndroidManifest.xml metaData
            try {
                ApplicationInfo info = hook.context.getPackageManager().getApplicationInfo(hook.context.getPackageName(), PackageManager.GET_META_DATA);
                // A missing metaData bundle throws here, and the catch sets all three values to
                // empty.
                hook.appId = info.metaData.getString("AWPSDKAppID");
                hook.updateUrl = info.metaData.getString("AWPSDKUpdate");
                hook.updateUrl64 = info.metaData.getString("AWPSDKUpdate64");
            } catch (Throwable e) {
                hook.appId = "";
                hook.updateUrl = "";
                hook.updateUrl64 = "";
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                state = -2;
            } else if (isX86()) {
                state = -5;
            } else if (!Class.forName("android.webkit.WebViewProvider").isAssignableFrom(AwpWebViewProvider.class)) {
                state = -3;
            } else {
                //see if awp core has been downloaded and extracted
                File dex = new File(hook.getAwpDir(), "awp_core.apk");
                // The core counts as ready only when the APK and both native libraries are
                // non-empty; otherwise nothing is loaded this run.
                boolean got_core = dex.length() != 0
                        && new File(hook.getCoreSharedDir(), "libsogouwebview.so").length() != 0
                        && new File(hook.getCoreSharedDir(), "libsogouwebview_plat_support.so").length() != 0;
                if (!got_core) {
                    // A new preparation task starts only if none exists or the previous one has
                    // finished, so repeated init calls never run two downloads at once.
                    if (hook.prepareTask == null || hook.prepareTask.getStatus() == AsyncTask.Status.FINISHED) {
                        hook.prepareTask = hook.new AwpCorePrepareTask();
                        hook.prepareTask.execute();
                    }
                    state = 1;
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(hook.context);
                    long savedUpdateTime = sp.getLong("awp_update_time", 0);
                    long lastUpdateTime = hook.getLastUpdateTime();
                    boolean hadException = sp.getBoolean("awp_exception", false);
                    // A saved exception flag blocks loading until the app's lastUpdateTime
                    // changes. Example: flag true and both times equal gives state -4. After an
                    // app update the times differ, the flag is cleared and loading is tried again.
                    if (hadException && lastUpdateTime == savedUpdateTime) {
                        state = -4;
                    } else {
                        if (hadException) {
                            sp.edit().putBoolean("awp_exception", false).apply();
                        }

                        Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
                        Field fProvider = factoryClass.getDeclaredField("sProviderInstance");
                        fProvider.setAccessible(true);
                        Object sProviderInstance = fProvider.get(null);
                        // A non-null value means a provider was already chosen for this process,
                        // so it is left in place and state 3 is reported.
                        if (sProviderInstance != null) {
                            state = 3;
                        } else {
                            boolean inject_ok = injectDexElements(hook.getAwpDir().getAbsolutePath() + "/awp_core.apk",
                                    hook.getCorePrivateDir().getAbsolutePath(), context);
                            if (!inject_ok) {
                                state = 2;
                            } else {
                                // check whether need update
                                if (needsCoreUpdate()) {
                                    //delete downloaded files
                                    hook.deleteRecursive(hook.getAwpDir());
                                    assert hook.context != null;
                                    File webviewDir = hook.context.getDir("sogou_webview", Context.MODE_PRIVATE);
                                    //clean paks dir
                                    File paks_dir = new File(webviewDir, "paks");
                                    // The directory is created only to be deleted by the next
                                    // call.
                                    if (!paks_dir.exists()) {
                                        paks_dir.mkdir();
                                    }
                                    hook.deleteRecursive(paks_dir);
                                    //clean old awp and .awp directories
                                    final String extState = Environment.getExternalStorageState();
                                    if (Environment.MEDIA_MOUNTED.equals(extState)
                                            && hook.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                                        File externalDir = Environment.getExternalStorageDirectory();
                                        hook.deleteRecursive(new File(externalDir, "awp"));
                                        hook.deleteRecursive(new File(externalDir, ".awp"));
                                    }
                                    state = -6;
                                } else {
                                    hook.providerClass = Class
                                            .forName("com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider");
                                    Constructor<?> providerConstructor = hook.providerClass
                                            .getConstructor(Context.class, boolean.class);
                                    hook.provider = providerConstructor.newInstance(
                                            context, true);
                                    // Writing the static field makes WebViewFactory hand this
                                    // provider to every WebView created afterwards.
                                    fProvider.set(null, hook.provider);
                                    hook.awpEnabled = true;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        if (hook.awpEnabled) {
                                            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
                                            Application app = (Application) appGlobalsClass.getMethod("getInitialApplication").invoke(null);
                                            String appName = app.getPackageName();
                                            //set sPackageInfo to the app's package info
                                            Field fPackageInfo = factoryClass.getDeclaredField("sPackageInfo");
                                            fPackageInfo.setAccessible(true);
                                            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(appName, 0);
                                            fPackageInfo.set(null, packageInfo);
                                        }
                                    }
                                    state = 0;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any throwable in the steps above, including from reflection or the provider
            // constructor, ends in state -1.
            hook.provider = null;
            state = -1;
        }

        hook.awpEnabled = state == 0;
        // The report is sent off the caller's thread because it performs network and database
        // work.
        new Thread(new ReportTask(hook, state)).start();
        return hook.getAwpEnabled();
    }

    private static boolean isX86() {
        try {
            String abi;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                abi = Build.CPU_ABI;
            } else if (Build.SUPPORTED_ABIS.length > 0) {
                abi = Build.SUPPORTED_ABIS[0];
            } else {
                abi = null;
            }
            // A null ABI throws here and is caught, so it reports false.
            return abi.contains("x86");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 返回完成配置后AWP是否可用
     *
     * @return AWP是否可用
     */
    public final boolean getAwpEnabled() {
        return awpEnabled;
    }

    /**
     * 获取AwpExtension对象
     *
     * @param webView 一个WebView。
     * @return 当AWP环境可用时返回AwpExtension对象，否则返回null
     */

    public final AwpExtension getAwpExtension(WebView webView) {
        try {
            // The WebView's private mProvider is cast to AwpWebViewProvider; a system provider
            // fails the cast and null is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && webView != null && awpEnabled) {
                Class<?> clz = Class.forName("android.webkit.WebView");
                Field f = clz.getDeclaredField("mProvider");
                f.setAccessible(true);
                final AwpWebViewProvider provider = (AwpWebViewProvider) f.get(webView);
                return provider == null ? null : provider.getExtension();
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    /**
     * 获取AwpSharedStatics对象
     *
     * @return 当AWP环境可用时返回AwpSharedStatics对象，否则返回null
     */

    public final AwpSharedStatics getSharedStatics() {
        try {
            // Needs both a successful init and a loaded provider class; the method is found by
            // name on that class.
            if (awpEnabled && providerClass != null) {
                if (sharedStaticsMethod == null)
                    sharedStaticsMethod = providerClass.getMethod("getSharedStatics");
                return (AwpSharedStatics) sharedStaticsMethod.invoke(provider);
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    /**
     * 调用{@link android.webkit.WebView#setWebContentsDebuggingEnabled(boolean)}
     *
     * @param enabled 是否允许WebContents Debug
     */
    public final void setAwpDebuggingEnabled(boolean enabled) {
        // If the lookup or call throws, including when no provider class is set, the system
        // WebView's debugging switch is used instead on KitKat and later.
        try {
            if (setDebuggingMethod == null)
                setDebuggingMethod = providerClass.getMethod("setWebContentsDebuggingEnabled", boolean.class);
            setDebuggingMethod.invoke(provider, enabled);
        } catch (Throwable e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }

    /**
     * Runs the background half of init on the AsyncTask executor. It obtains the APK if missing,
     * removes a stale optimized dex and the cookie lock, injects the APK and constructs the
     * provider once. The finally block then backs up the APK to shared storage.
     */
    private class AwpCorePrepareTask extends AsyncTask {
        private final AwpEnvironment environment = AwpEnvironment.this;

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                File dexPath = new File(environment.getAwpDir(), "awp_core.apk");
                if (dexPath.length() == 0) {
                    //execute & wait
                    if (!environment.downloadCore()) {
                        Log.e("AwpEnvironment", "Failed to download AWP Core ");
                        return null;
                    }
                }
                // delete old core
                File oldCoreFile = new File(
                        environment.getCorePrivateDir(), "awp_core.dex");
                // If the stale optimized dex cannot be deleted, the task stops before injecting.
                if (oldCoreFile.exists()) {
                    boolean deleted = oldCoreFile.delete();
                    if (!deleted) {
                        Log.e("AwpEnvironment", "Failed to delete old AWP Core ");
                        return null;
                    }
                }
                //delete cookies lock
                File cookiesLock = new File(environment.context.getFilesDir(), "cookies.lock");
                if (cookiesLock.exists()) {
                    cookiesLock.delete();
                }
                // A failed inject deletes the APK and both core directories, so the next init
                // starts from scratch.
                if (!injectDexElements(environment.getAwpDir()
                                .getAbsolutePath() + "/awp_core.apk",
                        environment.getCorePrivateDir()
                                .getAbsolutePath(), environment.context)) {
                    environment.deleteRecursive(dexPath);
                    environment.deleteRecursive(environment.getCorePrivateDir());
                    environment.deleteRecursive(environment.getCoreSharedDir());
                    return null;
                }
                //force load provider
                Class<?> providerClazz = Class.forName("com.sogou.com.android.webview.chromium.WebViewChromiumFactoryProvider");
                Constructor<?> providerConstructor = providerClazz.getConstructor(Context.class, boolean.class);
                // The instance is discarded; only init's later run stores a provider in
                // WebViewFactory.
                providerConstructor.newInstance(environment.context, true);
            } catch (Throwable e) {

            } finally {
                try {
                    final String state = Environment.getExternalStorageState();
                    File coreFile = new File(environment.getAwpDir(), "awp_core.apk");
                    if (Environment.MEDIA_MOUNTED.equals(state) && environment.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        // The backup needs a mounted volume, write permission, a non-empty core
                        // and more usable space than its size.
                        if (coreFile.exists() && coreFile.length() != 0 &&
                                Environment.getExternalStorageDirectory().getUsableSpace() > coreFile.length()) {
                            // save the core
                            File dexdir;
                            if (!is64BitRuntime(environment.context)) {
                                dexdir = new File(Environment.getExternalStorageDirectory(), ".awp/32");
                            } else {
                                dexdir = new File(Environment.getExternalStorageDirectory(), ".awp/64");
                            }
                            if (!dexdir.exists()) {
                                dexdir.mkdirs();
                            }
                            File backupFile = new File(dexdir, "awp_core.apk");
                            // An existing non-empty backup is kept, so only the first successful
                            // core is copied.
                            if (backupFile.length() == 0) {
                                backupFile.createNewFile();
                                copyFile(coreFile, backupFile);
                            }
                        }
                    }
                } catch (Throwable e) {

                }
            }
            return null;
        }
    }

    // 上报初始化状态，成功时先导入旧cookies
    private static class ReportTask implements Runnable {
        private AwpEnvironment environment;
        private int state;

        ReportTask(AwpEnvironment environment, int state) {
            this.environment = environment;
            this.state = state;
        }

        @Override
        public void run() {
            try {
                // Cookies are imported only after a successful install.
                if (state == 0) {
                    importOldCookies(environment.context);
                }
                JSONObject jbody = new JSONObject();
                jbody.put("awp-androidmodel", Build.MODEL);
                environment.context.getContentResolver();
                // The device id field is always sent as an empty string.
                jbody.put("awp-androidid", "");
                jbody.put("awp-androidversion", Build.VERSION.SDK_INT);
                jbody.put("awp-packagename", environment.context.getPackageName());
                PackageManager pm = environment.context.getPackageManager();
                jbody.put("awp-appname",
                        (String) pm.getApplicationLabel(pm.getApplicationInfo(environment.context.getPackageName(), 0)));
                // A null or empty app id is sent as "".
                jbody.put("awp-appid", !TextUtils.isEmpty(environment.appId) ? environment.appId : "");
                jbody.put("awp-version", AwpVersion.getAwpVersion());
                jbody.put("awp-state", state);
                sendReport(jbody.toString());
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Held so init can tell whether a preparation task is still running.
     */
    private AwpCorePrepareTask prepareTask;
}
