package com.brinoto.csp.ymxq.bean

/**
 * 下载状态
 * */
enum class DownloadState(val value: Int){
    //未下载
    NORMAL(0),
    //开始下载
    STARTED(1),
    //暂停
    PAUSED(2),
    //下载完成
    COMPLETED(3),
    //下载失败
    FAILED(4)
}
