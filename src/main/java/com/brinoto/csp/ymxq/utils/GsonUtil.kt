package com.brinoto.csp.ymxq.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

object GsonUtil {
    private var mGson: Gson? = null

    /**
     * mGson is always set here, so the null checks below never skip parsing.
     */
    init {
        if (mGson == null) {
            mGson = Gson()
        }
    }

    /**
     * 转成json
     * @param object Any?
     * @return String
     */
    fun gsonString(`object`: Any?): String? {
        var gsonString: String? = null
        if (mGson != null) {
            gsonString = mGson!!.toJson(`object`)
        }
        return gsonString
    }

    /**
     * 转成bean
     * @param gsonStr String
     * @param cls Class<T>
     * @return T
     */
    fun <T> gsonToBean(gsonStr: String?, cls: Class<T>?): T? {
        var t: T? = null
        if (mGson != null) {
            t = mGson!!.fromJson(gsonStr, cls)
        }
        return t
    }

    /**
     * 转成list
     * @param gsonStr String
     * @param cls Class<T>
     * @return List<T>
     */
    fun <T> gsonToList(gsonStr: String?, cls: Class<T>?): List<T>? {
        var list: List<T>? = null
        if (mGson != null) {
            // The list type is built from cls, so each element is bound to that class.
            list = mGson!!.fromJson<List<T>>(gsonStr, TypeToken.getParameterized(List::class.java, cls).getType())
        }
        return list
    }

    fun <T> jsonToList(jsonStr: String?, cls: Class<T>?): List<T> {
        val list: MutableList<T> = ArrayList()
        // Throws if the string is not a JSON array. Each element is bound to cls.
        val array = JsonParser().parse(jsonStr).getAsJsonArray()
        for (elem: JsonElement in array) {
            list.add(mGson!!.fromJson(elem, cls))
        }
        return list
    }

    /**
     * 转成list中有map的
     * @param gsonStr String
     * @return List<Map<String, T>>
     */
    fun <T> gsonToListMap(gsonStr: String?): List<Map<String, T>>? {
        var list: List<Map<String, T>>? = null
        if (mGson != null) {
            // T is erased here too, so values are Gson's defaults, for example 1 becomes the
            // Double 1.0.
            list = mGson!!.fromJson(
                gsonStr, object : TypeToken<List<Map<String, T>?>?>() {}.getType()
            )
        }
        return list
    }

    /**
     * 转成map的
     * @param gsonStr String
     * @return Map<String, T>
     */
    fun <T> gsonToMaps(gsonStr: String?): Map<String, T>? {
        var map: Map<String, T>? = null
        if (mGson != null) {
            map = mGson!!.fromJson(
                gsonStr, object : TypeToken<Map<String, T>?>() {}.getType()
            )
        }
        return map
    }

}
