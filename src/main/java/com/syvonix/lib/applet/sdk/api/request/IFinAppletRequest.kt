package com.syvonix.lib.applet.sdk.api.request

/**
 * A request to start the applet appId with its start parameters.
 */
class IFinAppletRequest private constructor(val appId: String) {
    var startParams: Map<String, Any>? = null
        /**
         * Only setStartParams changes it; null clears earlier parameters.
         */
        private set

    /**
     * Returns this for chaining, e.g. fromAppId("demo").setStartParams(params).
     */
    fun setStartParams(startParams: Map<String, Any>?): IFinAppletRequest {
        this.startParams = startParams
        return this
    }

    companion object {
        @JvmStatic
        fun fromAppId(appId: String) = IFinAppletRequest(appId)
    }
}
