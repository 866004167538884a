/*
 * Shows or hides the current page's share menu for an applet. Both actions read an optional
 * "menus" array, keep only "shareAppMessage" and "shareTimeline", and keep their defaults when the
 * parameters are empty, lack the array, or the array has no entries. The callback gets success
 * even when there is no current page or nothing was shown or hidden.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.utils.ext.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class ShareMenuApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "showShareMenu",
            "hideShareMenu"
        )
    }

    /**
     * Any other event name leaves the callback uncalled.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> {
                showMenus(param, callback)
            }
            "hideShareMenu" -> {
                hideMenus(param, callback)
            }
        }

    }

    /**
     * Default is ["shareAppMessage"]. A non-empty "menus" with no recognised entry, e.g. ["foo"],
     * empties the list, so nothing is shown but success is still reported.
     */
    private fun showMenus(param: JSONObject, callback: ICallback) {
        val defaultItems = arrayListOf("shareAppMessage")
        if (!param.isEmpty()) {
            param.optJSONArray("menus")?.let { jsonArray ->
                val count = jsonArray.length()
                if (count > 0) {
                    // Only cleared for a non-empty array, so "menus": [] keeps the default.
                    defaultItems.clear()
                    for (index in 0 until count) {
                        val item = jsonArray.optString(index)
                        if ("shareAppMessage" == item || "shareTimeline" == item) {
                            defaultItems.add(item)
                        }
                    }
                }
            }
        }
        // One showShareMenu call covers either entry; the page is not told which names were asked
        // for.
        if (defaultItems.contains("shareAppMessage") || defaultItems.contains("shareTimeline")) {
            activity.currentPage?.showShareMenu()
        }
        callback.onSuccess(null)
    }

    /**
     * Default is both names. After filtering, an empty list is refilled with both, so ["foo"]
     * hides the menu.
     */
    private fun hideMenus(param: JSONObject, callback: ICallback) {
        val defaultItems = arrayListOf("shareAppMessage", "shareTimeline")
        if (!param.isEmpty()) {
            param.optJSONArray("menus")?.let { jsonArray ->
                val count = jsonArray.length()
                if (count > 0) {
                    defaultItems.clear()
                    for (index in 0 until count) {
                        val item = jsonArray.optString(index)
                        if ("shareAppMessage" == item || "shareTimeline" == item) {
                            defaultItems.add(item)
                        }
                    }
                }
            }
        }
        // With no recognised menu left, hide both share entries
        if (!defaultItems.contains("shareAppMessage") && !defaultItems.contains("shareTimeline")) {
            defaultItems.add("shareAppMessage")
            defaultItems.add("shareTimeline")
        }
        // Only the presence of "shareAppMessage" triggers hiding: menus ["shareTimeline"] leaves
        // the list as ["shareTimeline"], and hideShareMenu is not called.
        if (defaultItems.contains("shareAppMessage")) {
            activity.currentPage?.hideShareMenu()
        }
        callback.onSuccess(null)
    }
}
