/*
 * Gets the applet runtime framework for one store, downloads its archive when needed, checks it
 * and unpacks it into a directory for its version. A request goes from fetchFrameworkInfo to
 * requestFrameworkInfo, which asks a local interface handler, the encrypted API or the plain API
 * for a FrameworkInfo. Each source feeds the same onFrameworkInfo step, which validates the info
 * and asks checkFrameworkUpdate whether a usable archive is already stored. If not,
 * downloadFramework sends the transfer through finRequestManager, which reports success or failure
 * and may hand back a new request for a retry. UnzipTask then extracts the archive. All steps
 * share the per-store archives directory and the file name built by getArchiveFileName and matched
 * by matchesVersion, so those three must stay in step.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.core.ext.AsyncExt
import com.syvonix.lib.applet.core.ext.OkHttpExt
import com.syvonix.lib.applet.core.ext.ResourceExt
import com.syvonix.lib.applet.core.ext.StringExt
import com.syvonix.lib.applet.core.local.LocalInterfaceAppletHandlerManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.externallib.okhttp3.Call
import com.syvonix.lib.applet.externallib.okhttp3.Callback
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.externallib.okhttp3.Response
import com.syvonix.lib.applet.externallib.retrofit2.Call as RetrofitCall
import com.syvonix.lib.applet.externallib.retrofit2.Callback as RetrofitCallback
import com.syvonix.lib.applet.externallib.retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppletUtils
import com.syvonix.lib.applet.main.track.AppletTracker
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.api.ApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.request.FinRequest
import com.syvonix.lib.applet.rest.request.FinRequestManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.IOUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds the configuration of one store; every directory used below is derived from
 * finStoreConfig.storeName. Every tracking call is skipped when tracker is null.
 */
