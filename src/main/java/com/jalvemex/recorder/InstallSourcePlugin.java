/*
 * Capacitor plugin "InstallSource" whose one method resolves the JavaScript call with the
 * installer package name, read from the package manager, and the APK region constant from the
 * build config.
 */
package com.jalvemex.recorder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports the installing package name and the APK region to the web layer.
 */
@CapacitorPlugin(name = "InstallSource")
public class InstallSourcePlugin extends Plugin {

    @PluginMethod
    public void getInstaller(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("installer", readInstaller(getContext()));
        ret.put("apkRegion", BuildConfig.APK_REGION);
        call.resolve(ret);
    }

    private static String readInstaller(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        try {
            // On Android 11 (API 30) and later the installer comes from InstallSourceInfo, and
            // older versions use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.content.pm.InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
                String name = info.getInstallingPackageName();
                // A null name becomes an empty string, so the web side always receives a string.
                return name != null ? name : "";
            }
            String name = pm.getInstallerPackageName(pkg);
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package can't be found, the result is also an empty string rather
            // than a rejected call.
            return "";
        }
    }
}
