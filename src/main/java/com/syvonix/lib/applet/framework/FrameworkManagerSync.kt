/*
 * Fetches the latest base framework description for a store, downloads its archive when the local
 * copy is missing or stale, unpacks it and saves the description on disk. The info can come from
 * three sources: a host-supplied local interface handler, an encrypted endpoint whose reply must
 * echo a random UUID, or the plain endpoint. Each source's info goes to a nested
 * handleFrameworkInfo, which validates it, asks needDownload, downloads through
 * downloadFrameworkSync and unpacks through FrameworkUnzipper. Downloads run under a
 * FinRequestManager whose retry hooks call the same download method again with the next request.
 * getFrameworkInfo(FinApplet, ...) runs on the caller's thread, while syncFrameworkInfo queues the
 * contextless variant on a lazily created single-thread executor.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.content.Context
import android.util.Log
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.view.DisplayUtils
import com.syvonix.lib.applet.core.ext.HttpUtils
import com.syvonix.lib.applet.core.ext.orDefault
import com.syvonix.lib.applet.core.ext.orEmptyString
import com.syvonix.lib.applet.core.localinterface.LocalInterfaceHandlerLoader
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.isLocalInterface
import com.syvonix.lib.applet.main.loader.Result
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logDownloadRequest
import com.syvonix.lib.applet.modules.log.logDownloadResponse
import com.syvonix.lib.applet.modules.log.logRequest
import com.syvonix.lib.applet.modules.log.logResponse
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.api.ApiServiceFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.request.FinRequest
import com.syvonix.lib.applet.rest.request.FinRequestManager
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.IOUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the store and app configuration used by every request; application also serves as the
 * Context for storage paths and localized error strings, and listener receives named progress
 * events along with a silent flag.
 */
