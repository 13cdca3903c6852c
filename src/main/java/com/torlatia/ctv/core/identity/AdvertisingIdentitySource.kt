/*
 * Lists where an identity was obtained, with wireValue as each source's lowercase snake_case
 * string form.
 */
package com.torlatia.ctv.core.identity

enum class AdvertisingIdentitySource(val wireValue: String) {
    GOOGLE_PLAY_SERVICES("google_play_services"),
    AMAZON_FIRE_OS("amazon_fire_os"),
    ROKU_OS("roku_os"),
    SAMSUNG_TIZEN("samsung_tizen"),
    LG_WEBOS("lg_webos"),
    APPLE_PLATFORM("apple_platform"),
    HOST_SUPPLIED("host_supplied"),
}
