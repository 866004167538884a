/*
 * Gets everything an applet needs to launch. It first fetches the applet record on a pooled
 * thread. It then runs the framework-info task and the package download side by side on the same
 * pool and waits for both with a latch. Finally it reports one combined outcome to a Listener via
 * MainThreadHandler. The builder-style setters must be called before start: the applet-info and
 * download tasks are required, while the framework task and a cached framework file are optional.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppletActivityRegistry
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.AppContextHolder
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.view.StringUtils
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ParallelGetter {

    /**
     * A cached pool adds threads when none are idle. So the two jobs submitted from inside the
     * outer job each get their own thread instead of queuing behind the outer job, which stays
     * blocked on the latch until both finish.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * This is optional. When it is null, whether never set or cleared for project type 3, no
     * framework request is made and the framework side counts as succeeded.
     */
    private var frameworkTask: Task<FinApplet, FrameworkInfo, ApiError>? = null
    fun setFrameworkTask(task: Task<FinApplet, FrameworkInfo, ApiError>): ParallelGetter {
        frameworkTask = task
        return this
    }

    /**
     * This is the fallback when the framework side failed but its Result carries no error object.
     * It uses the localized message when an app context is available.
     */
    private fun createFrameworkError(): ApiError {
        val message = AppContextHolder.getGlobalAppContext()
            ?.getString(R.string.fin_applet_framework_info_failed)
            ?: "获取基础库信息失败"
        return ApiError.withError(message, 12004)
    }

    private lateinit var appletInfoTask: Task<Unit, FinApplet, ApiError>
    fun setAppletInfoTask(
        task: Task<Unit, FinApplet, ApiError>
    ): ParallelGetter {
        appletInfoTask = task
        return this
    }

    private lateinit var downloadAppletTask: DownloadTask
    fun setDownloadAppletTask(task: DownloadTask): ParallelGetter {
        downloadAppletTask = task
        return this
    }

    private var frameworkFile: File? = null
    fun setFrameworkFile(path: File): ParallelGetter {
        this.frameworkFile = path
        return this
    }

    /**
     * Returns at once, because all work runs on the executor. Listener methods are reached only
     * from inside onSuccess of the applet-info result. When that block does not run, the listener
     * hears nothing and the task's own onError is the only report.
     */
    fun start(listener: Listener) {
        // Only the two lateinit tasks are checked here. The framework task and the framework file
        // may stay unset.
        if (!::appletInfoTask.isInitialized || !::downloadAppletTask.isInitialized) {
            throw IllegalStateException(
                "You must call setGetAppletInfoTask, " +
                        "setGetFrameworkTask and setDownloadAppletTask before start"
            )
        }
        FLog.d(TAG, "getAppletInfoTask before execute")
        executor.execute {
            FLog.d(TAG, "getAppletInfoTask execute")
            appletInfoTask.execute(Unit).onSuccess { applet ->
                FLog.d(TAG, "getAppletInfoTask execute success")
                // One count for the framework task, one for the applet download.
                val cd = CountDownLatch(2)
                // This clears the field itself, so the framework task is also gone for any later
                // start on this same instance.
                if (applet.projectType == 3) {
                    frameworkTask = null
                }
                // These locals are written on pool threads and read after cd.await(). The latch's
                // countDown/await pairing makes those writes visible to the waiting thread.
                var getFrameworkResult: Result<FrameworkInfo, ApiError>? = null
                var getAppletResult: Result<AppletStats, ApiError>? = null
                // With no framework task, its count is used up here, so await waits only for the
                // download.
                if (frameworkTask == null) {
                    cd.countDown()
                } else {
                    FLog.e(TAG, "getFrametask is not null")
                }
                FLog.d(TAG, "getFrameworkTask before execute")
                if (frameworkTask != null) {
                    executor.execute {
                        try {
                            getFrameworkResult = frameworkTask?.execute(applet)
                            FLog.d(TAG, "getFrameworkTask execute result $getFrameworkResult")
                        } catch (t: Throwable) {
                            getFrameworkResult = Result(
                                error = ApiError.withError(
                                    AppContextHolder.getGlobalAppContext()
                                        ?.getString(R.string.fin_applet_error_code_get_framework_info_task_error)
                                        ?: "线程池执行基础库信息获取任务发生异常",
                                    13029
                                )
                            )
                            FLog.d(TAG, "getFrameworkTask execute Throwable $t  $getFrameworkResult")
                        } finally {
                            FLog.d(TAG, "getFrameworkTask execute cd.countDown()")
                            // The count is released in finally, so a thrown error still frees the
                            // latch. Without it, await would block the outer thread forever.
                            cd.countDown()
                        }
                    }
                } else if (this.frameworkFile != null) {
                    // A cached file that can't be read or parsed counts as no cached file.
                    try {
                        // This runs synchronously on the outer thread, before the download is
                        // submitted, and only when there is no framework task. A parsed result
                        // reaches listener.onSuccess as frameworkInfo.
                        val text = this.frameworkFile?.readText()
                        val frameworkInfo = getGSon().fromJson(text, FrameworkInfo::class.java)
                        getFrameworkResult = Result(data = frameworkInfo)
                    } catch (t: Throwable) {
                    }
                }
                FLog.d(TAG, "downloadAppletTask before execute")
                // The download always runs, whatever happened on the framework side.
                executor.execute {
                    try {
                        getAppletResult = downloadAppletTask.execute(applet)
                        FLog.d(TAG, "downloadAppletTask execute result $getAppletResult")
                    } catch (t: Throwable) {
                        getAppletResult = Result(
                            error = ApiError.withError(
                                AppContextHolder.getGlobalAppContext()
                                    ?.getString(R.string.fin_applet_error_code_download_applet_task_error)
                                    ?: "线程池执行小程序包获取任务发生异常",
                                13030
                            )
                        )
                        FLog.d(TAG, "downloadAppletTask execute Throwable $t  $getAppletResult")
                    } finally {
                        FLog.d(TAG, "downloadAppletTask execute cd.countDown()")
                        cd.countDown()
                    }
                }
                // Blocks this pool thread until both counts reach zero.
                cd.await()
                FLog.d(TAG, "await $getFrameworkResult, $getAppletResult")

                MainThreadHandler.get().post {
                    // frameworkTask is read again at post time, so a task cleared for project type
                    // 3 counts as a framework success.
                    val frameworkSuccess = if (frameworkTask != null) {
                        getFrameworkResult?.isSuccess ?: false
                    } else {
                        true
                    }
                    val appletSuccess = getAppletResult?.isSuccess ?: false
                    // Both succeed: onSuccess. Only the applet succeeds: onFrameworkFailure. Only
                    // the framework succeeds: onAppletFailure. Both fail: the framework error
                    // wins. For example, framework error 13029 plus download error 13030 gives
                    // onFrameworkFailure with 13029.
                    if (frameworkSuccess && appletSuccess) {
                        listener.onSuccess(
                            applet, getFrameworkResult?.data,
                            getAppletResult?.data!!
                        )
                    } else {
                        if (appletSuccess) {
                            listener.onFrameworkFailure(
                                getFrameworkResult?.error ?: createFrameworkError()
                            )
                        } else {
                            if (frameworkSuccess) {
                                listener.onAppletFailure(
                                    getAppletResult?.error ?: createDownloadError()
                                )
                            } else {
                                listener.onFrameworkFailure(
                                    getFrameworkResult?.error ?: createFrameworkError()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The message is formatted with the appletText of the applet that AppletActivityRegistry
     * currently holds, not the applet passed to start.
     */
    private fun createDownloadError(): ApiError {
        val text = AppContextHolder.getGlobalAppContext()
            ?.getString(R.string.fin_applet_error_code_download_applet_file_failed)
            ?: "获取小程序失败"
        val message = StringUtils.format(
            text,
            AppletActivityRegistry.getCurrentApplet().appletText
        )
        return ApiError.withError(message, 12024)
    }

    interface Listener {
        fun onSuccess(project: FinApplet, frameworkInfo: FrameworkInfo?, stats: AppletStats)
        fun onFrameworkFailure(error: ApiError)
        fun onAppletFailure(error: ApiError)
    }

    /**
     * request does its work synchronously on the calling thread. execute then posts onSuccess or
     * onError via MainThreadHandler and also returns the Result to the caller. A successful result
     * must carry data and a failed one an error, or the !! throws inside the posted callback.
     */
    abstract class Task<in P, R, E> {

        fun execute(p: P): Result<R, E> {
            val result = this.request(p)
            if (result.isSuccess) {
                MainThreadHandler.get().post {
                    this.onSuccess(result.data!!)
                }
            } else {
                MainThreadHandler.get().post {
                    this.onError(result.error!!)
                }
            }
            return result
        }

        abstract fun request(p: P): Result<R, E>

        abstract fun onSuccess(r: R)

        abstract fun onError(e: E)

    }

    abstract class DownloadTask : Task<FinApplet, AppletStats, ApiError>() {

        /**
         * Non-empty packages means the applet is sub-packaged: it returns isSubPackaged true with
         * no file, downloads nothing and never calls onResult. Null or empty packages trigger a
         * whole-package download, with onResult posted either way. For example, a successful
         * download of file F yields AppletStats(false, F).
         */
        override fun request(params: FinApplet): Result<AppletStats, ApiError> {
            val packages = params.packages
            if (packages.isNullOrEmpty()) {
                val result = download(params)
                MainThreadHandler.get().post {
                    this.onResult(params, result.isSuccess, result.error)
                }
                return if (result.isSuccess) {
                    val stats = AppletStats(false, result.data)
                    Result(stats)
                } else {
                    Result(error = result.error)
                }
            } else {
                val stats = AppletStats(true, null)
                return Result(stats)
            }
        }

        abstract fun download(applet: FinApplet): Result<File, ApiError>
        abstract fun onResult(
            applet: FinApplet, isSuccess: Boolean, error: ApiError?
        )
    }

    /**
     * file is null when isSubPackaged is true. It holds the downloaded package otherwise.
     */
    data class AppletStats(val isSubPackaged: Boolean, val file: File?)

    companion object {
        private const val TAG = "ParallelGetter"
    }
}
