package com.brinoto.csp.ymxq.receiver

/**
 * 网络状态
 * */
enum class NetWorkState(val value: Int) {
    /**
     * Each value maps a state to a fixed Int from 0 to 2.
     */
    NONE(0), //没网络
    MOBILE(1), //移动网络
    WIFI(2)//wifi
}
