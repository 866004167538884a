/*
 * Pairs a key with package script strings and the callback meant for the injection result.
 */
package com.syvonix.lib.applet.jsengine

import android.webkit.ValueCallback

data class ServiceInjectPackageJsRecord(val key: String, val packageJss: List<String>, val valueCallback: ValueCallback<String>)
