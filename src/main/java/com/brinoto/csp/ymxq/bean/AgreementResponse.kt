package com.brinoto.csp.ymxq.bean

/**
"code": 0,
"msg": "OK",
"data": {}
 * */
data class AgreementResponse(
    val code: Int,
    val msg: String,
    val data: AgreementInfo
)
