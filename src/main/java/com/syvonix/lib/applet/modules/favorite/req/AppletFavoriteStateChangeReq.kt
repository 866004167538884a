/*
 * Request holding an applet id and user id that signs itself from those fields plus the inherited
 * timestamp and uuid.
 */
package com.syvonix.lib.applet.modules.favorite.req

import com.syvonix.lib.applet.utils.SignatureUtils
import com.syvonix.lib.applet.rest.model.BaseReq

data class AppletFavoriteStateChangeReq(
        val appId: String,
        val currentUserId: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Parts are passed in alphabetical key order, and the resulting sign is stored on the base
        // request.
        val sign = SignatureUtils.generate(sdkSecret, encryptionType,
                "appId=$appId",
                "currentUserId=$currentUserId",
                "timestamp=$timestamp",
                "uuid=$uuid")
        super.setSign(sign)
    }
}
