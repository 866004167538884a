/*
 * Inflates R.layout.dialog_policy_prompt with no parent and looks up its content text and its
 * cancel and sure views once, so that callers reach them as properties.
 */
package com.brinoto.csp.ymxq.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.brinoto.csp.ymxq.R

/**
 * View binding of R.layout.dialog_policy_prompt, written by hand.
 */
class DialogPolicyPromptBinding private constructor(
    val root: View,
    val tvContent: TextView,
    val tvCancel: TextView,
    val tvSure: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogPolicyPromptBinding {
            val root = inflater.inflate(R.layout.dialog_policy_prompt, null, false)
            // findViewById runs once per view here, so the three views must exist in this layout.
            return DialogPolicyPromptBinding(
                root,
                root.findViewById(R.id.tv_content),
                root.findViewById(R.id.tv_cancel),
                root.findViewById(R.id.tv_sure)
            )
        }
    }
}
