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
    fun jsonToListBindsEachElementToTheClass() {
        val list = GsonUtil.jsonToList("[{\"eventName\":\"a\",\"url\":\"u1\"},{\"eventName\":\"b\",\"url\":\"u2\"}]", EventBean::class.java)
        assertEquals(listOf(EventBean("a", "u1"), EventBean("b", "u2")), list)
    }
}
