/*
 * Holds the shared state of one requestScope run: the running globalAllow, the dialog list, the
 * pre-request flag and the final callback. Invoking it attaches to a dialog a callback bound to
 * the shared iterator.
 */
package com.syvonix.lib.applet.modules.applet_scope

internal class ScopeRequestChain(
    val manager: AppletScopeManager,
    var globalAllow: Boolean,
    val dialogHelperList: List<AppletScopeDialogHelper>,
    val enablePreRequest: Boolean,
    val requestCallback: (Boolean) -> Unit
) {

    // 为每个弹框设置回调，以便依次展示下一个弹框
    operator fun invoke(dialogHelper: AppletScopeDialogHelper, helperIterator: Iterator<AppletScopeDialogHelper>) {
        dialogHelper.callback = ScopeRequestChainCallback(this, helperIterator)
    }
}
