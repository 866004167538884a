/*
 * Launches a mini-program by managing its domain certificates, saving applet records and choosing
 * which code package to download. For certificates, fetchDomainCrts sends the locally cached
 * domain-to-certificate map to the server, decodes and parses the reply, and saves or deletes rows
 * in the per-app table. It then calls syncDomainCrts, which reads the table back, normalizes the
 * domains, decodes the certificates and hands the list to the container. clearDomainCrts empties a
 * non-empty table and runs the same sync. loadPackage picks a package from the start page and
 * downloads the main package first when the page lives in a dependent sub-package.
 */
package com.syvonix.lib.applet.main.download

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.dao.AppletCache
import com.syvonix.lib.applet.db.dao.DatabaseHelper
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.externallib.retrofit2.Call
import com.syvonix.lib.applet.externallib.retrofit2.Callback
import com.syvonix.lib.applet.externallib.retrofit2.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletHelper
import com.syvonix.lib.applet.main.AppletStateChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.callback.AppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.framework.FrameworkManagerSync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.view.DisplayUtils
import com.syvonix.lib.applet.view.StringUtils
import com.syvonix.lib.applet.rest.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.sync.AppletInfoApi
import com.syvonix.lib.applet.utils.CertDecoder
import java.io.File

/**
 * Abstract launch state that keeps the app info and event callback. Its helpers are built lazily
 * from the activity's application, finAppConfig and finStoreConfig.
 */
