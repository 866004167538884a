/*
 * Converts applet metadata in both directions between the SDK fetch model and the stored and REST
 * models. toFinStoreApp nests the flat FetchAppletInfo fields into a FinStoreApp, packing
 * packages, config, domains, menus and APIs inside CustomData. toFetchAppletInfo goes the other
 * way. It reads most fields straight from a FinApplet, but takes domains, menus, APIs and extInfo
 * from a FinStoreApp JSON string kept in the applet's info map, which parseFinStoreApp decodes.
 * The two directions are not exact inverses: only the reverse path rewrites page paths and drops
 * null menu items.
 */
package com.syvonix.lib.applet.convert

import com.syvonix.lib.applet.core.utils.normalize
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.rest.model.Api
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.CustomData
import com.syvonix.lib.applet.rest.model.Domain
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PackageConfig
import com.syvonix.lib.applet.rest.model.SourceFile
import com.syvonix.lib.applet.rest.model.WechatLoginInfo
import com.syvonix.lib.applet.sdk.model.FetchApi
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchMenuInfoItem
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.sdk.model.FetchPackageConfig
import com.syvonix.lib.applet.sdk.model.FetchWechatLoginInfo

/**
 * Builds the store model by copying fields positionally, passing null for every slot the fetch
 * model has no value for, so the argument order in the FinStoreApp call must match its constructor
 * exactly.
 */
fun toFinStoreApp(fetchAppletInfo: FetchAppletInfo): FinStoreApp {
    val appId = fetchAppletInfo.appId
    val appName = fetchAppletInfo.appName
    val appDescription = fetchAppletInfo.appDescription
    val packageMd5 = fetchAppletInfo.fileMd5
    // A null package list stays null rather than becoming empty, and page paths are copied
    // unchanged.
    val packages = fetchAppletInfo.packages?.map {
        Package(
            it.fileMd5,
            it.fileUrl,
            it.filename,
            it.independent,
            it.name,
            it.pages,
            it.root
        )
    }
    val packageConfig = fetchAppletInfo.packageConfig?.let {
        PackageConfig(it.isLazyLoading, it.entryPagePath)
    }
    // All package data goes into a single SourceFile whose other slots stay null, so the list
    // always holds exactly one entry, even when packages and config are both null.
    val sourceFiles = listOf(SourceFile(null, null, packageMd5, null, packages, packageConfig))
    val versionDescription = fetchAppletInfo.versionDescription
    // A domain object is made when at least one list is present; for example, only a whitelist
    // gives a whitelist Domain and a null blacklist.
    val domain = if (fetchAppletInfo.whiteListDomains == null && fetchAppletInfo.blackListDomains == null) {
        null
    } else {
        AppRuntimeDomain(
            null,
            null,
            fetchAppletInfo.whiteListDomains?.let { Domain(it) },
            fetchAppletInfo.blackListDomains?.let { Domain(it) },
        )
    }

    val menuInfoItems = fetchAppletInfo.menuInfo?.map {
        MenuInfoItem(it.id, it.name, it.image, it.darkImage)
    }
    // MenuInfo is built only when the fetched menu list exists, so a missing menu stays null
    // instead of becoming an empty MenuInfo.
    val menuInfo = menuInfoItems?.let { MenuInfo(menuInfoItems) }
    
    val apiInfo = fetchAppletInfo.apiInfo?.map {
        Api(it.apiName, it.url)
    }
    val customData = CustomData(
        app_introduction = appDescription,
        appxs = sourceFiles,
        version_description = versionDescription,
        appRuntimeDomain = domain,
        menuInfo = menuInfo,
        apiInfo = apiInfo
    )
    val appVersion = fetchAppletInfo.appVersion
    val logo = fetchAppletInfo.logo
    val groupName = fetchAppletInfo.groupName
    val inGrayRelease = fetchAppletInfo.inGrayRelease
    val wechatLoginInfo = fetchAppletInfo.wechatLoginInfo?.let { wechatLoginInfo ->
        WechatLoginInfo(
            wechatOriginId = wechatLoginInfo.wechatOriginId,
            profileUrl = wechatLoginInfo.profileUrl,
            phoneUrl = wechatLoginInfo.phoneUrl,
            paymentUrl = wechatLoginInfo.paymentUrl,
            extUrls = wechatLoginInfo.extUrls?.map {
                WechatLoginInfo.WeChatLoginInfoExtUrls(
                    it.fieldName,
                    it.pageUrl
                )
            }
        )
    }
    val appTag = fetchAppletInfo.appTag
    val extInfo = fetchAppletInfo.extInfo
    val projectType = fetchAppletInfo.projectType
    return FinStoreApp(
        appId, null, appName, null, null, 1, null, null, customData, appVersion, null, logo, null,
        groupName, inGrayRelease, null, null, wechatLoginInfo, appTag, null, extInfo, projectType
    )
}

