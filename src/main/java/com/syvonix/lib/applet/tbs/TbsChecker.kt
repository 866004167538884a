package com.syvonix.lib.applet.tbs

// Tells whether the Tencent X5 (TBS) WebView SDK is on the classpath.
class TbsChecker {
    /**
     * Asks the class loader for the X5 WebView class without starting the SDK. Any exception,
     * including ClassNotFoundException, means TBS is unavailable. Errors such as a linkage failure
     * are not Exceptions and still propagate.
     */
    fun isTbsAvailable() =
            try {
                Class.forName("com.tencent.smtt.sdk.WebView")
                true
            } catch (e: Exception) {
                false
            }
}
