/*
 * Advertising ID kinds, each with the lowercase string that collect reports as source.
 */
package com.torlatia.ctv.core.identity

enum class AdvertisingIdType(val wireValue: String) {
    GAID("gaid"),
    AAID("aaid"),
    AFAI("afai"),
    RIDA("rida"),
    TIFA("tifa"),
    IDFA("idfa"),
}
