/*
 * Answers questions about the device from a static application context: unit conversion by display
 * density, screen class, which H.264 encoder sizes exist, identity strings and connectivity. Every
 * method that uses the stored context needs init to have run, else it fails on a null context; the
 * methods taking their own Context or Activity do not depend on it. The encoder checks feed
 * getRecommendedResolution, which picks between the ScreenSizes presets.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Facts about the device: display density, screen class, video encoder sizes, names and ids.
 * init must run first (the application does it at start).
 */
public abstract class DeviceInfo {

    private static Context context;

    public static void init(Context ctx) {
        // The application context is kept so that no activity is held by this static field.
        context = ctx.getApplicationContext();
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which gives 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(int px) {
        // The inverse conversion, also rounded: 100px at density 2.75 is about 36.4, which gives
        // 36.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * True for a smallest screen width of 600dp or more.
     */
    public static boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // MARK: video encoder

    /**
     * True when an H.264 encoder accepts frames of width x height.
     */
    private static boolean isEncoderSizeSupported(int width, int height) {
        // The codec list is rebuilt and scanned on every call; nothing is cached, so callers that
        // ask often pay for the full scan each time.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                // A size counts as supported when any one encoder for the type accepts it.
                if (type.equalsIgnoreCase("video/avc")
                        && info.getCapabilitiesForType(type).getVideoCapabilities().isSizeSupported(width, height)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean is4kSupported() {
        return isEncoderSizeSupported(3840, 2160);
    }

    public static boolean supportsUhd() {
        return is4kSupported();
    }

    public static boolean isFullHdSupported() {
        return isEncoderSizeSupported(1920, 1080);
    }

    public static boolean is720pSupported() {
        return isEncoderSizeSupported(1280, 720);
    }

    /**
     * The working image size: Full HD where the encoder takes it, else 720p.
     */
    public static SizeD getRecommendedResolution() {
        // There are only two outcomes, 1920x1080 or 1280x720; 4K support is not considered here.
        return isFullHdSupported() ? ScreenSizes.fullHd() : ScreenSizes.hd720();
    }

    // MARK: names and ids

    public static String getDeviceId(Context ctx) {
        // Reads the platform's ANDROID_ID setting through the given context.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Application label and version name, e.g. "Studio 1.2 (34)".
     */
    public static String getAppName() {
        String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Appends the version name and version code; if the package lookup throws, the bare
            // label is returned instead.
            return name + " " + info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            return name;
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceDescription() {
        // Starts with a line break so the block can be appended to existing text as lines of its
        // own.
        return "\nDevice: " + getDeviceName()
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nScreen: " + context.getResources().getDisplayMetrics().widthPixels + "x"
                + context.getResources().getDisplayMetrics().heightPixels
                + (isTablet() ? " tablet" : "");
    }

    /**
     * The Camera2 hardware level of the first back camera, as text ("NONE" without one).
     */
    public static String getCameraHardwareLevel(Context ctx) {
        try {
            CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            // Only the first camera facing back is examined; front and external cameras are
            // skipped, and any further back cameras are ignored.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    // UNKNOWN covers both a missing level and a value not listed in the switch;
                    // NONE means no back camera was found or the lookup threw.
                    if (level == null) {
                        return "UNKNOWN";
                    }
                    switch (level) {
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: return "LEGACY";
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED: return "LIMITED";
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL: return "FULL";
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3: return "LEVEL_3";
                        case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL: return "EXTERNAL";
                        default: return "UNKNOWN";
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing camera service or an access error, is logged and
            // reported as NONE.
            DebugLog.logException(e);
        }
        return "NONE";
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Reports whether the active network claims internet capability; it does not check that
        // the internet is actually reachable.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // MARK: screen timeout

    public static void keepScreenOn(Activity activity) {
        // The flag holds only while this activity's window is shown; clearKeepScreenOn removes it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void clearKeepScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