class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val tracker: AppletTracker? = null
) {

    /**
     * Every framework download is wrapped in a FinRequest and goes through this manager. Results
     * come back through onRequestSucceeded and onRequestFailed, and onRequestFailed may pass a
     * fresh request to the retry lambda.
     */
    private val finRequestManager by lazy {
        FinRequestManager<File>()
    }

    /**
     * Built on first use and shared by all HTTP archive downloads. Connect, read and write each
     * wait up to 100 seconds. The debug-mode settings from finAppConfig are applied before the
     * common configuration.
     */
    private val client by lazy {
        OkHttpExt.applyCommonConfig(
            OkHttpExt.applyDebugMode(
                OkHttpClient.Builder()
                    .connectTimeout(100L, TimeUnit.SECONDS)
                    .readTimeout(100L, TimeUnit.SECONDS)
                    .writeTimeout(100L, TimeUnit.SECONDS),
                finAppConfig.isDebugMode
            )
        ).build()
    }

    /**
     * Runs extraction on the AsyncTask thread pool, so extractions for separate calls can overlap.
     * The outcome reaches unzipCallback only through UnzipTask, never through onPostExecute.
     */
    fun unzipFramework(
        frameworkInfo: FrameworkInfo,
        unzipCallback: UnzipCallback?
    ) {
        UnzipTask(application, finStoreConfig, frameworkInfo, unzipCallback)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same as the overload below, with extraData set to null.
     */
    fun fetchFrameworkInfo(
        finApplet: FinApplet,
        trackFlag: Boolean,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String, Int) -> Unit
    ) {
        fetchFrameworkInfo(finApplet, trackFlag, null, onSuccess, onFailure)
    }

    /**
     * Flattens the FinApplet into plain values: nullable strings go through StringExt.orEmpty, and
     * the local-interface decision is made here once. The plain values are passed on, so the
     * callbacks further down never touch the FinApplet again.
     */
    fun fetchFrameworkInfo(
        finApplet: FinApplet,
        trackFlag: Boolean,
        extraData: Map<String, Any>?,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String, Int) -> Unit
    ) {
        requestFrameworkInfo(
            FinAppletUtils.isLocalInterfaceApplet(finApplet),
            StringExt.orEmpty(finApplet.id),
            StringExt.orEmpty(finApplet.version),
            finApplet.sequence,
            StringExt.orEmpty(finApplet.appletType),
            finApplet.inGrayRelease,
            StringExt.orEmpty(finApplet.groupId),
            StringExt.orEmpty(finApplet.frameworkVersion),
            trackFlag,
            extraData,
            onSuccess,
            onFailure
        )
    }

    /**
     * Picks one of three sources for the framework info. Every branch ends in either
     * onFrameworkInfo, which goes on to the update check, download and unzip, or a direct
     * onFailure call with a localized message and a numeric code.
     */
    private fun requestFrameworkInfo(
        isLocalInterfaceApplet: Boolean,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        trackFlag: Boolean,
        extraData: Map<String, Any>?,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String, Int) -> Unit
    ) {
        // Read once. It is used both to prefix relative download URLs and to build the URL labels
        // in error reports.
        val apiServer = finStoreConfig.apiServer
        // Shared continuation for all three sources. It checks the version first and the download
        // URL second, and only then starts the asynchronous update check, so a bad version is
        // reported as 12016 even when the URL is blank too.
        val onFrameworkInfo: (FrameworkInfo?) -> Unit = onFrameworkInfo@{ info ->
            val version = info?.version
            if (info == null || version.isNullOrBlank()) {
                onFailure.invoke(
                    ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_version_invalid),
                    12016
                )
                return@onFrameworkInfo
            }

            // Declared var because a relative URL is rewritten below before the download.
            var downUrl = info.downUrl
            if (downUrl.isBlank()) {
                onFailure.invoke(
                    ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_link_invalid),
                    12015
                )
                return@onFrameworkInfo
            }

            // The lambda runs on the AsyncExt worker that checkFrameworkUpdate uses, so the
            // download, the unzip and both callbacks below all start from that thread. needUpdate
            // is true when no stored archive fits this version or its MD5 differs.
            checkFrameworkUpdate(version, info.downMd5) { needUpdate ->
                if (needUpdate) {
                    // 相对路径时拼接服务器地址
                    if (!URLUtil.isNetworkUrl(downUrl)) {
                        downUrl = apiServer + downUrl
                    }
                    // This is the same directory that checkFrameworkUpdate scanned and that
                    // UnzipTask reads, so the new archive lands where the later steps look for it.
                    val frameworkArchivesPath =
                        StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
                    tracker?.track("download_framework_start", trackFlag)
                    // info itself is passed along so the local-handler path can store the unzip
                    // password on it before UnzipTask reads it.
                    downloadFramework(
                        isLocalInterfaceApplet,
                        info,
                        downUrl,
                        info.downMd5,
                        version,
                        info.sequence,
                        frameworkArchivesPath,
                        appId,
                        appVersion,
                        appSequence,
                        appletType,
                        inGrayRelease,
                        groupId,
                        extraData,
                        object : FinSimpleCallback<File>() {
                            // The code from the download layer is passed through unchanged. Only a
                            // null message is replaced by the generic localized download-failure
                            // text.
                            override fun onError(code: Int, error: String?) {
                                FLog.e(TAG, "downloadFramework : $code, $error")
                                onFailure.invoke(
                                    error ?: application.getString(
                                        R.string.fin_applet_error_code_download_framework_file_failed
                                    ),
                                    code
                                )
                            }

                            // Reaching this point means the file was written and, when downMd5 is
                            // non-empty, matched it. Both download paths check this before
                            // reporting success.
                            override fun onSuccess(result: File) {
                                FLog.d(TAG, "downloadFramework onSuccess")
                                tracker?.track(
                                    "download_framework_done",
                                    trackFlag,
                                    mapOf("packageSize" to result.length())
                                )
                                tracker?.track("unzip_framework_start", trackFlag)
                                // UnzipTask looks the archive up again by name in the archives
                                // directory. The File passed to this callback is used only for its
                                // size in tracking.
                                unzipFramework(info, object : UnzipCallback {
                                    override fun onFailure() {
                                        onFailure.invoke(
                                            ResourceExt.getLocalizedString(
                                                application,
                                                R.string.fin_applet_framework_unzip_failed
                                            ),
                                            13006
                                        )
                                    }

                                    override fun onSuccess() {
                                        tracker?.track(
                                            "unzip_framework_done",
                                            trackFlag,
                                            mapOf("packageSize" to result.length())
                                        )
                                        // The caller is notified before the info JSON is written.
                                        // The info is saved only on this fresh-download path,
                                        // never when an existing archive was reused.
                                        onSuccess.invoke(info)
                                        saveFrameworkInfo(application, finStoreConfig.storeName, info)
                                    }
                                })
                            }
                        }
                    )
                } else {
                    // A matching archive is already stored, but the extracted directory for this
                    // version may be missing. In that case the archive is unpacked again before
                    // success is reported.
                    if (!StorageUtil.isFrameworkUnzipped(application, finStoreConfig.storeName, version)) {
                        tracker?.track("unzip_framework_start", trackFlag)
                        unzipFramework(info, object : UnzipCallback {
                            override fun onFailure() {
                                onFailure.invoke(
                                    ResourceExt.getLocalizedString(
                                        application,
                                        R.string.fin_applet_framework_unzip_failed
                                    ),
                                    13006
                                )
                            }

                            override fun onSuccess() {
                                // packageSize is 0 here because nothing was downloaded on this
                                // path.
                                tracker?.track(
                                    "unzip_framework_done",
                                    trackFlag,
                                    mapOf("packageSize" to 0L)
                                )
                                onSuccess.invoke(info)
                            }
                        })
                        // Without this return, onSuccess would fire a second time from the line
                        // below, after the unzip had already reported.
                        return@checkFrameworkUpdate
                    }
                    onSuccess.invoke(info)
                }
            }
        }

        // Recorded before the branch, so a handler-null failure leaves a start event with no
        // matching done event.
        tracker?.track("get_framework_info_start", trackFlag)
        // The local-interface check comes first, so such applets never reach the servers, whatever
        // encryptServerData is set to.
        if (isLocalInterfaceApplet) {
            val handler =
                LocalInterfaceAppletHandlerManager.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
            if (handler == null) {
                onFailure.invoke(
                    ResourceExt.getLocalizedString(
                        application,
                        R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                    ),
                    13021
                )
            } else {
                // appType is overwritten only when appletType is non-blank; otherwise it keeps
                // whatever fromLocalInterface gave it.
                val request = IFinAppletRequest.fromLocalInterface(apiServer, appId)
                if (appletType.isNotBlank()) {
                    request.appType = FinAppletType.parse(appletType)
                }
                request.extraData = extraData
                handler.getFrameworkInfo(application, request, object : FinCallback<FetchFrameworkInfo> {
                    override fun onSuccess(result: FetchFrameworkInfo) {
                        // Only version, URL and MD5 are copied from the handler's result. Blank
                        // values are caught afterwards by onFrameworkInfo and turned into the
                        // codes 12016 and 12015.
                        val frameworkInfo = FrameworkInfo(
                            version = result.version,
                            downUrl = result.downUrl,
                            downMd5 = result.downMd5
                        )
                        tracker?.track("get_framework_info_done", trackFlag)
                        onFrameworkInfo(frameworkInfo)
                    }

                    override fun onError(code: Int, error: String?) {
                        // The handler's own code is kept, and a null message becomes an empty
                        // string. Progress updates are ignored.
                        onFailure.invoke(StringExt.orEmpty(error), code)
                    }

                    override fun onProgress(status: Int, info: String?) {
                    }
                })
            }
        } else if (finStoreConfig.encryptServerData) {
            // 加密请求时用 uuid 校验解密结果
            val uuid = UUID.randomUUID().toString()
            // Sends the whole store config serialized as JSON, an empty second argument and the
            // group id. The uuid travels with the request so that the decrypted reply can be
            // matched against it.
            ApiProvider.encryptedApi()
                .getLatestBasicPackEncrypted(
                    gSon.toJson(finStoreConfig),
                    "",
                    groupId,
                    sdkVersion = "2.41.7",
                    uuid = uuid
                )
                .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                    override fun onResponse(
                        call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                        response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                    ) {
                        // Retrofit's isSuccessful covers any HTTP 2xx status. The body is then
                        // asserted to be non-null.
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            tracker?.track("get_framework_info_done", trackFlag)
                            // Decrypts with the store's sdkSecret. A null data field, a null
                            // decrypt result or a uuid that differs from this request's all end in
                            // 12007.
                            val decryptInfo =
                                body.data?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                            if (decryptInfo != null && decryptInfo.uuid == uuid) {
                                onFrameworkInfo(decryptInfo.data)
                            } else {
                                onFailure.invoke(
                                    ResourceExt.getLocalizedString(
                                        application,
                                        R.string.fin_applet_error_code_framework_info_decrypt_failed
                                    ),
                                    12007
                                )
                            }
                        } else {
                            // For a non-2xx reply, the message used is errorMsg when it is not
                            // blank and bodyError otherwise. translateSpecificError gets 12004 and
                            // the generic framework-info text to fall back on, and the caller
                            // receives the translated message and local code.
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val errorMsg = apiError.errorMsg
                            val throwable = Throwable(if (errorMsg.isBlank()) apiError.bodyError else errorMsg)
                            FLog.e(TAG, "getFramework : ${throwable.localizedMessage}")
                            val translatedError = apiError.translateSpecificError(
                                12004,
                                ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_info_failed),
                                application
                            )
                            onFailure.invoke(
                                translatedError.getErrorMsg(application),
                                translatedError.getErrorLocalCode(application)
                            )
                            // The URL string here serves only as a label in the event record. It
                            // applies to release applets only, because of the check in
                            // reportFrameworkError.
                            reportFrameworkError(
                                appId, appVersion, appSequence, appletType, inGrayRelease, frameworkVersion, groupId,
                                "$apiServer/api/v2/mop/runtime/latest-basic-pack",
                                StringExt.orEmpty(throwable.message)
                            )
                        }
                    }

                    // A transport failure always reports the fixed code 12004 to the caller, while
                    // the raw throwable message goes only into the event record.
                    override fun onFailure(
                        call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                        t: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FLog.e(TAG, "getFramework : ${t.localizedMessage}")
                        onFailure.invoke(
                            ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_info_failed),
                            12004
                        )
                        reportFrameworkError(
                            appId, appVersion, appSequence, appletType, inGrayRelease, frameworkVersion, groupId,
                            "$apiServer/api/v2/mop/runtime/latest-basic-pack",
                            StringExt.orEmpty(t.message)
                        )
                    }
                })
        } else {
            // Same flow as the encrypted branch, but with no uuid and no decryption: body.data
            // goes straight to onFrameworkInfo, where a null value becomes 12016. Reports carry
            // the v1 label.
            ApiProvider.api()
                .getLatestBasicPack(
                    gSon.toJson(finStoreConfig),
                    "",
                    groupId,
                    sdkVersion = "2.41.7"
                )
                .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                    override fun onResponse(
                        call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                        response: RetrofitResponse<ApiResponse<FrameworkInfo>>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            tracker?.track("get_framework_info_done", trackFlag)
                            onFrameworkInfo(body.data)
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val errorMsg = apiError.errorMsg
                            val throwable = Throwable(if (errorMsg.isBlank()) apiError.bodyError else errorMsg)
                            FLog.e(TAG, "getFramework : ${throwable.localizedMessage}")
                            val translatedError = apiError.translateSpecificError(
                                12004,
                                ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_info_failed),
                                application
                            )
                            onFailure.invoke(
                                translatedError.getErrorMsg(application),
                                translatedError.getErrorLocalCode(application)
                            )
                            reportFrameworkError(
                                appId, appVersion, appSequence, appletType, inGrayRelease, frameworkVersion, groupId,
                                "$apiServer/api/v1/mop/runtime/latest-basic-pack",
                                StringExt.orEmpty(throwable.message)
                            )
                        }
                    }

                    override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FLog.e(TAG, "getFramework : ${t.localizedMessage}")
                        onFailure.invoke(
                            ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_info_failed),
                            12004
                        )
                        reportFrameworkError(
                            appId, appVersion, appSequence, appletType, inGrayRelease, frameworkVersion, groupId,
                            "$apiServer/api/v1/mop/runtime/latest-basic-pack",
                            StringExt.orEmpty(t.message)
                        )
                    }
                })
        }
    }

    /**
     * Overwrites the store's framework info file with the JSON of info. That info may carry a
     * password set by the local handler during the download.
     */
    private fun saveFrameworkInfo(
        context: Context,
        storeName: String,
        info: FrameworkInfo
    ) {
        val json = gSon.toJson(info)
        FileUtil.writeText(StorageUtil.getFrameworkInfoPath(context, storeName), json)
    }

    /**
     * Calls onComplete(true) when a download is needed. Example: for version "1.2.3", a stored
     * "framework-1.2.3-4.zip" with the same MD5 gives false, a different MD5 gives true, and no
     * stored match gives true.
     */
    fun checkFrameworkUpdate(
        frameworkVersion: String,
        downMd5: String,
        onComplete: (Boolean) -> Unit
    ) {
        FLog.d(TAG, "checkFrameworkUpdate : $frameworkVersion")
        AsyncExt.doAsync(this) {
            val frameworkArchivesPath =
                StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
            // listFiles returns null when the directory does not exist, and that case is handled
            // like an empty directory, which ends in true.
            val frameworks = File(frameworkArchivesPath).listFiles()
            if (!frameworks.isNullOrEmpty()) {
                for (framework in frameworks) {
                    // The first matching file in listing order decides the result; any later
                    // archives of the same version are never looked at.
                    if (matchesVersion(framework.name, frameworkVersion)) {
                        // With no expected MD5 there is nothing to compare, so any stored archive
                        // of the version is accepted as is.
                        if (downMd5.isEmpty()) {
                            FLog.d(TAG, "downMd5 is empty , no need to check md5")
                            onComplete(false)
                            return@doAsync
                        }
                        if (FileUtil.getMd5(framework) == downMd5) {
                            FLog.d(TAG, "A framework with the same version already exists!")
                            onComplete(false)
                        } else {
                            FLog.d(TAG, "A framework with the same version md5 check failed")
                            onComplete(true)
                        }
                        return@doAsync
                    }
                }
            }
            onComplete(true)
        }
    }

    private fun downloadFramework(
        isLocalInterfaceApplet: Boolean,
        frameworkInfo: FrameworkInfo,
        downUrl: String,
        downMd5: String,
        version: String,
        sequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        extraData: Map<String, Any>?,
        callback: FinCallback<File>
    ) {
        // Reports 12015 straight to the callback, without going through finRequestManager, so this
        // failure is never retried.
        if (downUrl.isBlank()) {
            callback.onError(
                12015,
                ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_link_invalid)
            )
            return
        }
        // Adds the SDK headers from the store config and an organId header carrying the group id.
        // The request is then bound to the final, possibly prefixed URL.
        val request = OkHttpExt.addSdkHeaders(
            Request.Builder(),
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        ).header("organId", groupId).url(downUrl).build()
        // The FinRequest pairs the URL, the HTTP request and the caller's callback. The block
        // passed to enqueue starts the actual transfer, and the manager decides when it runs.
        val finRequest = FinRequest(downUrl, request, callback)
        finRequestManager.enqueue(finRequest) {
            if (isLocalInterfaceApplet) {
                downloadWithLocalHandler(
                    frameworkInfo,
                    appletType,
                    appId,
                    downUrl,
                    downMd5,
                    extraData,
                    archivesPath,
                    version,
                    sequence,
                    finRequest,
                    callback
                )
            } else {
                downloadFrameworkFile(
                    downUrl,
                    downMd5,
                    version,
                    sequence,
                    archivesPath,
                    appId,
                    appVersion,
                    appSequence,
                    appletType,
                    inGrayRelease,
                    groupId,
                    finRequest
                )
            }
        }
    }

    /**
     * Has the local interface handler write the archive to the same file name the HTTP path would
     * use. Every outcome goes through finRequestManager, and a retry calls this method again with
     * the next request.
     */
    private fun downloadWithLocalHandler(
        frameworkInfo: FrameworkInfo,
        appletType: String,
        appId: String,
        downUrl: String,
        downMd5: String,
        extraData: Map<String, Any>?,
        archivesPath: String,
        version: String,
        sequence: Int,
        finRequest: FinRequest<File>,
        callback: FinCallback<File>
    ) {
        // Keeps every argument fixed except the request, so each retry targets the same file, URL
        // and info.
        fun retryDownload(nextFinRequest: FinRequest<File>) {
            downloadWithLocalHandler(
                frameworkInfo,
                appletType,
                appId,
                downUrl,
                downMd5,
                extraData,
                archivesPath,
                version,
                sequence,
                nextFinRequest,
                callback
            )
        }

        val handler =
            LocalInterfaceAppletHandlerManager.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
        if (handler == null) {
            // The failure goes to the request manager, which either starts a retry or passes it on
            // to the request's callback.
            finRequestManager.onRequestFailed(0, "localInterfaceAppletHandler is null", finRequest) { nextFinRequest ->
                retryDownload(nextFinRequest)
            }
            return
        }
        // Built the same way as the info request in requestFrameworkInfo, so the handler sees the
        // same app id, type and extra data for both calls.
        val request = IFinAppletRequest.fromLocalInterface(finStoreConfig.apiServer, appId)
        if (appletType.isNotBlank()) {
            request.appType = FinAppletType.parse(appletType)
        }
        request.extraData = extraData
        // Passes the info exactly as received, including a URL that has not been prefixed.
        val fetchFrameworkInfo =
            FetchFrameworkInfo(frameworkInfo.version, frameworkInfo.downUrl, frameworkInfo.downMd5)
        // Creates the archives directory before the handler writes into it; an exception thrown
        // while creating it is only logged.
        val frameworkArchivesFile =
            File(StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName))
        if (!frameworkArchivesFile.exists()) {
            try {
                frameworkArchivesFile.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Example: with version "1.2.3" and sequence 4, the target is archivesPath +
        // "/framework-1.2.3-4.zip", which is the first name UnzipTask searches for.
        val file = File(getArchiveFilePath(archivesPath, getArchiveFileName(version, sequence)))
        // 本地接口下载完成后回调解压密码
        handler.downloadFramework(application, request, fetchFrameworkInfo, file, object : FinCallback<String> {
            override fun onSuccess(result: String?) {
                // The MD5 is checked only when the server gave one; a mismatch becomes 12020 and
                // goes to the manager, which may retry.
                if (downMd5.isNotEmpty() && FileUtil.getMd5(file) != downMd5) {
                    val msg = ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_md5_failed)
                    finRequestManager.onRequestFailed(12020, msg, finRequest) { nextFinRequest ->
                        retryDownload(nextFinRequest)
                    }
                } else {
                    // The password must be stored on the shared info before success is reported,
                    // because UnzipTask reads frameworkInfo.password when it builds the unzip
                    // password.
                    frameworkInfo.password = result
                    finRequestManager.onRequestSucceeded(finRequest, file)
                }
            }

            override fun onError(code: Int, error: String?) {
                finRequestManager.onRequestFailed(code, StringExt.orEmpty(error), finRequest) { nextFinRequest ->
                    retryDownload(nextFinRequest)
                }
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
    }

    /**
     * Streams the HTTP body into the archive file. Every failure, including a bad MD5, is routed
     * through onDownloadFailed, which retries with this same method when the manager allows it.
     */
    private fun downloadFrameworkFile(
        downUrl: String,
        downMd5: String,
        version: String,
        sequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        try {
            // enqueue returns at once, and both callbacks below run later on OkHttp's dispatcher
            // threads.
            client.newCall(finRequest.request).enqueue(object : Callback {
                // A network-level failure is sent to the manager as 12023 and also recorded for
                // release applets.
                override fun onFailure(call: Call, e: IOException) {
                    val message = StringExt.orEmpty(e.message)
                    FLog.d(TAG, "onFailure message : $message")
                    onDownloadFailed(
                        12023,
                        ResourceExt.getLocalizedString(
                            application,
                            R.string.fin_applet_error_code_download_framework_file_failed
                        ),
                        downUrl, downMd5, version, sequence, archivesPath, appId, appVersion, appSequence,
                        appletType, inGrayRelease, groupId, finRequest
                    )
                    reportFrameworkError(
                        appId, appVersion, appSequence, appletType, inGrayRelease, version, groupId, downUrl, message
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FLog.d(TAG, code.toString())
                    // Only exactly 200 counts as a download; any other status, including other 2xx
                    // codes, goes to the error branch.
                    if (code == 200) {
                        val frameworkArchivesFile =
                            File(StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName))
                        if (!frameworkArchivesFile.exists()) {
                            try {
                                frameworkArchivesFile.mkdirs()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        val archiveFilePath = getArchiveFilePath(archivesPath, getArchiveFileName(version, sequence))
                        var inputStream: InputStream? = null
                        var outputStream: FileOutputStream? = null
                        var file: File? = null
                        // The try expression yields the written file or null. On an IOException
                        // the partial file is deleted, provided the File object was already
                        // created.
                        val downloadedFile: File? = try {
                            inputStream = response.body()!!.byteStream()
                            file = File(archiveFilePath)
                            outputStream = FileOutputStream(file)
                            val buffer = ByteArray(4096)
                            var length = 0
                            // read returns -1 at end of stream. Example: 10000 bytes arrive as
                            // chunks of 4096, 4096 and 1808 before the loop stops.
                            while (inputStream.read(buffer).also { length = it } >= 0) {
                                outputStream.write(buffer, 0, length)
                            }
                            outputStream.flush()
                            file
                        } catch (e: IOException) {
                            e.printStackTrace()
                            file?.delete()
                            null
                        } finally {
                            // Runs on every outcome, so both streams are closed even after a
                            // failed read or write.
                            IOUtil.closeQuietly(inputStream, outputStream)
                        }

                        if (downloadedFile == null) {
                            onDownloadFailed(
                                12023,
                                ResourceExt.getLocalizedString(
                                    application,
                                    R.string.fin_applet_error_code_download_framework_file_failed
                                ),
                                downUrl, downMd5, version, sequence, archivesPath, appId, appVersion, appSequence,
                                appletType, inGrayRelease, groupId, finRequest
                            )
                        } else if (downMd5.isNotEmpty() && FileUtil.getMd5(downloadedFile) != downMd5) {
                            onDownloadFailed(
                                12020,
                                ResourceExt.getLocalizedString(application, R.string.fin_applet_framework_md5_failed),
                                downUrl, downMd5, version, sequence, archivesPath, appId, appVersion, appSequence,
                                appletType, inGrayRelease, groupId, finRequest
                            )
                        } else {
                            onDownloadSuccess(finRequest, downloadedFile)
                        }
                    } else {
                        // Turns the HTTP error into an ApiError, falling back to 12023 and the
                        // generic download text, and passes on the translated code and message.
                        val apiError = ApiError.convert(response).translateSpecificError(
                            12023,
                            ResourceExt.getLocalizedString(
                                application,
                                R.string.fin_applet_error_code_download_framework_file_failed
                            ),
                            application
                        )
                        val errorMsg = apiError.getErrorMsg(application)
                        FLog.d(TAG, apiError.getErrorMsg(application))
                        onDownloadFailed(
                            apiError.getErrorLocalCode(application), errorMsg,
                            downUrl, downMd5, version, sequence, archivesPath, appId, appVersion, appSequence,
                            appletType, inGrayRelease, groupId, finRequest
                        )
                        reportFrameworkError(
                            appId, appVersion, appSequence, appletType, inGrayRelease, version, groupId, downUrl,
                            errorMsg
                        )
                    }
                }
            })
        } catch (e: Exception) {
            // Covers exceptions thrown while the call is being created or enqueued. These go only
            // to the manager and are not recorded as events.
            e.printStackTrace()
            FLog.d(TAG, e.localizedMessage)
            onDownloadFailed(
                12023,
                ResourceExt.getLocalizedString(application, R.string.fin_applet_error_code_download_framework_file_failed),
                downUrl, downMd5, version, sequence, archivesPath, appId, appVersion, appSequence,
                appletType, inGrayRelease, groupId, finRequest
            )
        }
    }

    /**
     * Hands the file to the manager, which completes the request; the local-handler path calls
     * onRequestSucceeded without the third argument.
     */
    private fun onDownloadSuccess(finRequest: FinRequest<File>, file: File) {
        finRequestManager.onRequestSucceeded(finRequest, file, 10L)
    }

    /**
     * Carries every download argument so that a retry can call downloadFrameworkFile again with
     * the manager's next request. The HTTP path therefore never switches to the local handler.
     */
    private fun onDownloadFailed(
        code: Int,
        message: String,
        downUrl: String,
        downMd5: String,
        version: String,
        sequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.onRequestFailed(code, message, finRequest) { nextFinRequest ->
            downloadFrameworkFile(
                downUrl,
                downMd5,
                version,
                sequence,
                archivesPath,
                appId,
                appVersion,
                appSequence,
                appletType,
                inGrayRelease,
                groupId,
                nextFinRequest
            )
        }
    }

    /**
     * Examples: ("1.2.3", 4) gives "framework-1.2.3-4.zip", ("1.2.3", -2) gives
     * "framework-1.2.3-0.zip", and ("1.2.3", null) gives "framework-1.2.3.zip".
     */
    fun getArchiveFileName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) {
            "framework-$frameworkVersion.zip"
        } else {
            "framework-$frameworkVersion-${Math.max(sequence, 0)}.zip"
        }
    }

    /**
     * Joins the two parts with one slash, so an archivePath that already ends in a slash yields a
     * double slash.
     */
    fun getArchiveFilePath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    // 仅上报正式版小程序的失败事件
    private fun reportFrameworkError(
        appId: String,
        appVersion: String,
        appSequence: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        error: String
    ) {
        // The comparison is exact and case-sensitive, so only the string "release" gets past it.
        if (appletType != "release") {
            return
        }
        // Stamped with the current wall-clock time. The store's apiServer is sent alongside the
        // specific URL label.
        eventRecorder.recordFrameworkFailure(
            appId,
            appVersion,
            appSequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            url,
            error,
            System.currentTimeMillis()
        )
    }

    /**
     * Carries no details; callers see only whether extraction succeeded.
     */
    interface UnzipCallback {
        fun onFailure()
        fun onSuccess()
    }

    /**
     * An inner class, so it can use the enclosing getArchiveFileName. The varargs parameters are
     * never read, and the task is started without arguments.
     */
    private inner class UnzipTask(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: UnzipCallback?
    ) : AsyncTask<String?, Void?, Boolean>() {

        /**
         * Both paths are resolved when the task is constructed, on the caller's thread, before
         * doInBackground starts.
         */
        private val frameworkDirPath =
            StorageUtil.getFrameworkDir(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath
        private val unzipDir = StorageUtil.getFrameworkArchivesPath(context, finStoreConfig.storeName)

        override fun doInBackground(vararg params: String?): Boolean {
            val unzipDirFile = File(unzipDir)
            val unzipFileList = unzipDirFile.listFiles()
            // The archive of this version and sequence comes first, then any archive of this version;
            // an archive of another version is never taken.
            var unzipFile =
                if (unzipDirFile.exists() && !unzipFileList.isNullOrEmpty()) {
                    // Example: version "1.2.3" with sequence 4 tries "framework-1.2.3-4.zip"
                    // first, then any name that matchesVersion accepts. A blank version takes the
                    // first file in listFiles order, which the platform does not sort.
                    if (frameworkInfo.version.isNotBlank()) {
                        unzipFileList.find { it.name == getArchiveFileName(frameworkInfo.version, frameworkInfo.sequence) }
                            ?: unzipFileList.find { matchesVersion(it.name, frameworkInfo.version) }
                    } else {
                        unzipFileList[0]
                    }
                } else {
                    null
                }
            return if (unzipFile != null) {
                FLog.d(TAG, "unzip start")
                // The password comes from StringExt.resolveZipPassword, given the password a local
                // handler may have set and the MD5 string of "miniprogram" followed by the
                // version. The listener forwards the result to the callback.
                ZipUtils.unzip(
                    unzipFile.absolutePath,
                    frameworkDirPath,
                    StringExt.resolveZipPassword(
                        frameworkInfo.password,
                        MD5Utils.getMD5String("miniprogram${frameworkInfo.version}")
                    ),
                    null,
                    null,
                    object : UnzipListener {
                        override fun onFailure(s: String?) {
                            FLog.d(TAG, "onFailure : $s")
                            callback?.onFailure()
                        }

                        override fun onStarted() {
                            FLog.d(TAG, "onStarted")
                        }

                        override fun onSuccess() {
                            FLog.d(TAG, "onSuccess")
                            callback?.onSuccess()
                        }

                    }
                )
                // Returns true once ZipUtils.unzip has been called, whatever the listener later
                // reports. Only the callback carries the real outcome.
                true
            } else {
                // With no archive to extract, the unzip fails.
                callback?.onFailure()
                false
            }
        }

        /**
         * AsyncTask runs this on the main thread, and it forwards to onResult, whose body is
         * empty.
         */
        override fun onPostExecute(result: Boolean) {
            onResult(result)
        }

        protected fun onResult(result: Boolean) {

        }
    }

    /**
     * Shared by checkFrameworkUpdate and UnzipTask, so both apply the same file name rule.
     */
    private companion object {
        private const val TAG = "FrameworkManager"

        /**
         * Accepts the name without a sequence, or any name whose text before the last hyphen is
         * "framework-" plus the version. "framework-1.2.3-7.zip" matches "1.2.3", but
         * "framework-1.2.3.zip" does not match "1.2", because the text before its last hyphen is
         * just "framework".
         */
        fun matchesVersion(fileName: String, frameworkVersion: String): Boolean {
            return fileName == "framework-${frameworkVersion}.zip"
                    || fileName.substringBeforeLast("-") == "framework-${frameworkVersion}"
        }
    }
}
