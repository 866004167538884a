/*
 * Routes applet file-system calls by event name to one of two helpers: a path-based handler for
 * whole-file, directory, saved-file and chooser operations, and a descriptor-based handler for
 * open, close, stat, truncate, read and write. Every name ending in "Sync" is answered by the
 * returning invoke overload, and every other name by the callback overload. Unknown names fail the
 * callback in the async path and yield null in the sync path. Activity results reach the path
 * handler only after the base class has seen them.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.content.Intent

import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class FileApi(context: Context, apiListener: ApiHost) : SyncApi(context) {
    /**
     * Built with this API instance as well as the host, unlike the descriptor handler; both
     * helpers are created once, so every call on this FileApi reaches the same two instances.
     */
    private val pathHandler = FilePathHandler(context, this, apiListener)
    private val descriptorHandler = FileDescriptorHandler(context, apiListener)

    companion object {
        // Prefix for the debug lines logged on every invoke.
        private const val TAG = "FileModule"
    }

    /**
     * The same result and callback go first to the base class, then to the path handler, whatever
     * the request code; the descriptor handler never receives activity results.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        pathHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * Each name here has exactly one branch below, in one of the two invoke overloads; adding a
     * name without a matching branch makes it fail or return null.
     */
    override fun apis(): Array<String> = arrayOf(
        "saveFile",
        "removeSavedFile",
        "getFileInfo",
        "getSavedFileList",
        "getSavedFileInfo",
        "openDocument",
        "chooseFile",
        "fileToBase64",
        "writeFileSync",
        "writeFile",
        "readFileSync",
        "readFile",
        "access",
        "accessSync",
        "appendFile",
        "appendFileSync",
        "mkdir",
        "mkdirSync",
        "rmdir",
        "rmdirSync",
        "rename",
        "renameSync",
        "copyFile",
        "copyFileSync",
        "readdir",
        "readdirSync",
        "readZipEntry",
        "saveFileSync",
        "unlink",
        "unlinkSync",
        "unzip",
        "open",
        "openSync",
        "close",
        "closeSync",
        "stat",
        "statSync",
        "fstat",
        "fstatSync",
        "truncate",
        "truncateSync",
        "ftruncate",
        "ftruncateSync",
        "write",
        "writeSync",
        "read",
        "readSync"
    )

    /**
     * getFileInfo, getSavedFileList, getSavedFileInfo, openDocument and fileToBase64 are called
     * without the event name, unlike the other branches, so their handlers build replies without
     * it.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Logs the whole parameter object, including any file content passed in.
        FLog.d(TAG, "invoke(async) event=$event param=$param")
        // Any name not matched, including a Sync name sent here, ends in onFail with no payload.
        when (event) {
            "saveFile" -> pathHandler.saveFile(event, param, callback)
            "removeSavedFile" -> pathHandler.removeSavedFile(event, param, callback)
            "getFileInfo" -> pathHandler.getFileInfo(param, callback)
            "getSavedFileList" -> pathHandler.getSavedFileList(callback)
            "getSavedFileInfo" -> pathHandler.getSavedFileInfo(param, callback)
            "openDocument" -> pathHandler.openDocument(param, callback)
            "chooseFile" -> pathHandler.chooseFile(event, param, callback)

            "access" -> pathHandler.access(event, param, callback)
            "appendFile" -> pathHandler.appendFile(event, param, callback)
            "mkdir" -> pathHandler.mkdir(event, param, callback)
            "rmdir" -> pathHandler.rmdir(event, param, callback)
            "rename" -> pathHandler.rename(event, param, callback)
            "copyFile" -> pathHandler.copyFile(event, param, callback)
            "readdir" -> pathHandler.readdir(event, param, callback)
            "readZipEntry" -> pathHandler.readZipEntry(event, param, callback)
            "unlink" -> pathHandler.unlink(event, param, callback)
            "fileToBase64" -> pathHandler.fileToBase64(param, callback)
            "writeFile" -> pathHandler.writeFile(event, param, callback)
            "readFile" -> pathHandler.readFile(event, param, callback)
            "unzip" -> pathHandler.unzip(event, param, callback)

            "open" -> descriptorHandler.open(event, param, callback)
            "close" -> descriptorHandler.close(event, param, callback)
            "stat" -> descriptorHandler.stat(event, param, callback)
            "fstat" -> descriptorHandler.fstat(event, param, callback)
            "truncate" -> descriptorHandler.truncate(event, param, callback)
            "ftruncate" -> descriptorHandler.ftruncate(event, param, callback)
            "write" -> descriptorHandler.write(event, param, callback)
            "read" -> descriptorHandler.read(event, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Returns the handler's reply string unchanged; null means the name is not handled
     * synchronously.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        FLog.d(TAG, "invoke(sync) event=$event param=$param")
        return when (event) {
            "writeFileSync" -> pathHandler.writeFileSync(event, param)
            "readFileSync" -> pathHandler.readFileSync(event, param).also {
                // also logs the read result and passes the same value through as the return.
                FLog.d(TAG, "readFileSync result=$it")
            }
            "accessSync" -> pathHandler.accessSync(event, param)
            "appendFileSync" -> pathHandler.appendFileSync(event, param)
            "mkdirSync" -> pathHandler.mkdirSync(event, param)
            "rmdirSync" -> pathHandler.rmdirSync(event, param)
            "renameSync" -> pathHandler.renameSync(event, param)
            "copyFileSync" -> pathHandler.copyFileSync(event, param)
            "readdirSync" -> pathHandler.readdirSync(event, param)
            "saveFileSync" -> pathHandler.saveFileSync(event, param)
            "unlinkSync" -> pathHandler.unlinkSync(event, param)

            "openSync" -> descriptorHandler.openSync(event, param)
            "closeSync" -> descriptorHandler.closeSync(event, param)
            "statSync" -> descriptorHandler.statSync(event, param)
            "fstatSync" -> descriptorHandler.fstatSync(event, param)
            "truncateSync" -> descriptorHandler.truncateSync(event, param)
            "ftruncateSync" -> descriptorHandler.ftruncateSync(event, param)
            "writeSync" -> descriptorHandler.writeSync(event, param)
            "readSync" -> descriptorHandler.readSync(event, param)
            else -> null
        }
    }
}
