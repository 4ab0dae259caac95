/*
 * Reports two versions: the fixed version of this library, and the versionName that the package
 * manager's archive parser reads from the core apk in the app's private awp dir.
 */
package com.elberia.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

/**
 * AWP的版本信息
 */
public final class AwpVersion {
    private static final String AWP_VERSION = "1.0.0";

    private AwpVersion() {
    }

    /**
     * @return 本库的版本
     */
    public static String getAwpVersion() {
        return AWP_VERSION;
    }

    /**
     * @return 已下载的awp core的版本，无法读取时返回null
     */
    public static String getAwpCoreVersion() {
        try {
            AwpEnvironment environment = AwpEnvironment.getInstance();
            File core = new File(environment.context.getDir("awp", Context.MODE_PRIVATE), "awp_core.apk");
            PackageInfo info = environment.context.getPackageManager()
                    .getPackageArchiveInfo(core.getAbsolutePath(), 0);
            return info == null ? null : info.versionName;
        } catch (Throwable e) {
            // Throwable is caught, so Errors also give null, as a missing or unparseable apk does.
            return null;
        }
    }
}
