/*
 * Holds one micro app task's details; every field is a non-null string.
 */
package com.brinoto.csp.ymxq.bean

data class MicroInfo(
    val title: String,
    val appid: String,
    val path: String,
    val micro_app_task_id: String,
    val agent_client_key: String,
    val state: String,
    val description: String
)
