/*
 * Hosts the app's main web page. onCreate styles the status bar, inflates the layout and, on a
 * first launch, puts a consent dialog on top before wiring the SuperWebLayout into SwebManager
 * with progress, upload, download, cache and JavaScript-interface settings. The dialog's text has
 * two tappable titles that open WebViewActivity on the matching agreement page. Only its confirm
 * button clears the first-launch flag and calls initX5 and TTAdManagerHolder.init; cancelling
 * leaves the flag set, so the dialog returns on the next launch. The configured Web lives in the
 * companion object, is shared by all instances and is replaced on each onCreate.
 */
package com.brinoto.csp.ymxq

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.brinoto.csp.ymxq.config.TTAdManagerHolder
import com.brinoto.csp.ymxq.constant.SuperContact
import com.brinoto.csp.ymxq.databinding.DialogPolicyPromptBinding
import com.brinoto.csp.ymxq.utils.ClickUtil
import com.brinoto.csp.ymxq.utils.PreferencesUtil
import com.brinoto.csp.ymxq.view.BaseDialog
import com.brinoto.csp.ymxq.view.SuperWebLayout

class MainActivity : SuperWebView() {
    var exitTime: Long = 0
    companion object{
        const val REQUEST_CODE = 1001
        var web:SwebManager.Web?=null
    }
    /**
     * Resolved once per instance to the public Downloads directory and passed to configDownFile as
     * the download target.
     */
    var filePath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("TAG", "onCreate")
        //设置状态栏颜色为白色
        window.statusBarColor = Color.parseColor("#FFFFFF")
        //状态栏使用深色图标
        var uiOption = window.decorView.systemUiVisibility
        // OR-ing keeps the flags already set on the decor view and only adds dark status-bar
        // icons, which keep the white status bar set above readable.
        uiOption = uiOption or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.decorView.systemUiVisibility = uiOption
        setContentView(R.layout.activity_main)
        // The flag is read before the web page is set up, but the dialog only overlays the page
        // and does not stop it from loading underneath.
        val isFirst: Boolean = PreferencesUtil.getIsFirst(this.applicationContext)
        if (isFirst) {
            showPromptDialog()
        }
        val superWebLayout = findViewById<SuperWebLayout>(R.id.superWebLayout)
        SwebManager.initLayout(superWebLayout)
        val progress: SwebManager.Progress = SwebManager.Progress()
        progress.configTop(R.color.colorPrimary, R.color.colorPrimaryDark, false)
        progress.configMiddle(R.drawable.look, false)
        web = SwebManager.Web()
        // LoadNetUrl starts the chain with the home page, and the later calls add upload,
        // download, cache and JavaScript-interface settings, the last handing over a
        // JsCallbackMethodArea under the name Android.
        web!!.LoadNetUrl("https://h5.app.example/")
                .configBasics(true, true, true, true, false)
                .configUpFile(SuperContact.UPFILETYPE_CUSTOM, "200*200", 2, "选择操作")
                .configDownFile(SuperContact.DOWNFILETYPE_WEBDETIAL, filePath)
                    .configWebCache(WebSettings.LOAD_DEFAULT, false)
                .configjsInterfaceName("Android", JsCallbackMethodArea())
    }

    private fun showPromptDialog() {
        val builder = BaseDialog(this, R.style.NormalDialog)
        val binding = DialogPolicyPromptBinding.inflate(this.layoutInflater)

        //设置Spannable即可更改部分文字的颜色
        val ss = SpannableString(
            "感谢您使用示例应用！\n" +
            "我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《服务协议》和《隐私政策》内的所有条款，同意并接受全部条款，" +
                    "同意并接受全部条款后即可开始使用我们的产品和服务。"
        )
        val agreementColor = ForegroundColorSpan(Color.parseColor("#FF6F00"))
        val agreementLink: ClickableSpan = object : ClickableSpan() {
            // Runs the default link styling first and then turns the underline off, so only the
            // orange ForegroundColorSpan marks the link.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                // isFastClick drops repeated taps, so a quick double tap does not open two
                // agreement pages.
                if (ClickUtil.isFastClick(widget)) return
                startActivity(
                    Intent(
                        this@MainActivity,
                        WebViewActivity::class.java
                    ).putExtra(
                        "url",
                        "https://h5.app.example/pages/agreement/agreement?type=1&nav_hide=1"
                    )
                        .putExtra("title", "服务协议")
                )
            }
        }
        val privacyColor = ForegroundColorSpan(Color.parseColor("#FF6F00"))
        val privacyLink: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                if (ClickUtil.isFastClick(widget)) return
                startActivity(
                    Intent(
                        this@MainActivity,
                        WebViewActivity::class.java
                    ).putExtra(
                        "url",
                        "https://h5.app.example/pages/agreement/agreement?type=2&nav_hide=1"
                    )
                        .putExtra("title", "隐私政策")
                )
            }
        }
        // Offsets count characters in ss: the first line plus its newline is 11, and the text
        // through 请务必审慎阅读 ends at 61. So 61..67 covers 《服务协议》 and, after 和 at 67, 68..74 covers
        // 《隐私政策》. Any wording change before them must shift these numbers.
        ss.setSpan(agreementLink, 61, 67, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.setSpan(agreementColor, 61, 67, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.setSpan(privacyLink, 68, 74, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.setSpan(privacyColor, 68, 74, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, so
        // their onClick would never run.
        binding.tvContent.setMovementMethod(LinkMovementMethod.getInstance()) //设置点击超链接
        binding.tvContent.text = ss;
        // Cancel only closes the dialog, and the first-launch flag stays true, so the prompt
        // appears again on the next start.
        binding.tvCancel.setOnClickListener {
            if (builder.isShowing) {
                builder.dismiss();
            }
        }
        binding.tvSure.setOnClickListener {
            // The flag is saved first so later launches skip the dialog, and the two SDK setup
            // calls run only after the user accepts here.
            PreferencesUtil.saveIsFirst(this.applicationContext, false)
            WebApplication.context.initX5()
            TTAdManagerHolder.init(this)
            if (builder.isShowing) {
                builder.dismiss()
            }
        }
        builder.setContentView(binding.root)
        if (builder.isShowing) {
            builder.dismiss()
        }
        builder.show()
    }


    /**
     * Starts a mini-program through FinAppClient with an empty start-parameter map and null as the
     * third argument.
     */
    fun openApplet() {
        val startParams = mutableMapOf<String, Any>()

        FinAppClient.appletApiManager.startApplet(
            this,
            IFinAppletRequest.fromAppId("")
                .setStartParams(startParams), null)
    }
}
