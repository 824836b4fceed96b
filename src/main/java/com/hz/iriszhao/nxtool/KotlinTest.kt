/*
 * Builds a named object whose nested Test1 value depends on the constructor name.
 */
package com.hz.iriszhao.nxtool

/**
 * Equality, hashCode and copy cover only name, not a or b.
 */
data class KotlinTest(var name: String) {
    val a = 5
    var b = Test1(1,"test1")
    init {
        // Only the exact name "aaa" replaces b with Test1(2, "aaa").
        if (name == "aaa") {
            b = Test1(2,"aaa")
        }
    }
    data class Test1(var id: Int,var name: String)
}