fun toFetchAppletInfo(finApplet: FinApplet): FetchAppletInfo {
    // Null when the info map has no usable finStoreApp JSON, in which case the domain lists, menu
    // list, API list and extInfo below all come out null.
    val finStoreApp = parseFinStoreApp(finApplet.info)

    // The id is kept as stored; normalizing each page path below keeps the fetch model consistent
    // with how paths are compared elsewhere.
    val appId = finApplet.id

    val appName = finApplet.name
    val appDescription = finApplet.description
    val packageMd5 = finApplet.fileMd5
    // Unlike toFinStoreApp, which keeps pages as given, this direction rewrites each page path; a
    // null pages list stays null.
    val packages = finApplet.packages?.map {
        FetchPackage(
            it.fileMd5,
            it.fileUrl,
            it.filename,
            it.independent,
            it.name,
            it.pages?.map { normalize(it) },
            it.root
        )
    }
    val packageConfig = finApplet.packageConfig?.let {
        FetchPackageConfig(it.isLazyLoading, it.entryPagePath)
    }
    val versionDescription = finApplet.versionDescription
    // Domains, menus and APIs are read only from the parsed JSON, not from FinApplet's own fields.
    val domain = finStoreApp?.customData?.appRuntimeDomain
    val whiteListDomains = domain?.whitelist?.domains
    val blackListDomains = domain?.blacklist?.domains

    val menuInfo = finStoreApp?.customData?.menuInfo
    // mapNotNull drops null entries, so the result may be shorter than the stored list but never
    // holds nulls.
    val menuList = menuInfo?.list?.mapNotNull {
        it?.let { FetchMenuInfoItem(it.id, it.name, it.image, it.darkImage) }
    }

    val apiInfo = finStoreApp?.customData?.apiInfo
    val fetchApi = apiInfo?.map { FetchApi(it.apiName, it.url) }

    val appVersion = finApplet.version
    val logo = finApplet.icon
    val groupName = finApplet.groupName
    val inGrayRelease = finApplet.inGrayRelease
    val wechatLoginInfo =
        finApplet.wechatLoginInfo?.let {
            FetchWechatLoginInfo(
                wechatOriginId = it.wechatOriginId,
                profileUrl = it.profileUrl,
                phoneUrl = it.phoneUrl,
                paymentUrl = it.paymentUrl,
                extUrls = it.extUrls?.map {
                    FetchWechatLoginInfo.WeChatLoginInfoExtUrls(
                        it.fieldName,
                        it.pageUrl
                    )
                }
            )
        }
    val appTag = finApplet.appTag
    val extInfo = finStoreApp?.extInfo
    val projectType = finApplet.projectType
    // Arguments before extInfo are positional and must follow the FetchAppletInfo constructor
    // order.
    return FetchAppletInfo(
        appId,
        appName,
        appDescription,
        packageMd5,
        packages,
        packageConfig,
        versionDescription,
        whiteListDomains,
        blackListDomains,
        menuList,
        fetchApi,
        appVersion,
        logo,
        groupName,
        inGrayRelease,
        wechatLoginInfo,
        appTag,
        extInfo = extInfo,
        projectType = projectType
    )
}

/**
 * Reads the finStoreApp entry of the map and decodes it with Gson. A null map, a missing key, a
 * non-String value or a parse error all yield null, and any exception is only printed, not
 * rethrown.
 */
private fun parseFinStoreApp(map: Map<String, Any>?): FinStoreApp? {
    return try {
        val json = map?.get("finStoreApp") as? String
        if (json != null) getGSon().fromJson(json, FinStoreApp::class.java) else null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
