/*
 * Callback that receives each network state change as an integer code.
 */
package com.brinoto.csp.ymxq.receiver

/**
 * 网络状态监听回调
 * */
interface CallbackNetWorkState {
    fun callbackState(state: Int)
}