internal abstract class AppletLauncher(
        activity: FinAppHomeActivity,
        val appInfo: FinAppInfo,
        val finAppletEventCallback: AppletEventCallback
) : AbsFinAppletState(activity) {

    /**
     * Read lazily, so activity.application is not touched until a helper first needs it.
     */
    private val applicationLazy = lazy { activity.application }

    /**
     * Built on the first read of finAppInfoManager, then reused, because a Lazy caches its value.
     */
    private val finAppInfoManagerLazy = lazy {
        AppletInfoApi(
                app,
                finAppConfig,
                finStoreConfig
        )
    }

    /**
     * Built on the first read of frameworkManager and reused after that. It takes the same
     * arguments as the sync variant below.
     */
    private val frameworkManagerLazy = lazy {
        FrameworkManager(
                app,
                finAppConfig,
                finStoreConfig,
                finAppletEventCallback
        )
    }

    private val frameworkManagerSyncLazy = lazy {
        FrameworkManagerSync(
                app,
                finAppConfig,
                finStoreConfig,
                finAppletEventCallback
        )
    }

    private val app get() = applicationLazy.value

    internal val finAppInfoManager: AppletInfoApi get() = finAppInfoManagerLazy.value

    internal val frameworkManager: FrameworkManager get() = frameworkManagerLazy.value

    internal val frameworkManagerSync: FrameworkManagerSync get() = frameworkManagerSyncLazy.value

    /**
     * A getter with no backing field, so every access calls DatabaseHelper.getInstance again.
     */
    val databaseManager get() = DatabaseHelper.getInstance(activity.application)

    val dbStore: AppletCache get() = databaseManager.getAppletCache()

    /**
     * Does nothing for a null or empty appId, and also when the table is already empty. In that
     * case the container is not updated. Otherwise the rows are cleared and the container gets
     * whatever the cleared table returns.
     */
    fun clearDomainCrts(appId: String?) {
        if (appId.isNullOrEmpty()) {
            return
        }
        databaseManager.getDomainCrtDao(appId).let { domainCrtRepo ->
            val list = domainCrtRepo.getDomainCrts()
            FLog.d("DownloadState", "clearDomainCrts $list")
            if (list.isNullOrEmpty()) {
                return@let
            }
            domainCrtRepo.clear()
            syncDomainCrts(appId)
        }
    }

    /**
     * Works on deep copies, so the stored rows keep their raw domain and encoded certificate. If
     * the table returns null, the container receives an empty list.
     */
    private fun syncDomainCrts(appId: String) {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val list: List<DomainCrt> = databaseManager.getDomainCrtDao(appId).getDomainCrts()?.map {
            val domainCrt = it.deepCopy()
            val domain = domainCrt.domain ?: ""
            domainCrt.domain = domain.removePrefix("http://").removePrefix("https://")
                    .substringBefore("/").substringBefore(":").substringBefore("：")
            val crt = domainCrt.crt ?: ""
            // Tries decodeKey first and falls back to decodeKeyBySMx only when the result is null
            // or blank. The response handler in fetchDomainCrts uses the opposite order.
            val source = licenseService.decodeKey(crt, crt.length)
                    .takeUnless { it.isNullOrBlank() }
                    ?: licenseService.decodeKeyBySMx(crt, crt.length)
            domainCrt.apply {
                this.crt = source
            }
        } ?: emptyList()
        FLog.d("DownloadState", "syncDomainCrts \r\n $list")
        container.setDomainCrts(appId, list)
    }

    /**
     * Returns early for an empty appId or when AppletStateChecker says certificates should be
     * skipped. The request carries the current map so the server can reply with changes.
     */
    fun fetchDomainCrts(appId: String?) {
        if (appId.isNullOrEmpty()) {
            return
        }
        if (AppletStateChecker.shouldSkipDomainCrts(finAppInfo)) {
            return
        }
        val domainCrtRepo = databaseManager.getDomainCrtDao(appId)
        // Keys a null domain as "". If two rows share a domain, associate keeps the last one. A
        // null table result sends a null map.
        val list = domainCrtRepo.getDomainCrts()?.associate {
            (it.domain ?: "") to ValidateDomainCrtValue(
                    CertDecoder.decode(it.crt) ?: "",
                    it.expired
            )
        }
        FLog.d("DownloadState", "getDomainCrts \r\n $list")
        val call = ApiServiceFactory.getApiService().getDomainCrts(
                gSon.toJson(finStoreConfig),
                DomainCrtReq(
                        appId,
                        list
                ).apply {
                    // Signs the request inside apply, after its fields are set and before the call
                    // is created.
                    generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                }
        )
        // Runs asynchronously. A transport failure is only logged and leaves the table and
        // container unchanged.
        call.enqueue(object : Callback<ApiResponse<String>> {
            override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FLog.e("DownloadState", "Service exception，domain cert request failed  " + t.localizedMessage + " ")
            }

            override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
                if (response.isSuccessful) {
                    // The !! throws if a successful response has no body.
                    response.body()!!.let { response ->
                        FLog.d("DownloadState", "getDomainCrts \r\n $response")
                        // A blank payload is dropped. Otherwise it is decoded with decodeKeyBySMx
                        // first and decodeKey as the fallback, and a blank decode result is
                        // dropped as well.
                        response.data?.takeUnless { source ->
                            source.isBlank()
                        }?.let {
                            val sourceLen = it.length
                            val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
                            var source = licenseService.decodeKeyBySMx(it, sourceLen)
                            if (source.isNullOrBlank()) {
                                source = licenseService.decodeKey(it, sourceLen)
                            }
                            source
                        }?.takeUnless { source ->
                            source.isBlank()
                        }?.let {
                            try {
                                // Bad JSON is printed and turned into null, so nothing is saved
                                // and no sync runs.
                                gSon.fromJson(it, DomainCrtListResp::class.java)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }?.let { resp ->
                                val list = resp.domains?.map {
                                    DomainCrt(
                                            appId,
                                            it.domain ?: "",
                                            it.crt ?: "",
                                            it.expired ?: false
                                    )
                                }
                                list?.let {
                                    list.forEach {
                                        // A blank certificate from the server means that domain's
                                        // cached row is deleted. Any other entry is saved.
                                        if (it.crt.isNullOrBlank()) {
                                            domainCrtRepo.deleteByDomain(it.domain)
                                        } else {
                                            domainCrtRepo.save(it)
                                        }
                                    }
                                }
                                // Runs only after a parsed reply, so the container sees the table
                                // as updated by this response.
                                syncDomainCrts(appId)
                            }
                        }
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    // Uses errorMsg, or bodyError when errorMsg is blank. The result is only
                    // logged.
                    ApiError.convert(response).let { error ->
                        val msg = error.errorMsg.let {
                            if (it.isBlank()) error.bodyError else it
                        }
                        FLog.e("DownloadState", "Service exception，domain cert request failed  " + Throwable(msg).localizedMessage + " ")
                    }
                }
            }
        })
    }

    /**
     * A "release" applet is written to the shared cache and to the per-user cache keyed by
     * finAppConfig.userId. Every other type goes only to the non-release cache.
     */
    fun saveApplet2(applet: FinApplet) {
        if (applet.appletType == "release") {
            dbStore.saveApplet(applet)
            databaseManager.getUserAppletCache().saveApplet(applet, finAppConfig.userId)
        } else {
            databaseManager.getNonReleaseAppletCache().saveApplet(applet)
        }
    }

    /**
     * When the applet opens, the loading page is hidden. If withCustomContent is set and the
     * global loading callback exists and agrees, its custom content is shown on the UI thread. The
     * handler passed to it overrides nothing.
     */
    fun prepareApplet(
            finAppInfo: FinAppInfo,
            withCustomContent: Boolean
    ) {
        openApplet(finAppInfo) {
            pageManager.hideLoadingPage(false, false)
            if (withCustomContent) {
                val appletLoadingCallback = FinAppProcessClient.appletLoadingCallback
                if (appletLoadingCallback != null && appletLoadingCallback.shouldShowCustomContent(finAppInfo)) {
                    activity.runOnUiThread(Runnable {
                        appletLoadingCallback.showCustomContent(
                                finAppInfo,
                                activity,
                                object : FinAppProcessClient.AppletCustomContentHandler() {

                                }
                        )
                    })
                }
            }
        }
    }

    /**
     * Opens the applet and shows the loading page instead of hiding it.
     */
    fun startLoading(finAppInfo: FinAppInfo) {
        openApplet(finAppInfo) {
            pageManager.showLoadingPage()
        }
    }

    /**
     * Applies the info to the container before refreshing the loading page. It is open so
     * subclasses can add steps.
     */
    open fun onAppInfoReady(finAppInfo: FinAppInfo) {
        AppletHelper.applyAppInfo(
                container,
                finAppInfo
        )
        pageManager.updateLoadingPage(false)
    }

    /**
     * Runs through the activity's "updateAppletId" AIDL call. Exceptions inside the block are
     * printed and swallowed, and the block returns null.
     */
    fun updateAppletId(codeId: String, appId: String) {
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Shows a dialog, whereas showError below uses the page manager's error view. Both pass false
     * as their first argument.
     */
    fun showErrorDialog(code: Int, title: String, message: String) {
        pageManager.showErrorDialog(false, code, title, message)
    }

    open fun showError(code: Int, title: String, message: String) {
        pageManager.showError(false, code, title, message)
    }

    /**
     * Chooses one package and downloads it through appletManager. Results and errors go to
     * callback.
     */
    fun loadPackage(
            finApplet: FinApplet,
            params: FinAppInfo.StartParams?,
            callback: FinCallback<File>
    ) {
        // The package named "__APP__" is treated as the main package.
        val entryPackage = finApplet.packages?.find {
            it?.name == "__APP__"
        }
        // Finds the package whose pages list the configured entry page path. A blank path gives
        // null.
        val entryPageEntryPackage = finApplet.packageConfig?.entryPagePath?.let {
            if (it.isNullOrBlank()) {
                null
            } else finApplet.packages?.find { pkg ->
                pkg?.pages?.contains(it) == true
            }
        }

        // Drops the leading slash from pageURL and compares the result by getPagePath with each
        // package's pages. If no page is given, the entry page's package is used.
        val pagePackage = params?.pageURL?.let {
            StringUtils.getPagePath(it.removePrefix("/"))
        }.let { strippedPage ->
            if (strippedPage.isNullOrBlank()) {
                entryPageEntryPackage
            } else {
                finApplet.packages?.find { pkg ->
                    pkg?.pages?.find {
                        StringUtils.getPagePath(it) == strippedPage
                    } != null
                }
            }
        }

        // Picks the package to download. With no page package and no main package, it reports
        // error 13001. With no page package, it loads the main package. A dependent sub-package
        // other than the main one needs the main package first. An independent package, the main
        // package itself, or a missing main package is loaded directly.
        if (pagePackage == null) {
            if (entryPackage == null) {
                callback.onError(
                        13001,
                        DisplayUtils.getString(app, R.string.fin_applet_page_not_found_notice)
                )
            } else {
                appletManager.downloadPackage(
                        finApplet,
                        entryPackage,
                        callback
                )
            }
        } else if (pagePackage.independent != true && entryPackage != null && pagePackage != entryPackage) {
            // A dependent sub-package is loaded only after the main package has loaded
            appletManager.downloadPackage(finApplet, entryPackage, object : FinSimpleCallback<File>() {
                // Runs only after the main package succeeds. The caller then receives the
                // sub-package's file, not the main package's.
                override fun onSuccess(result: File) {
                    appletManager.downloadPackage(
                            finApplet,
                            pagePackage,
                            callback
                    )
                }

                // A main-package error goes to the caller, and the sub-package is not requested.
                override fun onError(code: Int, error: String) {
                    callback.onError(code, error)
                }
            })
        } else {
            appletManager.downloadPackage(
                    finApplet,
                    pagePackage,
                    callback
            )
        }
    }
}
