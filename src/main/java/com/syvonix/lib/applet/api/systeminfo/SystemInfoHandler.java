/*
 * Builds JSON snapshots of app, device, screen, window, setting and permission state for the
 * applet page shown in a FinAppHomeActivity. The constructor reads the values that do not change
 * during the handler's life (density, status bar height in dp, build brand and model, versions)
 * and stores them in final fields. Each public getter then reads live state on every call (current
 * page, configuration, system services) and merges it with those cached fields. Pixel sizes are
 * turned into dp by dividing by density and rounding up. Most getters catch failures and return
 * null instead of throwing, so callers must check for null.
 */
package com.syvonix.lib.applet.api.systeminfo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;

import com.syvonix.lib.applet.ext.app.DebugModeChecker;
import com.syvonix.lib.applet.view.DisplayUtils;
import com.syvonix.lib.applet.ext.display.ScreenSizeUtils;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.common.DeviceIdProvider;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.AppletPageView;
import com.syvonix.lib.applet.utils.AppContextHolder;
import com.syvonix.lib.applet.utils.CpuUtils;
import com.syvonix.lib.applet.utils.ThemeUtils;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one activity; fields set in the constructor are never recomputed, so a
 * later density or status bar change only shows up in a new handler.
 */
public class SystemInfoHandler {

    private final FinAppHomeActivity activity;
    private FinAppContext appContext;
    private final Resources resources;
    /**
     * Every dp value this class reports is a pixel value divided by this factor and rounded up
     * with Math.ceil.
     */
    private final float density; //像素密度
    /**
     * Stored in dp, not pixels, and computed once in the constructor; getSystemInfo reports 0
     * instead of this value in landscape.
     */
    private final int statusBarHeight; //状态栏高度
    private final String brand;
    private final String model;
    private final String systemVersion;
    private final String platform;
    private final String appVersion;
    private final String runtimeSdkVersion;
    /**
     * Overwritten by getAppBaseInfo, getSystemInfo and getSystemInfoSync on each call, and read
     * back right away by the same method, so it always holds the version from the latest of those
     * calls.
     */
    private String frameworkVersion;
    private HashMap<String, String> permissionMap;

    public SystemInfoHandler(FinAppHomeActivity activity) {
        this.activity = activity;
        this.appContext = activity.getAppContext();
        this.resources = activity.getResources();
        density = resources.getDisplayMetrics().density;
        // Rounding up means a partial dp counts as a whole one, e.g. 63 px at density 2.625 gives
        // exactly 24, while 64 px gives 24.38 and becomes 25.
        statusBarHeight = (int) Math.ceil(DisplayUtils.getStatusBarHeight(activity) / density);
        brand = android.os.Build.BRAND;
        model = android.os.Build.MODEL;
        systemVersion = CommonKt.getAndroidSystemVersion();
        platform = "android";
        appVersion = AppContextHolder.getAppVersion(activity);
        // Fixed string reported as runtimeSDKVersion, separate from the framework version read
        // from the app context on each call.
        runtimeSdkVersion = "2.41.7";

        permissionMap = new HashMap<>();
        initPermissionMap(permissionMap);
    }

    /**
     * Maps each result key to the manifest permission it reports; getAuthorizationStatus passes
     * the same four key and permission pairs straight to putPermissionStatus.
     */
    private void initPermissionMap(HashMap<String, String> hashMap) {
        hashMap.put("cameraAuthorized", Manifest.permission.CAMERA);
        hashMap.put("locationAuthorized", Manifest.permission.ACCESS_FINE_LOCATION);
        hashMap.put("microphoneAuthorized", Manifest.permission.RECORD_AUDIO);
        hashMap.put("phoneCalendarAuthorized", Manifest.permission.READ_CALENDAR);
    }


