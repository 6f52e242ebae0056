/*
 * Runs a fixed set of app and device checks and adds one SdkWarning to the public warnings list
 * for each check that fails. Each call to check clears the list first, so the list reflects only
 * the latest run. The checks cover the installer source, emulator markers in the build properties,
 * the debuggable flag, and an OS version below Android 8.0.
 */
package ru.lorvimex.tds.sdk.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import unnamed.SdkWarning;

/** The security checks of initialize, from what Android lets an app see about itself and the device. */
public final class SdkSecurityChecker {
    public final List<SdkWarning> warnings = new ArrayList<>();

    public void check(Context context) {
        warnings.clear();
        String installer;
        try {
            // From Android 11 (API 30) the installer comes from getInstallSourceInfo, and older
            // releases use getInstallerPackageName. An unknown package and an app with no recorded
            // installer both leave installer null, which raises SW02.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            installer = null;
        }
        if (installer == null) {
            warnings.add(new SdkWarning("SW02", "The app was not installed from an app store", SdkWarning.Severity.HIGH));
        }
        // Any one of these build markers is enough to flag an emulator.
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")) {
            warnings.add(new SdkWarning("SW03", "An emulator is being used to run the app", SdkWarning.Severity.HIGH));
        }
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            warnings.add(new SdkWarning("SW04", "The app is debuggable", SdkWarning.Severity.MEDIUM));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            warnings.add(new SdkWarning("SW05", "The OS version is not supported", SdkWarning.Severity.HIGH));
        }
    }
}
