/*
 * Static helpers for the Android side of the program. They read the installed package's version
 * name into a shared static field and compare it with the version and first-installation date kept
 * in ProgramInfo. They also measure the screen, loosen the thread policy, log device data and shut
 * the process down. loadVersion has to run before getVersion, pushVersion or either version check,
 * or those see the placeholder "0".
 */
package ch.miretec.ilp.android.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ch.miretec.ilp.base.text.ProgramInfo;

import java.util.Locale;

import org.apache.log4j.Logger;

public class AppUtils {

    /**
     * Holds "0" until loadVersion succeeds; a failed package lookup leaves it unchanged, so the
     * version checks then compare against "0".
     */
    private static String version = "0";
    private static Logger log = Logger.getLogger(AppUtils.class);

    public static String getVersion() {
        return version;
    }

    public static String getAndroidId(Context basis) {
        return Settings.Secure.getString(basis.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void loadVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Cannot set program version: " + e.getLocalizedMessage());
        }
    }

    public static void pushVersion() {
        ProgramInfo.setProgramVersion(getVersion());
    }

    public static void pushVersionChangeFlag() {
        ProgramInfo.recordInstallation(hasVersionChanged());
    }

    /**
     * True when the recorded first installation date is empty or the recorded version differs from
     * the loaded one; for example, recorded "1.2" against loaded "1.3" gives true.
     */
    public static boolean needsVersionUpdate() {
        if ("".equals(ProgramInfo.getFirstInstallationDate())) {
            return true;
        }
        if (!ProgramInfo.getProgramVersion().equals(getVersion())) {
            return true;
        }
        return false;
    }

    /**
     * A null installation date counts as no change here, unlike the empty-date test in
     * needsVersionUpdate. Otherwise any mismatch yields true, for example "0" after a failed
     * loadVersion against a recorded "1.3".
     */
    public static boolean hasVersionChanged() {
        if (ProgramInfo.getFirstInstallationDate() == null) {
            return false;
        }
        if (!getVersion().equals(ProgramInfo.getProgramVersion())) {
            return true;
        }
        return false;
    }

    public static double getScreenSizeInches(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Each axis is pixels divided by dots per inch: 1080 px at 480 xdpi is 2.25 in and 1920 px
        // at 480 ydpi is 4.0 in, so the diagonal is sqrt(5.0625 + 16) ≈ 4.59.
        return Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
    }

    public static boolean isSmallScreen(Context context) {
        // A diagonal of exactly 7.0 inches is not small; only smaller values are.
        return getScreenSizeInches(context) < 7.0;
    }

    public static void relaxStrictMode() {
        // Lifts every thread-policy restriction, such as disk or network access, for the calling
        // thread only.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);
    }

    public static void logSystemInfo() {
        log.info(String.format(Locale.ENGLISH, "Android System version: %s", Build.VERSION.RELEASE));
        log.info(String.format(Locale.ENGLISH, "Manufacturer: %s", Build.MANUFACTURER));
        log.info(String.format(Locale.ENGLISH, "Brand: %s", Build.BRAND));
        log.info(String.format(Locale.ENGLISH, "Product: %s", Build.PRODUCT));
        log.info(String.format(Locale.ENGLISH, "Model: %s", Build.MODEL));
        log.info(String.format(Locale.ENGLISH, "CPU: %s", Build.CPU_ABI));
    }

    public static void exitApp() {
        try {
            // An interrupt only ends the one-second pause early; the shutdown still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Noop
        }
        // Logs are flushed before System.exit(0), because the process ends there and nothing after
        // it runs.
        ProgramInfo.flushLogs();
        System.exit(0);
    }

}