    /**
     * 当前页面容器已测量时返回其测量高度（dp），否则返回传入的默认高度
     */
    private int measureWindowHeight(int fallbackHeight) {
        int windowHeight = fallbackHeight;
        AppletPageView appletPageView = activity.getCurrentPage();

        if (appletPageView != null) {
            FrameLayout webContainer = appletPageView.getCurrentPageCore();
            // A measured height of 0 means the page core has not been laid out yet, so the
            // fallback is kept; otherwise e.g. 1920 px at density 3 gives 640 dp.
            if (webContainer != null && webContainer.getMeasuredHeight() > 0) {
                windowHeight = (int)Math.ceil (webContainer.getMeasuredHeight() / density);
            }
        }
        return windowHeight;
    }

    /**
     * Gives the container's navigation bar height when there is no current page or the page uses
     * the default navigation style, and 0 for a custom style; unlike the other helpers it does no
     * dp conversion here.
     */
    private int getNavBarHeight() {
        int navBarHeight = 0;
        AppletPageView appletPageView = activity.getCurrentPage();

        if (appletPageView == null) {
            navBarHeight = activity.finAppletContainer.getNavigationBarHeight();
        } else if (appletPageView.isDefaultNavigationStyle()) {
            navBarHeight = activity.finAppletContainer.getNavigationBarHeight();
        }
        return navBarHeight;
    }

    /**
     * 获取当前页面的 tab 高度（dp）
     */
    private int getTabBarHeight() {
        // Example: a 168 px tab bar at density 2.75 is 61.09, which rounds up to 62; with no
        // current page the raw height is 0, so this is 0 too.
        return (int) Math.ceil(getRawTabBarHeight() / density);
    }

    /**
     * 获取当前页面的 tab 高度（像素）
     */
    private int getRawTabBarHeight() {
        AppletPageView appletPageView = activity.getCurrentPage();
        if (appletPageView == null) {
            return 0;
        }

        return appletPageView.getTabBarHeight();
    }

    /**
     * Returns the container's tab bar config object, which the horizontal and vertical info write
     * under the tabBarHeight key.
     */
    private JSONObject getTabBarConfig() {
        return activity.finAppletContainer.getTabBarConfig();
    }


    /**
     * Returns null, after logging, if any step throws, including the debug check or the theme
     * lookup.
     */
    public JSONObject getAppBaseInfo() {

        JSONObject appBaseInfoResult;
        try {
            // 获取 framework version
            frameworkVersion = appContext.getFrameworkVersion();
            // 获取当前 app id
            String appId = appContext.getAppId();
            // 获取当前 app 是否 enableDebug
            boolean enableDebug = DebugModeChecker.isDebugEnabled(activity, appContext.getFinAppConfig(), appId);
            // 获取当前应用到多语言
            Locale locale = resolveLocale(resources.getConfiguration());
            // Produces keys like zh_CN or a bare code like en; see getLanguageCode for the
            // mapping.
            String language = getLanguageCode(locale);

            JSONObject host = new JSONObject();
            host.put("appId", appId);

            appBaseInfoResult = new JSONObject();
            appBaseInfoResult.put("SDKVersion", frameworkVersion);
            appBaseInfoResult.put("enableDebug", enableDebug);
            appBaseInfoResult.put("host", host);
            appBaseInfoResult.put("language", language);
            appBaseInfoResult.put("version", appVersion);

            // 设置 theme
            // 如果 AppConfig 此属性为 true 则去读取系统 theme
            if (appContext.getAppConfig().getDarkMode()) {
                appBaseInfoResult.put("theme", ThemeUtils.getTheme(activity));
            } else {
                // 如果 AppConfig 此属性为 false 则把读取值置为 undefined
                appBaseInfoResult.put("theme", "undefined");
            }
        } catch (Exception e) {
            // Any exception, not only JSONException, leads here, so partial results are never
            // returned.
            FLog.e("SystemInfoHandler", "appBaseInfo assemble result exception!");
            appBaseInfoResult = null;
        }

        return appBaseInfoResult;
    }