class FrameworkManagerSync(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val listener: AppletEventCallback? = null
) {

    /**
     * Finds a downloaded archive for one framework version and extracts it into that version's
     * directory; both paths are resolved once, at construction, from the store name and version.
     */
    private class FrameworkUnzipper(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val callback: FrameworkInstallCallback? = null
    ) {

        /**
         * Extraction target, resolved from the store name and the framework version; ZipUtils
         * unpacks into this path.
         */
        private val frameworkDirPath =
            StorageUtil.getFrameworkArchiveFile(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath

        /**
         * Directory holding the store's downloaded archives, scanned here and written by both
         * download paths.
         */
        private val storeDirPath: String = StorageUtil.getFrameworkArchivesDir(context, finStoreConfig.storeName)

        /**
         * Returns false when no archive is found or ZipUtils.unzip throws; true means only that
         * unzip returned, with its own outcome reported through UnzipCallback.
         */
        fun unzipFrameworkPackage(): Boolean {
            val zipDir = File(storeDirPath)
            // A missing directory and an empty listing both give null, which ends the method with
            // false before any extraction.
            val file: File? = if (zipDir.exists()) {
                val files = zipDir.listFiles()
                if (files.isNullOrEmpty()) {
                    null
                } else {
                    val version = frameworkInfo.version
                    // With a version, the first file that matches it is chosen, e.g. version 1.4.0
                    // accepts framework-1.4.0.zip or framework-1.4.0-3.zip; with a blank version
                    // the first entry of the listing is taken.
                    if (version.isNotBlank()) {
                        files.firstOrNull { FrameworkArchiveMatcher.matchesFrameworkFile(it.name, version) }
                    } else {
                        files[0]
                    }
                }
            } else {
                null
            }
            if (file == null) {
                return false
            }

            FLog.d(TAG, "unzip start")
            return try {
                // The archive password is frameworkInfo.password, which downloadLocalFramework may
                // set from the handler's answer; otherwise orDefault supplies an MD5 of the
                // version-based string.
                ZipUtils.unzip(
                    file.absolutePath, frameworkDirPath,
                    frameworkInfo.password.orDefault(MD5Utils.getMD5String("miniprogram${frameworkInfo.version}")),
                    callback = object : UnzipCallback {
                        // Failures that ZipUtils reports through this callback do not make
                        // unzipFrameworkPackage return false; only the optional
                        // FrameworkInstallCallback hears about them.
                        override fun onFailure(message: String?) {
                            FLog.d(TAG, "onFailure : $message")
                            callback?.onFailure()
                        }

                        override fun onStarted() {
                            FLog.d(TAG, "onStarted")
                        }

                        // Passes completion on to FrameworkInstallCallback; unzipFramework builds
                        // the unzipper without one, so on that path this only logs.
                        override fun onSuccess() {
                            FLog.d(TAG, "onSuccess")
                            callback?.onSuccess()
                        }
                    }
                )
                true
            } catch (t: Throwable) {
                false
            }
        }
    }

    /**
     * Built on the first HTTP download with 100-second connect, read and write timeouts and debug
     * logging switched by isDebugMode.
     */
    private val client by lazy {
        val builder = HttpUtils.setDebugLogging(
            OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS),
            finAppConfig.isDebugMode
        )
        // The shared interceptors from HttpUtils are added last, after the logging setup.
        HttpUtils.addInterceptors(builder).build()
    }

    /**
     * Runs download requests: execute runs a block for a FinRequest, retry takes an error code, a
     * message and a lambda that repeats the download with the next request, and complete receives
     * the finished file.
     */
    private val finRequestManager by lazy { FinRequestManager<File>() }

    /**
     * A single worker thread, so framework syncs queued by syncFrameworkInfo run one after another
     * and never overlap each other.
     */
    private val executorService by lazy { Executors.newSingleThreadExecutor(Executors.defaultThreadFactory()) }

    /**
     * If a saved framework info file exists, only its version is compared: the same version means
     * no download, whatever the MD5. Without that file, the archives directory is scanned and the
     * first matching archive decides: with no expected MD5 it is kept, otherwise a download
     * happens only if its MD5 differs. No match, or an info file that parses to null, leaves the
     * default true.
     */
    private fun needDownload(frameworkVersion: String, downMd5: String): Boolean {
        var need = true

        val file = StorageUtil.getFrameworkInfoFile(application, finStoreConfig.storeName)
        if (file != null && file.exists()) {
            val json = file.readText()
            val info = gSon.fromJson(json, FrameworkInfo::class.java)
            if (info != null) {
                // Example: saved version 2.0.1 and requested 2.0.1 give false; requested 2.0.2
                // keeps true, and a fresh download follows.
                if (info.version == frameworkVersion) {
                    need = false
                }
            }
        } else {
            val frameworkFiles = File(
                StorageUtil.getFrameworkArchivesDir(
                    application, finStoreConfig.storeName
                )
            ).listFiles()
            if (!frameworkFiles.isNullOrEmpty()) {
                for (frameworkFile in frameworkFiles) {
                    // Example: with an empty downMd5 and framework-2.0.1-4.zip present, version
                    // 2.0.1 returns false at once, without hashing the file.
                    if (downMd5.isEmpty() && FrameworkArchiveMatcher.matchesFrameworkFile(frameworkFile.name,
                            frameworkVersion))
                        return false

                    if (FrameworkArchiveMatcher.matchesFrameworkFile(frameworkFile.name, frameworkVersion)) {
                        // The loop stops at the first matching file, so a second archive for the
                        // same version is never examined.
                        return FileUtils.md5(frameworkFile) != downMd5
                    }
                }
            }
        }

        return need
    }

    /**
     * Used by syncFrameworkInfo. It has the same flow as loadFrameworkInfo but no applet context,
     * so events are never silent, no groupId or applet ids are sent, requests are not logged and
     * failures are not recorded as framework events.
     */
    private fun getFrameworkInfo(): Result<FrameworkInfo, ApiError> {

        // Unlike the handler in loadFrameworkInfo, this one returns the info unchanged when no
        // download is needed, without checking whether that version has been unpacked.
        fun handleFrameworkInfo(frameworkInfo: FrameworkInfo?): Result<FrameworkInfo, ApiError> {
            val version = frameworkInfo?.version
            // The checks run in order: a null info or blank version gives 12016, then a blank
            // download URL gives 12015, before any disk or network access.
            if (frameworkInfo == null || version.isNullOrBlank()) {
                return Result(
                    null, ApiError.withError(
                        DisplayUtils.getString(application, R.string.fin_applet_framework_version_invalid), 12016
                    )
                )
            }
            val frameworkZipUrl = frameworkInfo.downUrl
            if (frameworkZipUrl.isBlank()) {
                return Result(
                    null, ApiError.withError(
                        DisplayUtils.getString(application, R.string.fin_applet_framework_link_invalid), 12015
                    )
                )
            }

            if (needDownload(version, frameworkInfo.downMd5)) {
                // 避免重复拼接apiServer
                val downUrl = if (!URLUtil.isNetworkUrl(frameworkZipUrl)) {
                    // A URL that URLUtil.isNetworkUrl rejects (not http or https) is treated as a
                    // path on apiServer and appended unchanged, so any separating slash must
                    // already be in one of the two strings.
                    finStoreConfig.apiServer + frameworkZipUrl
                } else {
                    frameworkZipUrl
                }
                val frameworkArchivesPath =
                    StorageUtil.getFrameworkArchivesDir(application, finStoreConfig.storeName)
                listener?.track("download_framework_start", false)
                // Blank applet fields and an appType of "" mean recordFrameworkEvent never records
                // failures from this download, and localInterface false always selects the HTTP
                // path.
                val downloadResult = downloadFrameworkSync(
                    false, frameworkInfo, downUrl, frameworkInfo.downMd5, version,
                    frameworkInfo.sequence, frameworkArchivesPath, "", "", 0, "", false, ""
                )
                if (downloadResult.isError) {
                    return Result(null, downloadResult.error)
                }
                listener?.track(
                    "download_framework_done", false,
                    mapOf("packageSize" to downloadResult.value?.length())
                )
                listener?.track("unzip_framework_start", false)
                // The info is saved only after unpacking succeeds, so a failed unzip leaves no
                // saved record of this version.
                return if (unzipFramework(frameworkInfo)) {
                    listener?.track(
                        "unzip_framework_done", false,
                        mapOf("packageSize" to downloadResult.value?.length())
                    )
                    saveFrameworkInfo(application, finStoreConfig.storeName, frameworkInfo)
                    Result(frameworkInfo, null)
                } else {
                    Result(
                        null, ApiError.withError(
                            DisplayUtils.getString(application, R.string.fin_applet_framework_unzip_failed), 13006
                        )
                    )
                }
            }
            return Result(frameworkInfo, null)
        }

        // Events on this path always pass silent as false.
        listener?.track("get_framework_info_start", false)
        // The encrypted branch returns in every case, so the plain request below runs only when
        // encryptServerData is false.
        if (finStoreConfig.encryptServerData) {
            return try {
                // A fresh UUID goes out with each request and must come back inside the decrypted
                // payload.
                val uuid = UUID.randomUUID().toString()
                val encryptService = ApiServiceFactory.createEncryptService()
                val dataJson = gSon.toJson(finStoreConfig)
                val response = encryptService.getLatestBasicPackEncrypted(
                    dataJson, "", "", sdkVersion = "2.41.7", uuid = uuid
                ).execute()
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    listener?.track("get_framework_info_done", false)
                    val encryptInfo = body.data
                    val decryptInfo = encryptInfo?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                    // Matching the echoed uuid ties the decrypted payload to this request;
                    // decryption uses the store's sdkSecret, and a null payload or a mismatch
                    // gives 12007.
                    if (decryptInfo != null && decryptInfo.uuid == uuid) {
                        handleFrameworkInfo(decryptInfo.data)
                    } else {
                        Result(
                            null, ApiError.withError(
                                DisplayUtils.getString(
                                    application, R.string.fin_applet_error_code_framework_info_decrypt_failed
                                ), 12007
                            )
                        )
                    }
                } else {
                    // Unsuccessful responses and null bodies go through ApiError.convert and
                    // translateSpecificError, with code 12004 and the generic info-failed text.
                    Result(
                        null, ApiError.convert(response).translateSpecificError(
                            12004,
                            DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                            application
                        )
                    )
                }
            } catch (ex: Throwable) {
                // Transport, parsing and decryption exceptions all collapse into the generic 12004
                // error, and the exception's message is dropped.
                Result(
                    null, ApiError.withError(
                        DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed), 12004
                    )
                )
            }
        }
        return try {
            val api = ApiServiceFactory.createService()
            val dataJson = gSon.toJson(finStoreConfig)
            val response = api.getLatestBasicPack(dataJson, "", "", sdkVersion = "2.41.7").execute()
            // A successful response whose data field is null is treated like a failed request,
            // with code 12004.
            if (response.isSuccessful) {
                val frameworkInfo = response.body()?.data
                if (frameworkInfo != null) {
                    listener?.track("get_framework_info_done", false)
                    handleFrameworkInfo(frameworkInfo)
                } else {
                    Result(
                        null, ApiError.withError(
                            DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed), 12004
                        )
                    )
                }
            } else {
                Result(
                    null, ApiError.convert(response).translateSpecificError(
                        12004,
                        DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                        application
                    )
                )
            }
        } catch (t: Throwable) {
            Result(
                null, ApiError.withError(
                    DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed), 12004
                )
            )
        }
    }

    /**
     * Unpacks the archive in the store's archives directory that matches frameworkInfo.version; no
     * install callback is attached, so the Boolean is the only signal.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo): Boolean {
        return FrameworkUnzipper(application, finStoreConfig, frameworkInfo).unzipFrameworkPackage()
    }

    /**
     * Turns a FinApplet into the flat parameters loadFrameworkInfo needs, replacing null strings
     * with empty ones; the whole fetch, download and unzip run on the caller's thread.
     */
    fun getFrameworkInfo(
        finApplet: FinApplet, silent: Boolean, extraData: Map<String, Any?>?
    ): Result<FrameworkInfo, ApiError> {
        return loadFrameworkInfo(
            silent, finApplet.isLocalInterface(), finApplet.id.orEmptyString(),
            finApplet.version.orEmptyString(), finApplet.sequence, finApplet.appletType.orEmptyString(),
            finApplet.inGrayRelease, finApplet.groupId.orEmptyString(),
            finApplet.frameworkVersion.orEmptyString(), extraData
        )
    }

    /**
     * Queues the contextless refresh on the single-thread executor and returns at once; the Result
     * is discarded, and only a rejected submission is logged here.
     */
    fun syncFrameworkInfo() {
        val task = Runnable { getFrameworkInfo() }
        try {
            executorService.execute(task)
        } catch (t: Throwable) {
            FLog.e(TAG, Log.getStackTraceString(t))
        }
    }

    /**
     * Picks the local interface handler, the encrypted endpoint or the plain endpoint, in that
     * priority, and passes the returned info to the nested handleFrameworkInfo. Each branch
     * returns, so at most one source is consulted per call. Applet identifiers are carried through
     * to the download step and to failure events.
     */
    private fun loadFrameworkInfo(
        silent: Boolean,
        localInterface: Boolean,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        extraData: Map<String, Any?>?
    ): Result<FrameworkInfo, ApiError> {
        val apiServer = finStoreConfig.apiServer

        // Does the same validation and download as the contextless variant, plus one more case:
        // when the archive is current but StorageUtil reports the version as not unpacked, it is
        // unzipped without downloading.
        fun handleFrameworkInfo(
            frameworkInfo: FrameworkInfo?
        ): Result<FrameworkInfo, ApiError> {
            val version = frameworkInfo?.version
            if (frameworkInfo == null || version.isNullOrBlank()) {
                return Result(
                    null, ApiError.withError(
                        DisplayUtils.getString(application, R.string.fin_applet_framework_version_invalid), 12016
                    )
                )
            }
            val frameworkZipUrl = frameworkInfo.downUrl
            if (frameworkZipUrl.isBlank()) {
                return Result(
                    null, ApiError.withError(
                        DisplayUtils.getString(application, R.string.fin_applet_framework_link_invalid), 12015
                    )
                )
            }

            if (needDownload(version, frameworkInfo.downMd5)) {
                // 避免重复拼接apiServer
                val downUrl = if (!URLUtil.isNetworkUrl(frameworkZipUrl)) {
                    apiServer + frameworkZipUrl
                } else {
                    frameworkZipUrl
                }
                val frameworkArchivesPath =
                    StorageUtil.getFrameworkArchivesDir(application, finStoreConfig.storeName)
                listener?.track("download_framework_start", silent)
                val downloadResult = downloadFrameworkSync(
                    localInterface, frameworkInfo, downUrl,
                    frameworkInfo.downMd5, version, frameworkInfo.sequence, frameworkArchivesPath,
                    appId, appVersion, sequence, appType, inGrayRelease, groupId, extraData
                )
                // Download failures are returned as they are, keeping the code set by the download
                // step, for example 12020 for an MD5 mismatch or 12023 for a failed transfer.
                if (downloadResult.isError) {
                    return Result(null,
                        downloadResult.error)
                }
                listener?.track(
                    "download_framework_done", silent,
                    mapOf("packageSize" to downloadResult.value?.length())
                )
                listener?.track("unzip_framework_start", silent)

                // Unzip runs before saveFrameworkInfo, so a 13006 failure returns early and the
                // info file is not rewritten for this version.
                if (unzipFramework(frameworkInfo)) {
                    listener?.track(
                        "unzip_framework_done", silent,
                        mapOf("packageSize" to downloadResult.value?.length())
                    )
                } else {
                    return Result(
                        null, ApiError.withError(
                            DisplayUtils.getString(application, R.string.fin_applet_framework_unzip_failed), 13006
                        )
                    )
                }
                saveFrameworkInfo(application, finStoreConfig.storeName, frameworkInfo)
            } else if (!StorageUtil.isFrameworkUnzipped(
                    application, finStoreConfig.storeName, version
                )
            ) {
                // Archive is current but has not been unpacked yet
                listener?.track(
                    "unzip_framework_start", silent
                )
                // The packageSize of 0 records that no bytes were downloaded for this unpack.
                if (unzipFramework(frameworkInfo)) {
                    listener?.track(
                        "unzip_framework_done", silent,
                        mapOf("packageSize" to 0L)
                    )
                } else {
                    return Result(
                        null, ApiError.withError(
                            DisplayUtils.getString(application, R.string.fin_applet_framework_unzip_failed), 13006
                        )
                    )
                }
            }

            return Result(frameworkInfo, null)
        }

        // Records a failed info request against its endpoint, e.g. prefix /api/v2/mop/ gives
        // <apiServer>/api/v2/mop/runtime/latest-basic-pack; recordFrameworkEvent drops it unless
        // appType is release.
        fun recordApiError(apiPrefix: String, desc: String) {
            recordFrameworkEvent(
                appId, appVersion, sequence,
                appType, inGrayRelease, frameworkVersion, groupId,
                "$apiServer${apiPrefix}runtime/latest-basic-pack", desc
            )
        }

        // All events from this point carry the caller's silent flag.
        listener?.track("get_framework_info_start", silent)

        // Asks a handler, loaded from the class named in FinAppConfig, for the framework info
        // instead of calling the server.
        if (localInterface) {
            return try {
                val localInterfaceAppletHandler =
                    LocalInterfaceHandlerLoader.loadHandler(finAppConfig.localInterfaceAppletHandlerClass)
                if (localInterfaceAppletHandler != null) {
                    // Receives the result from whichever callback runs; await has no timeout, so
                    // this call returns only after onSuccess or onError has counted the latch
                    // down.
                    var errorResult: Result<FrameworkInfo, ApiError> =
                        Result(null, ApiError.withError(""))
                    val countDownLatch = CountDownLatch(1)
                    val localInterfaceFinAppletRequest = IFinAppletRequest.fromLocalInterface(
                        apiServer, appId
                    )
                    if (appType.isNotBlank()) {
                        // appType is parsed only when it is non-blank; otherwise the field stays
                        // as fromLocalInterface set it.
                        localInterfaceFinAppletRequest.appType =
                            FinAppletType.parse(appType)
                    }
                    localInterfaceFinAppletRequest.extraData = extraData
                    localInterfaceAppletHandler.getFrameworkInfo(
                        application, localInterfaceFinAppletRequest,
                        object : FinCallback<FetchFrameworkInfo> {
                            // Only version, URL and MD5 are copied from the handler's answer, and
                            // the rest of FrameworkInfo keeps its constructor defaults.
                            override fun onSuccess(result: FetchFrameworkInfo) {
                                val frameworkInfo = FrameworkInfo(
                                    version = result.version,
                                    downUrl = result.downUrl,
                                    downMd5 = result.downMd5
                                )
                                listener?.track(
                                    "get_framework_info_done", silent
                                )
                                // handleFrameworkInfo runs inside this callback, so any download
                                // and unzip happen on the thread the handler calls back on, before
                                // the latch is released.
                                errorResult = handleFrameworkInfo(frameworkInfo)
                                countDownLatch.countDown()
                            }

                            override fun onError(code: Int, error: String?) {
                                errorResult = Result(
                                    null, ApiError.withError(error.orEmptyString(), code)
                                )
                                countDownLatch.countDown()
                            }

                            override fun onProgress(status: Int, extInfo: String?) {
                            }
                        })
                    // If the handler calls back on this same thread before returning, the latch is
                    // already at zero and await returns immediately.
                    countDownLatch.await()
                    errorResult
                } else {
                    Result(
                        null, ApiError.withError(
                            DisplayUtils.getString(
                                application, R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                            ),
                            13021
                        )
                    )
                }
            } catch (ex: Throwable) {
                // Any exception in this branch, including one from loading the handler, maps to
                // 9000.
                Result(
                    null, ApiError.withError(
                        application.getString(R.string.fin_applet_error_code_unknown),
                        9000
                    )
                )
            }
        }

        // Unlike the contextless variant, groupId is sent, and both the request and the response
        // are logged under the appId.
        if (finStoreConfig.encryptServerData) {
            return try {
                val uuid = UUID.randomUUID().toString()
                val encryptService = ApiServiceFactory.createEncryptService()
                val dataJson = gSon.toJson(finStoreConfig)
                val apiCall = encryptService.getLatestBasicPackEncrypted(
                    dataJson, "", groupId, sdkVersion = "2.41.7", uuid = uuid
                )
                logRequest(apiCall, appId)
                val response = apiCall.execute()
                // The URL for the response log is read from the executed call's request.
                val requestUrl = apiCall.request().url().toString()
                logResponse(response, appId, requestUrl)
                val body = response.body()

                if (response.isSuccessful && body != null) {
                    listener?.track("get_framework_info_done", silent)
                    val encryptInfo = body.data
                    val decryptInfo = encryptInfo?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                    if (decryptInfo != null && decryptInfo.uuid == uuid) {
                        handleFrameworkInfo(decryptInfo.data)
                    } else {
                        Result(
                            null, ApiError.withError(
                                DisplayUtils.getString(
                                    application, R.string.fin_applet_error_code_framework_info_decrypt_failed
                                ),
                                12007
                            )
                        )
                    }
                } else {
                    val error = ApiError.convert(response).translateSpecificError(
                        12004,
                        DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                        application
                    )
                    // Only failures reach recordApiError; this branch passes the v2 prefix and the
                    // plain branch below passes v1.
                    recordApiError("/api/v2/mop/", error.getErrorMsg(application))
                    Result(null, error)
                }
            } catch (ex: Throwable) {
                recordApiError("/api/v2/mop/", ex.message.orEmptyString())
                Result(
                    null, ApiError.withError(
                        DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                        12004
                    )
                )
            }
        }

        return try {
            val api = ApiServiceFactory.createService()
            val dataJson = gSon.toJson(finStoreConfig)
            val apiCall = api.getLatestBasicPack(dataJson, "", groupId, sdkVersion = "2.41.7")
            logRequest(apiCall, appId)
            val response = apiCall.execute()
            val requestUrl = apiCall.request().url().toString()
            logResponse(response, appId, requestUrl)
            if (response.isSuccessful) {
                val frameworkInfo = response.body()?.data
                if (frameworkInfo != null) {
                    listener?.track("get_framework_info_done", silent)
                    handleFrameworkInfo(frameworkInfo)
                } else {
                    Result(
                        null, ApiError.withError(
                            DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                            12004
                        )
                    )
                }
            } else {
                val error = ApiError.convert(response).translateSpecificError(
                    12004,
                    DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                    application
                )
                recordApiError("/api/v1/mop/", error.getErrorMsg(application))
                Result(null, error)
            }
        } catch (t: Throwable) {
            // The exception's message, or an empty string, becomes the recorded description, while
            // the returned error uses the generic text.
            recordApiError("/api/v1/mop/", t.message.orEmptyString())
            Result(
                null, ApiError.withError(
                    DisplayUtils.getString(application, R.string.fin_applet_framework_info_failed),
                    12004
                )
            )
        }
    }

    /**
     * Writes the validated info as JSON through FileUtils.writeText into the store's framework
     * file; both callers invoke it only after a successful unzip.
     */
    private fun saveFrameworkInfo(context: Context, storeName: String, frameworkInfo: FrameworkInfo) {
        val json = gSon.toJson(frameworkInfo)
        FileUtils.writeText(
            StorageUtil.getFrameworkFileByName(context, storeName),
            json
        )
    }

    /**
     * Wraps one archive download in a FinRequest for the URL and returns the result that the
     * executed block stored. The request carries sdk key, fingerprint and crypt type headers from
     * HttpUtils, plus an organId header holding groupId.
     */
    private fun downloadFrameworkSync(
        localInterface: Boolean,
        frameworkInfo: FrameworkInfo,
        url: String,
        md5: String,
        version: String,
        frameworkSequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        extraData: Map<String, Any?>? = null
    ): Result<File, ApiError> {
        FLog.d(
            TAG, "downloadFrameworkSync"
        )
        // A blank URL fails at once with 12015, before any request is built.
        if (url.isBlank()) {
            return Result(
                null, ApiError.withError(
                    DisplayUtils.getString(application, R.string.fin_applet_framework_link_invalid),
                    12015
                )
            )
        }

        val request = HttpUtils.newRequestBuilder(
            Request.Builder(), finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType
        )
            .header("organId", groupId)
            .url(url)
            .build()

        val finRequest = FinRequest<File>(url, request)
        var result: Result<File, ApiError>? = null
        finRequestManager.execute(finRequest) {
            // localInterface chooses between the host handler download and the built-in HTTP
            // download; both name the archive with buildFrameworkFileName(version,
            // frameworkSequence).
            result = if (localInterface) {
                downloadLocalFramework(
                    frameworkInfo, appType, appId, url, md5, extraData, archivesPath,
                    version, frameworkSequence, finRequest
                )
            } else {
                downloadFrameworkFile(
                    url,
                    md5,
                    version,
                    frameworkSequence,
                    archivesPath,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    inGrayRelease,
                    groupId,
                    finRequest
                )
            }
        }
        // If execute returns without the block having assigned a result, the caller gets error
        // 12023.
        return result ?: Result(
            null, ApiError.withError(
                DisplayUtils.getString(application, R.string.fin_applet_error_code_download_framework_file_failed),
                12023
            )
        )
    }

    /**
     * Asks the host handler to write the archive to packageFile and blocks on a latch until it
     * calls back. A handler error or an MD5 mismatch schedules a retry through finRequestManager
     * and still returns an error for this attempt. A missing handler does the same, using code 0
     * for the retry.
     */
    private fun downloadLocalFramework(
        frameworkInfo: FrameworkInfo,
        appType: String,
        appId: String,
        url: String,
        md5: String,
        extraData: Map<String, Any?>?,
        archivesPath: String,
        version: String,
        frameworkSequence: Int,
        finRequest: FinRequest<File>
    ): Result<File, ApiError>? {
        val localInterfaceAppletHandler =
            LocalInterfaceHandlerLoader.loadHandler(finAppConfig.localInterfaceAppletHandlerClass)
        if (localInterfaceAppletHandler != null) {
            val dir = File(
                StorageUtil.getFrameworkArchivesDir(
                    application, finStoreConfig.storeName
                )
            )
            // Errors from directory creation are printed and otherwise ignored.
            if (!dir.exists()) {
                try {
                    dir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Example: archivesPath <archives>, version 3.1.0 and sequence 7 give
            // <archives>/framework-3.1.0-7.zip, a name that matchesFrameworkFile accepts later.
            val packageFile = File(buildArchivePath(archivesPath, buildFrameworkFileName(version, frameworkSequence)))
            val countDownLatch = CountDownLatch(1)
            var result: Result<File, ApiError>? = null
            val localInterfaceFinAppletRequest =
                IFinAppletRequest.fromLocalInterface(
                    finStoreConfig.apiServer,
                    appId
                )
            if (appType.isNotBlank()) {
                localInterfaceFinAppletRequest.appType = FinAppletType.parse(appType)
            }
            localInterfaceFinAppletRequest.extraData = extraData
            // The handler gets the version, URL and expected MD5 as a FetchFrameworkInfo, together
            // with the target file.
            val fetchFrameworkInfo =
                FetchFrameworkInfo(
                    frameworkInfo.version,
                    frameworkInfo.downUrl,
                    frameworkInfo.downMd5
                )
            localInterfaceAppletHandler.downloadFramework(
                application, localInterfaceFinAppletRequest,
                fetchFrameworkInfo, packageFile,
                object : FinCallback<String> {

                    override fun onSuccess(password: String?) {
                        // An empty md5 skips verification; on a mismatch the retry carries code
                        // 12020, while the returned error has the message only, with no code.
                        if (md5.isNotEmpty() && FileUtils.md5(packageFile) != md5) {
                            val frameworkFileCheckFailed =
                                DisplayUtils.getString(application, R.string.fin_applet_framework_md5_failed)
                            finRequestManager.retry(
                                12020,
                                frameworkFileCheckFailed,
                                finRequest
                            ) { nextFinRequest ->
                                downloadLocalFramework(
                                    frameworkInfo, appType, appId, url, md5, extraData, archivesPath,
                                    version, frameworkSequence, nextFinRequest
                                )
                            }
                            result = Result(null, ApiError.withError(frameworkFileCheckFailed))
                            countDownLatch.countDown()
                        } else {
                            // Storing the handler's password here lets unzipFramework open an
                            // archive whose password differs from the version-based default.
                            frameworkInfo.password = password
                            // The file is handed to the request manager before the latch releases
                            // the waiting thread.
                            finRequestManager.complete(finRequest, packageFile)
                            result = Result(
                                packageFile, null
                            )
                            countDownLatch.countDown()
                        }
                    }

                    // Handler errors keep their own code in both the retry and the returned
                    // ApiError.
                    override fun onError(code: Int, error: String?) {
                        finRequestManager.retry(
                            code,
                            error.orEmptyString(),
                            finRequest
                        ) { nextFinRequest ->
                            downloadLocalFramework(
                                frameworkInfo, appType, appId, url, md5, extraData, archivesPath,
                                version, frameworkSequence, nextFinRequest
                            )
                        }
                        result =
                            Result(
                                null, ApiError.withError(
                                    error.orEmptyString(),
                                    code
                                )
                            )
                        countDownLatch.countDown()
                    }

                    override fun onProgress(status: Int, info: String?) {}
                }
            )
            countDownLatch.await()
            return result
        }
        // Without a handler, a retry is still scheduled with code 0, and this attempt returns
        // 13021.
        finRequestManager.retry(
            0,
            "localInterfaceAppletHandler is null",
            finRequest
        ) { nextFinRequest ->
            downloadLocalFramework(
                frameworkInfo, appType, appId, url, md5, extraData, archivesPath,
                version, frameworkSequence, nextFinRequest
            )
        }
        return Result(
            null, ApiError.withError(
                DisplayUtils.getString(application, R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                13021
            )
        )
    }

    /**
     * Makes one HTTP download attempt with the shared client. A non-200 status, a stream error, an
     * MD5 mismatch or any exception each logs the failure, schedules a retry through
     * retryDownloadStep and returns an error; on success the file goes to completeRequest. Only
     * the non-200 case also records a framework failure event.
     */
    private fun downloadFrameworkFile(
        url: String,
        md5: String,
        version: String,
        frameworkSequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ): Result<File, ApiError> {
        try {
            logDownloadRequest(appId, url)
            val response = client.newCall(finRequest.request).execute()
            // Any status other than exactly 200, other 2xx codes included, counts as a failure;
            // the translated error is returned, while the retry uses the generic 12023 message.
            if (response.code() != 200) {
                val downloadFrameworkFileFailed =
                    ApiError.convert(response)
                        .translateSpecificError(
                            12023,
                            DisplayUtils.getString(
                                application, R.string.fin_applet_error_code_download_framework_file_failed
                            ),
                            application
                        )
                val errorMsg = downloadFrameworkFileFailed.getErrorMsg(application)
                logDownloadResponse(false, appId, url, null, errorMsg)
                FLog.d(TAG, errorMsg)
                retryDownloadStep(
                    12023,
                    DisplayUtils.getString(application, R.string.fin_applet_error_code_download_framework_file_failed),
                    url,
                    md5,
                    version,
                    frameworkSequence,
                    archivesPath,
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    inGrayRelease,
                    groupId,
                    finRequest
                )
                // The event carries the framework version and the archive URL rather than the info
                // endpoint.
                recordFrameworkEvent(
                    appId,
                    appVersion,
                    sequence,
                    appType,
                    inGrayRelease,
                    version,
                    groupId,
                    url,
                    errorMsg
                )
                return Result(null, downloadFrameworkFileFailed)
            }
            val dir = File(
                StorageUtil.getFrameworkArchivesDir(
                    application, finStoreConfig.storeName
                )
            )
            if (!dir.exists()) {
                try {
                    dir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val packagePath = buildArchivePath(archivesPath, buildFrameworkFileName(version, frameworkSequence))
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            var file: File? = null
            try {
                // body() is asserted non-null; a null body throws outside the IOException handler
                // and lands in the outer catch as a generic 12023 failure.
                inputStream = response.body()!!.byteStream()
                file = File(packagePath)
                outputStream = FileOutputStream(file)
                val buffer = ByteArray(4096)
                var length = 0
                // read returns -1 at end of stream; each chunk of up to 4096 bytes is written with
                // its exact length, so the last partial buffer is not padded.
                while (inputStream.read(buffer).also { length = it } >= 0) {
                    outputStream.write(buffer, 0, length)
                }
                outputStream.flush()
            } catch (e: IOException) {
                e.printStackTrace()
                logDownloadResponse(false, appId, url, file?.name, e.localizedMessage)
                file?.delete()
                file = null
            } finally {
                // Both streams are closed quietly whether the copy succeeded or not.
                IOUtils.closeQuietly(inputStream, outputStream)
            }
            if (file != null) {
                // An empty md5 skips verification; a mismatch logs, schedules a 12020 retry and
                // returns 12020.
                if (md5.isNotEmpty() && FileUtils.md5(file) != md5) {
                    logDownloadResponse(
                        false, appId, url, file.name,
                        application.getString(R.string.fin_applet_framework_md5_failed)
                    )
                    val frameworkFileCheckFailed =
                        DisplayUtils.getString(application, R.string.fin_applet_framework_md5_failed)
                    retryDownloadStep(
                        12020,
                        frameworkFileCheckFailed,
                        url,
                        md5,
                        version,
                        frameworkSequence,
                        archivesPath,
                        appId,
                        appVersion,
                        sequence,
                        appType,
                        inGrayRelease,
                        groupId,
                        finRequest
                    )
                    return Result(
                        null,
                        ApiError.withError(
                            DisplayUtils.getString(application, R.string.fin_applet_framework_md5_failed),
                            12020
                        )
                    )
                }
                logDownloadResponse(true, appId, url, file.name, null)
                completeRequest(file, finRequest)
                return Result(file, null)
            }
            // Reached only when the copy hit an IOException and file was cleared.
            val downloadFrameworkFileFailed =
                DisplayUtils.getString(application, R.string.fin_applet_error_code_download_framework_file_failed)
            retryDownloadStep(
                12023,
                downloadFrameworkFileFailed,
                url,
                md5,
                version,
                frameworkSequence,
                archivesPath,
                appId,
                appVersion,
                sequence,
                appType,
                inGrayRelease,
                groupId,
                finRequest
            )
            return Result(
                null,
                ApiError.withError(
                    DisplayUtils.getString(application, R.string.fin_applet_error_code_download_framework_file_failed),
                    12023
                )
            )
        } catch (t: Exception) {
            // Exceptions from the call itself, such as connection failures or timeouts under the
            // 100-second limits, end here with 12023.
            t.printStackTrace()
            val errorMessage = t.localizedMessage
            logDownloadResponse(false, appId, url, null, errorMessage)
            FLog.d(TAG, errorMessage)
            retryDownloadStep(
                12023,
                DisplayUtils.getString(application, R.string.fin_applet_error_code_download_framework_file_failed),
                url,
                md5,
                version,
                frameworkSequence,
                archivesPath,
                appId,
                appVersion,
                sequence,
                appType,
                inGrayRelease,
                groupId,
                finRequest
            )
            return Result(
                null,
                ApiError.withError(
                    DisplayUtils.getString(application, R.string.fin_applet_error_code_download_framework_file_failed),
                    12023
                )
            )
        }
    }

    /**
     * Marks the request complete with the downloaded file; the 10L argument is passed straight to
     * FinRequestManager.complete.
     */
    private fun completeRequest(
        packageFile: File,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.complete(finRequest, packageFile, 10L)
    }

    /**
     * Schedules another downloadFrameworkFile attempt through finRequestManager.retry, with the
     * same parameters and the next FinRequest it supplies; whether and when that attempt runs is
     * up to the manager.
     */
    private fun retryDownloadStep(
        errorCode: Int,
        errorMsg: String,
        url: String,
        md5: String,
        version: String,
        frameworkSequence: Int,
        archivesPath: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.retry(
            errorCode,
            errorMsg,
            finRequest
        ) { nextFinRequest ->
            downloadFrameworkFile(
                url, md5, version, frameworkSequence, archivesPath, appId,
                appVersion, sequence, appType, inGrayRelease, groupId, nextFinRequest
            )
        }
    }

    /**
     * Example: version 2.3.0 with sequence null gives framework-2.3.0.zip, with 5 gives
     * framework-2.3.0-5.zip, and with -2 gives framework-2.3.0-0.zip because negative values are
     * clamped to zero.
     */
    fun buildFrameworkFileName(frameworkVersion: String, sequence: Int?): String {
        return if (sequence == null) "framework-$frameworkVersion.zip"
        else "framework-$frameworkVersion-${sequence.coerceAtLeast(0)}.zip"
    }

    /**
     * Joins the two parts with a single slash and does not normalise either one, so a trailing
     * slash on archivePath produces a double slash.
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    /**
     * Passes a failure to eventRecorder along with the store's apiServer and the current time in
     * milliseconds.
     */
    private fun recordFrameworkEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errorMsg: String
    ) {
        // Only an appType of exactly release is recorded; any other value, including an empty
        // string, records nothing.
        if (appType == "release") {
            eventRecorder.recordFrameworkFailure(
                appId,
                appVersion,
                sequence,
                inGrayRelease,
                frameworkVersion,
                groupId,
                finStoreConfig.apiServer,
                url,
                errorMsg,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * Receives the outcome that ZipUtils reports to FrameworkUnzipper through UnzipCallback.
     */
    interface FrameworkInstallCallback {

        fun onFailure()

        fun onSuccess()

    }

    /**
     * Private companion holding the log tag and the archive naming rule used by needDownload and
     * FrameworkUnzipper.
     */
    private companion object FrameworkArchiveMatcher {
        const val TAG = "FrameworkManagerSync"

        /**
         * Matches the bare name, or any name whose text before the last dash equals
         * framework-<version>. For 1.0.0, framework-1.0.0.zip and framework-1.0.0-12.zip match,
         * framework-1.0.0.zip.tmp does not, and framework-1.0.0-beta.zip also matches because the
         * part after the dash is not checked.
         */
        fun matchesFrameworkFile(fileName: String, frameworkVersion: String): Boolean =
            fileName == "framework-$frameworkVersion.zip" ||
                fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
    }
}
