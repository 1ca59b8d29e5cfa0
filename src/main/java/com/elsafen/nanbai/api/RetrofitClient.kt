package com.elsafen.nanbai.api

import android.content.Context
import com.orhanobut.hawk.Hawk
import okhttp3.Cookie
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * The HTTP client of [ApiService]. One OkHttp client serves every call, so cookies carry over:
 * the session cookie "_SID" of a login answer is kept as Hawk "SID" (pages get it as a cookie
 * through loadWebUrl); other cookies (the captcha session) are kept in memory and sent back,
 * after any Cookie header the call sets itself.
 */
object RetrofitClient {
    private val cookies = mutableListOf<Cookie>()
    private val retrofits = mutableMapOf<String, Retrofit>()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val saved = synchronized(cookies) {
                cookies.filter { it.matches(request.url()) }.joinToString("; ") { it.name() + "=" + it.value() }
            }
            val header = listOfNotNull(request.header("Cookie"), saved.ifEmpty { null }).joinToString("; ")
            val response = chain.proceed(
                if (header.isEmpty()) request else request.newBuilder().header("Cookie", header).build()
            )
            for (setCookie in response.headers("Set-Cookie")) {
                val cookie = Cookie.parse(request.url(), setCookie) ?: continue
                if (cookie.name() == "_SID") {
                    Hawk.put("SID", cookie.value())
                } else synchronized(cookies) {
                    cookies.removeAll { it.name() == cookie.name() && it.domain() == cookie.domain() }
                    cookies.add(cookie)
                }
            }
            response
        }.build()
    }

    /** The Retrofit for [baseUrl] (a trailing slash is added); [context] is not kept. */
    @Suppress("UNUSED_PARAMETER")
    fun getInstance(context: Context, baseUrl: String): Retrofit {
        val url = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return synchronized(retrofits) {
            retrofits.getOrPut(url) {
                Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
            }
        }
    }
}
