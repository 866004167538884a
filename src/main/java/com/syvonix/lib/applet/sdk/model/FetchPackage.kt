/*
 * Holds one package entry as parsed by Gson, where each serialized key matches its property name,
 * every field may be null and only fileUrl can be reassigned after parsing.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchPackage(
        @SerializedName("fileMd5")
        val fileMd5: String?,
        @SerializedName("fileUrl")
        var fileUrl: String?,
        @SerializedName("filename")
        val filename: String?,
        @SerializedName("independent")
        val independent: Boolean?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("pages")
        val pages: List<String>?,
        @SerializedName("root")
        val root: String?
)
