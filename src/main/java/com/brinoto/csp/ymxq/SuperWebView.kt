/*
 * Wires up the web view that SwebManager holds and loads SwebManager.url into it. onPostCreate
 * attaches a link client, a chrome client for progress and uploads, and a download listener. These
 * read SwebManager's fields when each event fires, so the configuration done in onCreate applies
 * to them all. An upload keeps the page's callback in filePathCallback through the picker's round
 * trip, until answer hands it a Uri or null. photoUri carries the camera's output target across
 * that trip.
 */
package com.brinoto.csp.ymxq

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import com.brinoto.csp.ymxq.constant.SuperContact
import com.brinoto.csp.ymxq.view.BaseDialog
import java.io.File

/**
 * An activity whose onCreate sets up SwebManager; once it has, this loads the configured url into
 * the web layout and does what the configuration says: shows the loading progress, goes back in
 * the web history, hands tel/sms links on, picks the files that the page uploads and sends its
 * downloads where the download type says.
 */
open class SuperWebView : Activity() {
    /**
     * Pending upload callback, set in onShowFileChooser and cleared in answer; there is at most
     * one, because a new request first answers the old one with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target that the camera writes into. It is set to null for album picks, so onActivityResult
     * only falls back to it after a camera capture.
     */
    private var photoUri: Uri? = null

    /**
     * onPostCreate runs after onCreate, so the layout and settings given there are in place. With
     * no layout, nothing is wired and nothing is loaded.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val layout = SwebManager.webLayout ?: return
        layout.webView.webViewClient = object : WebViewClient() {
            // Returning false lets the web view load the url itself. With supportCallSMS off, tel:
            // and sms: links are treated like any other url.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!SwebManager.supportCallSMS) return false
                val intent = when {
                    url.startsWith("tel:") -> Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    url.startsWith("sms:") -> Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    else -> return false
                }
                startActivity(intent)
                return true
            }
        }
        layout.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                layout.progressBar.progress = newProgress
                // At 100, both the bar and the image are hidden. Below 100, each one shows unless
                // its hide flag is set: at progress 40 with hideTop true, only the middle image
                // shows.
                val loading = newProgress < 100
                layout.progressBar.visibility = if (loading && !SwebManager.hideTop) View.VISIBLE else View.GONE
                layout.loadImage.visibility = if (loading && !SwebManager.hideMiddle) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // The old callback is answered with null before it is replaced, so that it is not
                // left unanswered.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                // UPFILETYPE_CUSTOM uses the app's own camera/album dialog. Any other value sends
                // the page's own accept types to the system chooser.
                if (SwebManager.upFileType == SuperContact.UPFILETYPE_CUSTOM) {
                    showSelectDialog()
                } else {
                    pick(Intent.createChooser(params.createIntent(), SwebManager.chooserTitle))
                }
                // Returning true means the callback will be answered later, from answer.
                return true
            }
        }
        // DOWNFILETYPE_SYSTEMDETIAL queues the file with DownloadManager into downFilePath, under
        // a name guessed from the url, the disposition and the MIME type. Any other type hands the
        // url to an app that can view it.
        layout.webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            if (SwebManager.downFileType == SuperContact.DOWNFILETYPE_SYSTEMDETIAL) {
                val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(File(SwebManager.downFilePath, name)))
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        // The page is loaded last, after every client and listener is attached, so that the first
        // load already reports progress and routes links.
        SwebManager.url?.let { layout.webView.loadUrl(it) }
    }

    /**
     * The app's own picker: take a photo, choose one from the album, or cancel.
     */
    private fun showSelectDialog() {
        val dialog = BaseDialog(this, R.style.BottomDialog)
        dialog.setContentView(R.layout.dialog_select)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Fires for the cancel button (dialog.cancel) and for the back key. The page is answered
        // with null so that it can ask again.
        dialog.setOnCancelListener { answer(null) }
        dialog.findViewById<View>(R.id.tv_take).setOnClickListener {
            // dismiss, not cancel, so that the cancel listener does not answer null while the pick
            // is still under way.
            dialog.dismiss()
            // The timestamped name gives each capture a fresh file in cacheDir, which is shared
            // with the camera app through FileProvider.
            val photo = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
            photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photo)
            pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri))
        }
        dialog.findViewById<View>(R.id.tv_photo).setOnClickListener {
            dialog.dismiss()
            // Cleared so that an empty album result cannot fall back to an earlier photo.
            photoUri = null
            pick(Intent.createChooser(Intent(Intent.ACTION_PICK).setType("image/*"), SwebManager.chooserTitle))
        }
        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.cancel() }
        dialog.show()
    }

    private fun pick(intent: Intent) {
        // Every picker path uses MainActivity.REQUEST_CODE, which onActivityResult filters on.
        startActivityForResult(intent, MainActivity.REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != MainActivity.REQUEST_CODE) return
        // On RESULT_OK, the returned data uri is used, or else photoUri, since the camera writes
        // to EXTRA_OUTPUT and may return no data. Any other result gives null.
        val picked = if (resultCode == RESULT_OK) data?.data ?: photoUri else null
        // compress gives null when the uri is not a decodable image, and then the original uri
        // goes to the page unchanged.
        answer(picked?.let { compress(it) ?: it })
    }

    /** Gives the page its file, or none, so that it can ask again. */
    private fun answer(uri: Uri?) {
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        // Cleared so that a later answer, such as a cancel, reaches no callback.
        filePathCallback = null
    }

    /**
     * A picked picture is decoded at 1/upPicCompressMultiple of its size and scaled to fit within
     * upPicCompressSize ("width*height") before it goes to the page; null when it is no picture.
     */
    private fun compress(uri: Uri): Uri? {
        // With a multiple of 2, a 4000x3000 photo is decoded as 2000x1500.
        val options = BitmapFactory.Options().apply { inSampleSize = SwebManager.upPicCompressMultiple }
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        // The size must be two numbers joined by '*', for example "1080*1920".
        val (maxWidth, maxHeight) = SwebManager.upPicCompressSize.split("*").map { it.trim().toFloat() }
        // The scale never enlarges the picture. For 2000x1500 within 1080*1920, scale = min(1,
        // 0.54, 1.28) = 0.54, which gives 1080x810.
        val scale = minOf(1f, maxWidth / bitmap.width, maxHeight / bitmap.height)
        // maxOf keeps each side at least one pixel.
        val scaled = Bitmap.createScaledBitmap(
            bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
        )
        val file = File(cacheDir, "upload_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    override fun onBackPressed() {
        val webView = SwebManager.webLayout?.webView
        // Goes back in the page history only when openGoBack is set and there is history to go
        // back to. Otherwise the default back runs.
        if (SwebManager.openGoBack && webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