    /**
     * On failure this returns null without logging, unlike the other getters.
     */
    public JSONObject getDeviceInfo() {
        JSONObject deviceInfoResult;

        try {
            deviceInfoResult = new JSONObject();

            String deviceAbi = CpuUtils.getDeviceAbi();
            // Total memory in bytes divided by 1,048,576 with integer division, so it is whole MiB
            // rounded down, e.g. 8,053,063,680 bytes gives 7680.
            long memDeviceCap = AppContextHolder.getMemoryInfo(activity).totalMem / (1024 * 1024);
            String abi =  AppContextHolder.getAbi();
            String cpuType;
            String rawCpuType = CpuUtils.getCpuType();
            // Values shorter than two characters, such as an empty string or a single letter, are
            // reported as "undefined" instead of the raw text.
            if (TextUtils.isEmpty(rawCpuType) || rawCpuType.length() < 2) {
                cpuType = "undefined";
            } else {
                cpuType = rawCpuType;
            }

            deviceInfoResult.put("abi", abi);
            deviceInfoResult.put("deviceAbi", deviceAbi);
            deviceInfoResult.put("brand", brand);
            deviceInfoResult.put("model", model);
            deviceInfoResult.put("system", systemVersion);
            deviceInfoResult.put("platform", platform);
            deviceInfoResult.put("memorySize", memDeviceCap);
            deviceInfoResult.put("cpuType", cpuType);
        } catch (Exception e) {
            deviceInfoResult = null;
        }
        return deviceInfoResult;
    }

    /**
     * Passes through the activity's current WebView user agent object as is.
     */
    public JSONObject getUserAgent() {
        return activity.getCurrentWebViewUserAgent();
    }

