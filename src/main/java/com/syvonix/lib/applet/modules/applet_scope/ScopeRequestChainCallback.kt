/*
 * Runs after each scope dialog answers. It folds the answer into the chain's globalAllow, then
 * shows the next dialog from the shared iterator, first pre-requesting if enabled. When no dialog
 * remains it delivers globalAllow to the final callback.
 */
package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback

internal class ScopeRequestChainCallback(
    private val chain: ScopeRequestChain,
    private val iterator: Iterator<AppletScopeDialogHelper>
) : AppletScopeRequestCallback {

    override fun allow(isAllowed: Boolean) {
        // With one dialog its answer replaces globalAllow, so stored denials counted in
        // requestScope drop out; with several, answers are ANDed, so true then false gives false.
        chain.globalAllow = if (chain.dialogHelperList.size == 1) isAllowed else (chain.globalAllow && isAllowed)
        if (iterator.hasNext()) {
            iterator.next().also {
                if (!chain.enablePreRequest) {
                    it.show()
                    return
                }
                chain.manager.preRequestAuth(arrayOf(it.getScopeString())) { result ->
                    if (result) it.show() else chain.requestCallback(false)
                }
            }
        } else {
            chain.requestCallback(chain.globalAllow)
        }
    }
}
