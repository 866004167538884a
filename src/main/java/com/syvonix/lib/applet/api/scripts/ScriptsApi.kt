/*
 * Loads the text of the script files listed in "paths" through the runtime's file system and
 * returns it, in order, inside a success response; the callback overload does nothing.
 */
package com.syvonix.lib.applet.api.scripts

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONArray
import org.json.JSONObject

class ScriptsApi(private val activity: FinAppHomeActivity) : SyncApi(activity) {
    override fun apis(): Array<String> {
        return arrayOf(
            "loadJsFiles"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {

    }

    /**
     * The event name is not checked. A missing or non-array "paths" returns null. Unreadable paths
     * are skipped, so ["a.js","b.js"] with only a.js readable gives one script.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        val paths = param.optJSONArray("paths")
        if (paths != null) {
            val scriptItems = JSONArray()
            for (i in 0 until paths.length()) {
                val fs =
                    activity.finAppletContainer.getAppRuntime().getFileSystem()
                val path = paths.optString(i)
                val scriptContent = fs.readFile(path)
                if (scriptContent != null) {
                    scriptItems.put(scriptContent)
                }
            }
            val response = getSuccessRes(event)
            // When no path could be read, the success response is sent without a "scripts" key
            // rather than with an empty array.
            if (scriptItems.length() != 0) {
                response.put("scripts", scriptItems)
            }
            return response.toString()
        }
        return null
    }
}
