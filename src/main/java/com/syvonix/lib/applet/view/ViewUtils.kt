/*
 * Extension helpers for views: summing left or top offsets up the parent chain to an ancestor with
 * a given id, keeping one pending delayed runnable per view in a view tag, counting a TextView's
 * lines at a given width with a StaticLayout built from the view's text settings, finding the
 * cursor's line, and searching a view tree for a child of a type.
 */
package com.syvonix.lib.applet.view

import android.graphics.Point
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R

fun View.isVisible() = visibility == View.VISIBLE

fun View.getRelativeTopTo(parentId: Int): Int {
    val parent = parent as? View
    return if (parent != null) {
        // The walk stops at the first ancestor whose id matches and does not add that ancestor's
        // own offset; if none matches, every ancestor's offset up to the root is summed. Example:
        // top 10 inside a child at top 20 of the target gives 30.
        if (parent.id == parentId) top
        else top + parent.getRelativeTopTo(parentId)
    } else {
        top
    }
}

fun View.getRelativeLeftTo(parentId: Int): Int {
    val parent = parent as? View
    return if (parent != null) {
        // Same walk as getRelativeTopTo, summing left offsets instead.
        if (parent.id == parentId) left
        else left + parent.getRelativeLeftTo(parentId)
    } else {
        left
    }
}

fun View.getRelativePositionTo(parentId: Int): Point {
    return Point(getRelativeLeftTo(parentId), getRelativeTopTo(parentId))
}

fun View.postDelayWithRemember(delayMills: Long, callback: Runnable) {
    // Cancelling first keeps at most one pending runnable per view under this tag, so a second
    // call before the delay ends drops the first callback.
    cancelRememberedPostDelayed()
    val delayRunnable = object : Runnable {
        override fun run() {
            // The tag is cleared before the callback runs, so the callback can call
            // postDelayWithRemember again and have its new runnable kept.
            setTag(R.id.fin_applet_delay_runnable, null)
            callback.run()
        }
    }
    setTag(R.id.fin_applet_delay_runnable, delayRunnable)
    postDelayed(delayRunnable, delayMills)
}

fun View.cancelRememberedPostDelayed() {
    (getTag(R.id.fin_applet_delay_runnable) as? Runnable)?.apply {
        // The tag is cleared whether or not the runnable was still queued.
        removeCallbacks(this)
        setTag(R.id.fin_applet_delay_runnable, null)
    }
}

fun TextView.getTextLineCount(containerWidth: Int): Int {
    // Compound paddings cover the padding plus compound drawables, so only the width left for text
    // is given to the layout.
    val width = containerWidth - compoundPaddingLeft - compoundPaddingRight
    val lineCount = buildStaticLayout(this, width).lineCount
    // maxLines is -1 when unlimited; the layout is built with Int.MAX_VALUE lines in that case,
    // and the count is returned as it is.
    return if (maxLines in 0..lineCount) maxLines else lineCount
}

private fun buildStaticLayout(textView: TextView, width: Int): StaticLayout {
    // Copies the view's own spacing, padding, break and hyphenation settings so the layout wraps
    // text as the view does.
    val builder = StaticLayout.Builder
        .obtain(
            textView.text, 0, textView.text.length,
            textView.paint, width
        )
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(textView.lineSpacingExtra, textView.lineSpacingMultiplier)
        .setIncludePad(textView.includeFontPadding)
        .setBreakStrategy(textView.breakStrategy)
        .setHyphenationFrequency(textView.hyphenationFrequency)
        .setMaxLines(if (textView.maxLines == -1) Int.MAX_VALUE else textView.maxLines)
    // setJustificationMode and TextView.justificationMode exist only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setJustificationMode(textView.justificationMode)
    }
    // Ellipsizing is applied only for text without a key listener, as on a non-editable view.
    if (textView.ellipsize != null && textView.keyListener == null) {
        builder.setEllipsize(textView.ellipsize).setEllipsizedWidth(width)
    }
    return builder.build()
}

private fun buildStaticLayoutLegacy(textView: TextView, width: Int): StaticLayout {
    return StaticLayout(
        textView.text, 0, textView.text.length,
        textView.paint, width, Layout.Alignment.ALIGN_NORMAL, textView.lineSpacingMultiplier,
        textView.lineSpacingExtra, textView.includeFontPadding, textView.ellipsize, width
    )
}

fun TextView.getCursorLine(): Int {
    val cursorPosition = this.selectionStart
    // selectionStart is -1 when the text has no selection.
    if (cursorPosition == -1) return -1
    // The line number is 1-based; -1 is also returned when the view has no layout yet.
    return this.layout?.getLineForOffset(cursorPosition)?.plus(1) ?: -1
}

/*
 * 检测容器下是否存在对应类型的View
 */
fun ViewGroup?.hasChildOfClass(clazz: Class<*>): Boolean {
    // A null container has no children, so the answer is false.
    this ?: return false
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        // Depth-first: each child is tested before its subtree, and the search returns at the
        // first match.
        if (clazz.isInstance(child)) return true
        if (child !is ViewGroup) continue
        if (child.hasChildOfClass(clazz)) return true
    }
    return false
}
