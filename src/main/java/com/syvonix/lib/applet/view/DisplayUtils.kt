/*
 * Kotlin extension helpers on Context for screen measurements, device-type checks, dp conversion,
 * toasts, localized strings and manifest permission lookup. The car, TV, tablet and phone checks
 * all read one process-wide cached UI mode type, fetched from UiModeManager on the first call and
 * reused afterwards for any context. The status bar height comes from the platform dimen, rescaled
 * to system density, with a 25dp fallback. Several helpers behave differently when the receiver is
 * FinAppHomeActivity.
 */
package com.syvonix.lib.applet.view

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.AppContextHolder

/**
 * Only a FinAppHomeActivity receiver yields an id. Any other context throws
 * IllegalArgumentException, and a null appId fails on the non-null assertion.
 */
internal fun Context.getAppId(): String {
    return if (this is FinAppHomeActivity) {
        appContext.appId!!
    } else {
        throw IllegalArgumentException("")
    }
}

internal fun Context.getDensity(): Float {
    return resources.displayMetrics.density
}

/**
 * Set on the first getUiModeType call and never reset, so later UI mode changes in the process are
 * not seen.
 */
private var cachedUiModeType: Int? = null

internal fun getUiModeType(context: Context): Int {
    if (cachedUiModeType == null) {
        cachedUiModeType = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
    }
    return cachedUiModeType!!
}

internal fun Context.getNavigationBarHeight(): Int {
    // getIdentifier returns 0 when the dimen is absent, which yields a height of 0.
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

/**
 * 获取状态栏高度
 */
internal fun Context.getStatusBarHeight(): Int {
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        val statusBarHeight = resources.getDimensionPixelSize(resourceId)
        // The system resources' value for the same id is kept unless the rescaled app value passes
        // the 20dp check below.
        var systemBH = android.content.res.Resources.getSystem().getDimensionPixelSize(resourceId)
        val appDM = resources.displayMetrics.density
        val systemDM = android.content.res.Resources.getSystem().displayMetrics.density
        // Scale the app's value to the system density, rounding half away from zero
        val targetBH = if (appDM != systemDM) {
            // With app density 2.0, system density 3.0 and an app height of 48px, this gives 48 *
            // 3 / 2 = 72, then 72.5, truncated to 72.
            val sb = statusBarHeight * systemDM / appDM
            (if (sb >= 0) sb + 0.5f else sb - 0.5f).toInt()
        } else {
            statusBarHeight
        }
        // At system density 3.0 the threshold is 60px, and the 25dp fallback is 75.5, truncated to
        // 75.
        val dp20 = 20 * systemDM
        if (!(targetBH < dp20)) {
            systemBH = targetBH
        }
        // Fall back to 25dp when the height is implausibly small
        if (systemBH < dp20) {
            (25 * systemDM + 0.5f).toInt()
        } else {
            systemBH
        }
    } else {
        0
    }
}

private fun isCarMode(uiModeType: Int): Boolean {
    return uiModeType == Configuration.UI_MODE_TYPE_CAR
}

internal fun Context.isCar(): Boolean {
    return isCarMode(getUiModeType(this))
}

private fun isTelevisionMode(uiModeType: Int): Boolean {
    return uiModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

private fun isLargeScreen(context: Context, uiModeType: Int): Boolean {
    // Requires the normal UI mode and a screen size class of large or above.
    return uiModeType == Configuration.UI_MODE_TYPE_NORMAL &&
            (context.getResources().getConfiguration().screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

internal fun Context.isPhone(): Boolean {
    val uiModeType = getUiModeType(this)
    // Any mode other than car, television or large normal screen counts as a phone, including desk
    // or watch modes.
    return !isCarMode(uiModeType)
            && !isTelevisionMode(uiModeType)
            && !isLargeScreen(this, uiModeType)
}

internal fun Context.isRtl(): Boolean {
    val configuration = resources.configuration
    return configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}

internal fun Context.isTablet(): Boolean {
    return isLargeScreen(this, getUiModeType(this))
}

internal fun Context.isTelevision(): Boolean {
    return isTelevisionMode(getUiModeType(this))
}

internal fun Context.dpToPixelsF(dp: Number): Float {
    return dp.toFloat() * resources.displayMetrics.density
}

internal fun Context.dpToPixels(dp: Number): Int {
    // Truncates rather than rounds, so 1.5dp at density 2.75 gives 4.125 and becomes 4.
    return dpToPixelsF(dp).toInt()
}

internal fun Context.showToast(charSequence: CharSequence) {
    executeWithMainLooper {
        ToastUtils.showToast(this, charSequence)
    }
}

internal fun Context.showToast(resId: Int) {
    executeWithMainLooper {
        ToastUtils.showToast(this, resId)
    }
}

internal fun Context.getLocalString(resId: Int): String {
    // Non-Activity receivers read from AppContextHolder.appContext, falling back to the receiver
    // itself when that is null.
    val context = if (this is Activity) {
        this
    } else {
        AppContextHolder.appContext
    } ?: this
    return context.getString(resId)
}

/**
 * Does nothing when the receiver is not an Activity.
 */
internal fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

/**
 * 默认竖屏
 */
internal fun Context.getScreenOrientation(): Int {
    if (this is FinAppHomeActivity) {
        // FinAppHomeActivity uses its container's landscape state. Other contexts use the
        // configuration orientation, or portrait when resources is null.
        return finAppletContainer.getLandscapState()
    }
    return resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
}

internal fun Context.getWindowHeight(): Int {
    val metrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
    return metrics.heightPixels
}

internal fun Context.getWindowWidth(): Int {
    val metrics = DisplayMetrics()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
    return metrics.widthPixels
}

internal fun Context.isPermissionDeclared(permission: String): Boolean {
    val permissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions
    // requestedPermissions is null when the package requests none, which yields false.
    return permissions?.contains(permission) ?: false
}
