package com.elsafen.nanbai.api

/**
 * Addresses of the app's server and its web pages. The server address is the setting
 * System property "nanbai.host" (no trailing slash).
 */
object ApiUrls {
    fun getHost(): String = System.getProperty("nanbai.host", "http://localhost:8765").trimEnd('/')

    fun getBaseUrl(): String = getHost()

    /** The address cookies of the server are set and read under (web view cookies, _SID). */
    fun getCookieDomain(): String = getHost()

    fun cookieUrl(): String = getCookieDomain() + "/"

    fun homeUrl(): String = getBaseUrl() + "/home"

    fun categoryUrl(): String = getBaseUrl() + "/category"

    fun cartUrl(): String = getBaseUrl() + "/cart"

    fun mineUrl(): String = getBaseUrl() + "/mine"

    fun userAgreementUrl(): String = getBaseUrl() + "/agreement"

    fun getPaySuccessUrl(): String = getBaseUrl() + "/pay/success"
}
