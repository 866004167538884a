/*
 * Checks GsonUtil with EventBean. A bean goes to JSON with its fields in declaration order and
 * parses back equal. Both list parsers, jsonToList and gsonToList, must give EventBean elements
 * equal to the expected beans.
 */
package com.brinoto.csp.ymxq.utils

import com.brinoto.csp.ymxq.bean.EventBean
import org.junit.Assert.assertEquals
import org.junit.Test

class GsonUtilTest {

    @Test
    fun beanGoesToJsonAndBack() {
        val bean = EventBean("open", "https://h5.app.example/")
        val json = GsonUtil.gsonString(bean)
        assertEquals("{\"eventName\":\"open\",\"url\":\"https://h5.app.example/\"}", json)
        assertEquals(bean, GsonUtil.gsonToBean(json, EventBean::class.java))
    }

    @Test
    fun bothListParsersBindEachElementToTheClass() {
        val json = "[{\"eventName\":\"a\",\"url\":\"u1\"},{\"eventName\":\"b\",\"url\":\"u2\"}]"
        val expected = listOf(EventBean("a", "u1"), EventBean("b", "u2"))
        assertEquals(expected, GsonUtil.jsonToList(json, EventBean::class.java))
        assertEquals(expected, GsonUtil.gsonToList(json, EventBean::class.java))
    }
}
