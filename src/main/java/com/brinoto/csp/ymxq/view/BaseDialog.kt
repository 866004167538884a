package com.brinoto.csp.ymxq.view

import android.app.Dialog
import android.content.Context

/**
 * The app's dialogs take their look from the style they are given, e.g. R.style.NormalDialog.
 */
open class BaseDialog(context: Context, themeResId: Int) : Dialog(context, themeResId)