    /**
     * 获取系统信息
     *
     * @return JSONObject
     */
    public JSONObject getSystemInfo() {
        JSONObject systemInfoResult;
        try {
            // 获取当前应用框架的版本
            frameworkVersion = appContext.getFrameworkVersion();
            // 获取设备信息
            Configuration configuration = resources.getConfiguration();
            // 获取当前应用到多语言
            Locale locale = resolveLocale(configuration);
            String language = getLanguageCode(locale);

            // 获取当前字体大小
            int fontSizeSetting = (int) Math.ceil(16 * configuration.fontScale);
            int screenType = DisplayUtils.getScreenOrientation(activity);

            // 0 in landscape or on a page with a custom navigation style, otherwise the cached
            // status bar height; this top feeds the safe area below.
            int windowTop = getWindowTop(screenType);
            int tabBarHeight = getTabBarHeight();
            int navBarHeight = getNavBarHeight();

            // getScreenInfo always sets windowWidth equal to screenWidth, and windowHeight is the
            // measured page height when one exists.
            JSONObject screenJsonInfo = getScreenInfo(screenType);
            int screenWidth = screenJsonInfo.optInt("screenWidth");
            int screenHeight = screenJsonInfo.optInt("screenHeight");
            int windowWidth = screenJsonInfo.optInt("windowWidth");
            int windowHeight = screenJsonInfo.optInt("windowHeight");

            // 计算安全区域
            JSONObject safeArea = new JSONObject();
            // The safe area starts below windowTop and spans the full screen width, e.g. a 780 dp
            // screen with a 25 dp top gives a height of 755.
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", windowTop);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - windowTop);

            systemInfoResult = new JSONObject();
            systemInfoResult.put("bundleId", activity.getPackageName());
            systemInfoResult.put("deviceId", new DeviceIdProvider(activity).getDeviceId());
            systemInfoResult.put("brand", brand);
            systemInfoResult.put("model", model);
            systemInfoResult.put("pixelRatio", density);
            systemInfoResult.put("language", language);
            systemInfoResult.put("version", appVersion);
            systemInfoResult.put("appVersion", appVersion);
            systemInfoResult.put("system", systemVersion);
            systemInfoResult.put("platform", platform);
            systemInfoResult.put("fontSizeSetting", fontSizeSetting);
            systemInfoResult.put("SDKVersion", frameworkVersion);
            systemInfoResult.put("runtimeSDKVersion", runtimeSdkVersion);
            systemInfoResult.put("inFinChat", true);
            systemInfoResult.put("windowHeight", windowHeight);
            systemInfoResult.put("windowWidth", windowWidth);
            systemInfoResult.put("safeArea", safeArea);
            systemInfoResult.put("screenHeight", screenHeight);
            systemInfoResult.put("screenWidth", screenWidth);
            systemInfoResult.put("tabBarHeight", tabBarHeight);

            // Orientation is read again from the configuration here rather than taken from
            // screenType; in landscape the status bar height is reported as 0.
            int orientation = activity.getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                systemInfoResult.put("statusBarHeight", 0);

            }else {
                systemInfoResult.put("statusBarHeight", statusBarHeight);
            }

            systemInfoResult.put("navBarHeight", navBarHeight);

            //设置 theme
            //如果 AppConfig 此属性为 true 则去读取系统 theme
            if (appContext.getAppConfig().getDarkMode()) {
                systemInfoResult.put("theme", ThemeUtils.getTheme(activity));
            } else {
                //如果 AppConfig 此属性为 false 则把读取值置为 undefined
                systemInfoResult.put("theme", "undefined");
            }
            // Any screenType other than landscape is reported as "portrait".
            systemInfoResult.put("deviceOrientation", getDeviceOrientation(screenType));

            String appId = appContext.getAppId();
            // 获取 enableDebug
            boolean enableDebug = DebugModeChecker.isDebugEnabled(activity, appContext.getFinAppConfig(), appId);
            systemInfoResult.put("enableDebug", enableDebug);
            // Logs the whole result at debug level, device id included.
            FLog.d("SystemInfoHandler", "getSystemInfo:" + systemInfoResult);
        } catch (JSONException e) {
            FLog.e("SystemInfoHandler", "systemInfo assemble result exception!");
            systemInfoResult = null;
        }
        return systemInfoResult;
    }

    /**
     * 获取windowInfo
     *
     * @return JSONObject
     */
    public JSONObject getWindowInfo() {
        JSONObject windowInfoResult;

        // Unlike getSystemInfo, these reads sit outside the try block, and statusBarHeight below
        // is not zeroed in landscape.
        int screenType = DisplayUtils.getScreenOrientation(activity);
        int windowTop = getWindowTop(screenType);
        int navBarHeight = getNavBarHeight();

        JSONObject screenJsonInfo = getScreenInfo(screenType);
        int screenWidth = screenJsonInfo.optInt("screenWidth");
        int screenHeight = screenJsonInfo.optInt("screenHeight");
        int windowWidth = screenJsonInfo.optInt("windowWidth");
        int windowHeight = screenJsonInfo.optInt("windowHeight");

        try {
            // 计算安全区域
            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", windowTop);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - windowTop);


            windowInfoResult = new JSONObject();
            windowInfoResult.put("pixelRatio", density);
            windowInfoResult.put("screenWidth", screenWidth);
            windowInfoResult.put("screenHeight", screenHeight);
            windowInfoResult.put("windowWidth", windowWidth);
            windowInfoResult.put("windowHeight", windowHeight);
            windowInfoResult.put("statusBarHeight", statusBarHeight);
            windowInfoResult.put("safeArea", safeArea);
            // screenTop adds the dp status bar height to the raw value from getNavBarHeight, which
            // is 0 on pages with a custom navigation style.
            windowInfoResult.put("screenTop", statusBarHeight + navBarHeight);
        } catch (Exception e) {
            FLog.e("SystemInfoHandler", "windowInfo assemble result exception!");
            windowInfoResult = null;
        }
        return windowInfoResult;
    }

    /**
     * 获取系统信息(同步)
     *
     * @return JSONObject
     */
    public JSONObject getSystemInfoSync() {
        JSONObject systemInfoResult;
        try {
            // 获取当前应用框架的版本
            frameworkVersion = appContext.getFrameworkVersion();

            Configuration configuration = resources.getConfiguration();
            String language;
            // Unlike getSystemInfo, this reports the bare language code, e.g. "zh" or "en", and
            // "zh-CN" with a hyphen when no locale is found.
            if (configuration.getLocales().isEmpty()) {
                Locale locale = configuration.locale;
                language = locale == null ? "zh-CN" : locale.getLanguage();
            } else {
                Locale locale = configuration.getLocales().get(0);
                language = locale == null ? "zh-CN" : locale.getLanguage();
            }
            int fontSizeSetting = (int) Math.ceil(16 * configuration.fontScale);
            int screenType = DisplayUtils.getScreenOrientation(activity);
            systemInfoResult = new JSONObject();
            systemInfoResult.put("bundleId", activity.getPackageName());
            systemInfoResult.put("deviceId", new DeviceIdProvider(activity).getDeviceId());
            systemInfoResult.put("brand", brand);
            systemInfoResult.put("model", model);
            systemInfoResult.put("pixelRatio", density);
            systemInfoResult.put("language", language);
            systemInfoResult.put("version", appVersion);
            systemInfoResult.put("system", systemVersion);
            systemInfoResult.put("platform", platform);
            systemInfoResult.put("fontSizeSetting", fontSizeSetting);
            systemInfoResult.put("SDKVersion", frameworkVersion);
            systemInfoResult.put("runtimeSDKVersion", runtimeSdkVersion);
            systemInfoResult.put("inFinChat", true);
            // Both layouts are built on every call whatever the current orientation, so callers
            // can pick either one without asking again.
            systemInfoResult.put("horizontal", getHorizontalInfo(screenType));
            systemInfoResult.put("vertical", getVerticalInfo(screenType));

            //设置 theme
            //如果 AppConfig 此属性为 true 则去读取系统 theme
            if (appContext.getAppConfig().getDarkMode()) {
                // When dark mode is off no theme key is written at all, whereas getSystemInfo
                // writes "undefined".
                systemInfoResult.put("theme", ThemeUtils.getTheme(activity));
            }
            systemInfoResult.put("deviceOrientation", getDeviceOrientation(screenType));

            String appId = appContext.getAppId();
            // 获取 enableDebug
            boolean enableDebug = DebugModeChecker.isDebugEnabled(activity, appContext.getFinAppConfig(), appId);
            systemInfoResult.put("enableDebug", enableDebug);
            FLog.d("SystemInfoHandler", "getSystemInfoSync:" + systemInfoResult);
        } catch (JSONException e) {
            // As in getSystemInfo, only JSONException is caught; other exceptions reach the
            // caller.
            FLog.e("SystemInfoHandler", "systemInfo assemble result exception!");
            systemInfoResult = null;
        }
        return systemInfoResult;
    }


    /**
     * 横竖屏采取不同的计算
     *
     * @param screenType 横竖屏类型
     * @return JSONObject
     */
    private JSONObject getHorizontalInfo(int screenType) {
        int windowWidth;
        int windowHeight;
        // In landscape the raw height stays in pixels and the width is turned into dp; in any
        // other orientation the two axes are read the other way round, so the result has a
        // landscape shape.
        if (screenType == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            windowHeight = ScreenSizeUtils.getScreenHeight(activity);
            windowWidth = (int) Math.ceil(ScreenSizeUtils.getScreenWidth(activity) / density);
        } else { // 其他统一视为竖屏
            windowWidth = (int) Math.ceil(ScreenSizeUtils.getScreenHeight(activity) / density);
            windowHeight = ScreenSizeUtils.getScreenWidth(activity);
        }
        int screenWidth = (int) Math.ceil(windowWidth);
        // The pixel height is turned into dp only here, after the branch, e.g. 1080 px at density
        // 3 gives 360.
        int screenHeight = (int) Math.ceil(windowHeight / density);

        // When the page core is laid out its measured height replaces this value, so horizontal
        // and vertical then report the same windowHeight.
        windowHeight = measureWindowHeight(screenHeight);

        // 计算安全区域
        JSONObject safeArea = new JSONObject();
        try {
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            // The safe area top is always the status bar height here, whatever the navigation
            // style, unlike getWindowTop.
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();

        JSONObject horizontalInfo = new JSONObject();
        try {
            horizontalInfo.put("windowHeight", windowHeight);
            horizontalInfo.put("windowWidth", screenWidth);
            horizontalInfo.put("safeArea", safeArea);
            horizontalInfo.put("screenHeight", screenHeight);
            horizontalInfo.put("screenWidth", screenWidth);
            // The tabBarHeight key holds the container's tab bar config JSON from getTabBarConfig.
            horizontalInfo.put("tabBarHeight", getTabBarConfig());
            horizontalInfo.put("statusBarHeight", statusBarHeight);
            horizontalInfo.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return horizontalInfo;
    }

    public JSONObject getSystemSetting() {

        JSONObject systemSetting = new JSONObject();
        try {
            // Bluetooth state is only read when the package holds the BLUETOOTH permission and a
            // default adapter exists; otherwise it stays false.
            int permissionCheckStatus = activity.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH, activity.getPackageName());
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean bluetoothEnabled = false;

            if( null != adapter && permissionCheckStatus == PackageManager.PERMISSION_GRANTED){
                bluetoothEnabled = adapter.isEnabled();
            }

            int screenType = DisplayUtils.getScreenOrientation(activity);
            // The system services are looked up through the application context rather than the
            // activity.
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            boolean locationEnabled = isLocationEnabled(activity.getApplicationContext());

            systemSetting.put("bluetoothEnabled", bluetoothEnabled);
            systemSetting.put("locationEnabled", locationEnabled);
            systemSetting.put("wifiEnabled", wifiEnabled);
            systemSetting.put("deviceOrientation", getDeviceOrientation(screenType));
        } catch (Throwable t) {
            FLog.e("SystemInfoHandler", "assemble system setting info failed.");
            return null;
        }

        return systemSetting;
    }

    /**
     * Prefers the first entry of the locale list and falls back to configuration.locale when the
     * list is empty; a null configuration gives null.
     */
    private Locale resolveLocale(Configuration configuration) {
        if (configuration == null) {
            return null;
        }
        return configuration.getLocales().isEmpty()
                ? configuration.locale
                : configuration.getLocales().get(0);
    }

    /**
     * zh with country CN gives zh_CN, TW gives zh_TW, and any other or empty country, e.g. zh-SG,
     * gives zh_HK; other languages return just the code, e.g. en_US gives "en"; a null locale
     * gives zh_CN.
     */
    private String getLanguageCode(Locale displayLocale) {
        if (displayLocale != null) {
            if (displayLocale.getLanguage().equals("zh")) {
                if (displayLocale.getCountry().equalsIgnoreCase("CN")) {
                    return "zh_CN";
                } else if (displayLocale.getCountry().equalsIgnoreCase("TW")) {
                    return "zh_TW";
                } else {
                    return "zh_HK";
                }
            } else {
                return displayLocale.getLanguage();
            }
        }
        return "zh_CN";
    }

    /**
     * Notification state is read through NotificationManagerCompat, and the four runtime
     * permissions are checked against this package.
     */
    public JSONObject getAuthorizationStatus() {
        try {
            JSONObject jsonObject = new JSONObject();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            // Reports whether notifications are enabled for the app as a whole, not per channel.
            if (notificationManagerCompat.areNotificationsEnabled()) {
                jsonObject.put("notificationAuthorized", "authorized");
            } else {
                jsonObject.put("notificationAuthorized", "denied");
            }
            // 以下权限固定返回 undefined
            jsonObject.put("albumAuthorized", "undefined");
            jsonObject.put("bluetoothAuthorized", "undefined");
            jsonObject.put( "locationReducedAccuracy", "undefined");
            jsonObject.put("notificationAlertAuthorized", "undefined");
            jsonObject.put( "notificationBadgeAuthorized", "undefined");
            jsonObject.put( "notificationSoundAuthorized", "undefined");
            // Each call writes authorized, denied or the fallback string for one manifest
            // permission.
            putPermissionStatus("cameraAuthorized", Manifest.permission.CAMERA, jsonObject);
            putPermissionStatus("locationAuthorized", Manifest.permission.ACCESS_FINE_LOCATION, jsonObject);
            putPermissionStatus("microphoneAuthorized", Manifest.permission.RECORD_AUDIO, jsonObject);
            putPermissionStatus("phoneCalendarAuthorized", Manifest.permission.READ_CALENDAR, jsonObject);
            return jsonObject;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the dp offset of the content top: 0 in landscape, 0 on a page with a custom
     * navigation style, else the cached status bar height.
     */
    private int getWindowTop(int screenType) {
        if (screenType == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            return 0;
        } else {
            AppletPageView appletPageView = activity.getCurrentPage();
            if (appletPageView == null) {
                return statusBarHeight;
            } else if (appletPageView.isDefaultNavigationStyle()) {
                return statusBarHeight;
            } else {
                return 0;
            }
        }
    }

    /**
     * checkPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED, so the last branch
     * only runs for any other value; a failed put is printed and the key is left out.
     */
    private void putPermissionStatus(String key, String permissionInManifest, JSONObject obj) {
        int permissionResult = activity.getPackageManager().checkPermission(permissionInManifest, activity.getPackageName());
        try {
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                obj.put(key, "authorized");
            } else if (permissionResult == PackageManager.PERMISSION_DENIED) {
                obj.put(key, "denied");
            } else {
                obj.put(key, "not_determinded");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取window信息
     *
     * @param screenType 横竖屏类型
     * @return JSONObject
     */
    public JSONObject getScreenInfo(int screenType) {
        int windowWidth;
        int windowHeight;
        // 不区分横竖屏，统一按屏幕宽高计算
        windowHeight = ScreenSizeUtils.getScreenHeight(activity);
        windowWidth = (int) Math.ceil(ScreenSizeUtils.getScreenWidth(activity) / density);

        int screenWidth = (int) Math.ceil(windowWidth);
        int screenHeight = (int) Math.ceil(windowHeight / density);

        // Uses the laid out page height when one exists, else the full screen height in dp.
        windowHeight = measureWindowHeight(screenHeight);

        JSONObject screenInfo = null;
        try {
            screenInfo = new JSONObject()
                    .put("screenWidth", screenWidth)
                    .put("screenHeight", screenHeight)
                    .put("windowWidth", screenWidth)
                    .put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null when building the object fails; getSystemInfo and getWindowInfo read
            // from this result right away.
            return null;
        }
        return screenInfo;
    }

    /**
     * Location counts as on when either the GPS or the network provider is enabled, e.g. network
     * only still gives true.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;
    }

    /**
     * 竖屏窗口参数
     *
     * @param screenType 横竖屏类型
     * @return JSONObject
     */
    private JSONObject getVerticalInfo(int screenType) {
        int windowWidth;
        int windowHeight;
        // Mirror of getHorizontalInfo: here landscape swaps the axes and any other orientation
        // keeps them, so the result has a portrait shape.
        if (screenType == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            windowHeight = ScreenSizeUtils.getScreenWidth(activity);
            windowWidth = (int) Math.ceil(ScreenSizeUtils.getScreenHeight(activity) / density);
        } else { // 其他统一视为竖屏
            windowHeight = ScreenSizeUtils.getScreenHeight(activity);
            windowWidth = (int) Math.ceil(ScreenSizeUtils.getScreenWidth(activity) / density);
        }

        int screenWidth = (int) Math.ceil(windowWidth);
        int screenHeight = (int) Math.ceil(windowHeight / density);

        // Same measured-height rule as in getHorizontalInfo, so a laid out page gives the same
        // windowHeight in both layouts.
        windowHeight = measureWindowHeight(screenHeight);

        // 计算安全区域
        JSONObject safeArea = new JSONObject();
        try {
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();

        JSONObject verticalInfo = new JSONObject();
        try {
            verticalInfo.put("windowHeight", windowHeight);
            verticalInfo.put("windowWidth", screenWidth);
            verticalInfo.put("safeArea", safeArea);
            verticalInfo.put("screenHeight", screenHeight);
            verticalInfo.put("screenWidth", screenWidth);
            // As in getHorizontalInfo, the tabBarHeight key holds the tab bar config JSON, not a
            // number.
            verticalInfo.put("tabBarHeight", getTabBarConfig());
            verticalInfo.put("statusBarHeight", statusBarHeight);
            verticalInfo.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return verticalInfo;
    }

    /**
     * 获取系统横竖屏类型
     *
     * @param screenType 横竖屏类型
     * @return screenType String
     */
    private String getDeviceOrientation(int screenType) {
        String landscape = "landscape";
        String portrait = "portrait";
        switch (screenType) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return landscape;
            default:
                return portrait;
        }
    }
}
