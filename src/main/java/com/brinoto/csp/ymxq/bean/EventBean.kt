package com.brinoto.csp.ymxq.bean

/**
 * 单个事件对象
 * */
data class EventBean(val eventName: String, val url: String) {
}
