/*
 * Routes applet log calls at five levels to a backend chosen at first use, and copies stored log
 * files into a given directory. Each level call returns early outside debug mode or when the
 * configured level filters it out. Otherwise it builds the message with an optional stack trace,
 * lets LogDelegate swallow it, and forwards it with a prefixed tag. init replaces the shared
 * FLogConfig that both the level filter and exportLogFile read.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.widget.Toast
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppletActivityRegistry
import com.syvonix.lib.applet.modules.log_delegate.LogDelegate
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.io.FileFilter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FLog {
    private const val TAG_PREFIX = "miniprogram"
    private const val LOG_DIR = "fino_log"
    private const val MAIN_PROCESS_PREFIX = "mainProcess"

    /**
     * The config comes from AppletActivityRegistry once that is initialized, otherwise from
     * FinAppClient. A missing config on either path counts as not debug, which silences every
     * level.
     */
    fun isDebugMode(): Boolean =
            if (AppletActivityRegistry.isInitialized()) {
                AppletActivityRegistry.getFinAppConfig()?.isDebugMode
            } else {
                FinAppClient.finAppConfig?.isDebugMode
            } ?: false

    val delegate: IFLog by lazy {
        try {
            // Loaded reflectively on first access. If the XLog-backed class cannot be loaded or
            // created, FLogImpl is used instead, and the choice then stays fixed.
            Class.forName("com.syvonix.mop.xlog.FLogXLogImpl").newInstance() as IFLog
        } catch (e: Exception) {
            FLogImpl()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, content: String?, e: Throwable? = null) {
        // The debug-mode check comes before the level check, so outside debug mode nothing reaches
        // the interceptor or the backend.
        if (!isDebugMode()) {
            return
        }
        // A message passes when the configured level is at or below this method's level constant.
        // The d, e, i, v and w methods differ only in that constant, the interceptor letter and
        // the backend call.
        if (fLogConfig.fLogLevel <= XLogLevel.LEVEL_DEBUG) {
            val message = getMsg(content, e)
            // The interceptor sees the bare tag, and returning true keeps the message from the
            // backend, which would get tag Net as miniprogram:Net.
            if (LogDelegate.intercept("D", tag, message)) {
                return
            }
            delegate.d("$TAG_PREFIX:$tag", message)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, content: String?, e: Throwable? = null) {
        if (!isDebugMode()) {
            return
        }
        if (fLogConfig.fLogLevel <= XLogLevel.LEVEL_ERROR) {
            val message = getMsg(content, e)
            if (LogDelegate.intercept("E", tag, message)) {
                return
            }
            delegate.e("$TAG_PREFIX:$tag", message)
        }
    }

    private fun getMsg(content: String?, e: Throwable? = null): String {
        var content = content ?: ""
        if (e != null) {
            // A throwable always adds a newline, even when its trace comes back empty. So content
            // x with such an error yields x followed by a newline.
            content += "\n" + getStackTraceString(e)
        }
        return content
    }

    private fun getStackTraceString(tr: Throwable?): String {
        if (tr == null) {
            return ""
        }

        var t = tr
        // Walks the whole cause chain: an UnknownHostException anywhere in it suppresses the
        // entire trace, not only that link.
        while (t != null) {
            if (t is UnknownHostException) {
                return ""
            }
            t = t.cause
        }

        val sw = StringWriter()
        val pw = PrintWriter(sw)
        tr.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, content: String?, e: Throwable? = null) {
        if (!isDebugMode()) {
            return
        }
        if (fLogConfig.fLogLevel <= XLogLevel.LEVEL_INFO) {
            val message = getMsg(content, e)
            if (LogDelegate.intercept("I", tag, message)) {
                return
            }
            delegate.i("$TAG_PREFIX:$tag", message)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, content: String?, e: Throwable? = null) {
        if (!isDebugMode()) {
            return
        }
        if (fLogConfig.fLogLevel <= XLogLevel.LEVEL_VERBOSE) {
            val message = getMsg(content, e)
            if (LogDelegate.intercept("V", tag, message)) {
                return
            }
            delegate.v("$TAG_PREFIX:$tag", message)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, content: String?, e: Throwable? = null) {
        if (!isDebugMode()) {
            return
        }
        if (fLogConfig.fLogLevel <= XLogLevel.LEVEL_WARNING) {
            val message = getMsg(content, e)
            if (LogDelegate.intercept("W", tag, message)) {
                return
            }
            delegate.w("$TAG_PREFIX:$tag", message)
        }
    }

    /**
     * Until init runs, this holds a default FLogConfig, and that is what the level checks and
     * exportLogFile read.
     */
    private var fLogConfig = FLogConfig()

    fun init(context: Context, appId: String?, finAppConfig: FinAppConfig) {
        fLogConfig = FLogConfig().apply {
            this.appId = appId
            this.fLogLevel = finAppConfig.logLevel
            val logDirectory = finAppConfig.xLogDir
            // A null or empty xLogDir falls back to fino_log under the app's internal files
            // directory.
            logPath = if (logDirectory.isNullOrEmpty()) {
                File(context.filesDir, LOG_DIR).absolutePath
            } else {
                logDirectory
            }
            logMaxAliveSec = finAppConfig.logMaxAliveSec
        }
        delegate.init(context.applicationContext, fLogConfig)
    }

    fun exportLogFile(context: Context, appId: String? = null, date: Date? = null, exportDir: File): Boolean {
        try {
            val rootPathDir = fLogConfig.logPath
            if (!rootPathDir.isNullOrEmpty()) {
                val rootFile = File(rootPathDir)
                // Export proceeds only when the log root exists and is a directory. Any other
                // state falls through to the final toast and returns false.
                if (rootFile.exists() && !rootFile.isFile) {
                    if (!exportDir.exists()) {
                        exportDir.mkdirs()
                    }
                    // If exportDir still names a plain file after the mkdirs attempt, export stops
                    // with a toast.
                    if (exportDir.isFile) {
                        Toast.makeText(context, "输出目录错误", Toast.LENGTH_SHORT).show()
                        return false
                    }
                    // A null or empty appId selects files of the main process through the
                    // mainProcess prefix.
                    val tmpId = if (appId.isNullOrEmpty()) {
                        MAIN_PROCESS_PREFIX
                    } else {
                        appId
                    }

                    if (null != date) {
                        // With a date, one file is expected, named prefix_yyyyMMdd.xlog, for
                        // example mainProcess_ followed by the eight-digit date.
                        val file = File(rootFile, "${tmpId}_${SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(date)}.xlog")
                        if (!file.exists()) {
                            return false
                        }

                        val copyFile = File(exportDir, file.name)
                        if (copyFile.exists()) {
                            // File.copyTo without overwrite throws when the target exists, so an
                            // older copy is removed first.
                            copyFile.delete()
                        }
                        file.copyTo(copyFile)
                    } else {
                        // Log files of this app (or of the main process)
                        val filterFileList = FileFilter { file -> file.name.startsWith(tmpId) }
                        // listFiles returns null on an I/O error, which is treated like an empty
                        // listing and makes export return false.
                        val logFileArray = rootFile.listFiles(filterFileList) ?: emptyArray()
                        if (logFileArray.isEmpty()) {
                            return false
                        }

                        for (file in logFileArray) {
                            val copyFile = File(exportDir, file.name)
                            if (copyFile.exists()) {
                                copyFile.delete()
                            }
                            file.copyTo(copyFile)
                        }
                    }
                    // True means every selected file was copied, since a failed copy throws and
                    // ends in the catch below.
                    return true
                }
            }
            Toast.makeText(context, "日志目录错误", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            //ignore
        }
        // Reached after the directory-error toast or after any swallowed exception from file
        // access or copying.
        return false
    }

}
