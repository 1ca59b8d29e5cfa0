package com.elsafen.nanbai.api

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's server calls. Answers are JSON ({"success"|"error": message}, or {"result", "data"} for
 * the phone binding calls) except the captcha, which is a PNG image.
 */
interface ApiService {
    @GET("api/checkLogin")
    fun checkLogin(@Header("Cookie") cookie: String): Observable<ResponseBody>

    @GET("api/checkUpdate")
    fun checkUpdate(): Observable<ResponseBody>

    @GET("api/startPicture")
    fun getStartPicture(): Observable<ResponseBody>

    /** [password] is the account's password or a login code sent by [sendCode]. */
    @FormUrlEncoded
    @POST("api/login")
    fun login(@Field("account") account: String, @Field("password") password: String): Observable<ResponseBody>

    /** Sends a login code to [phone]. */
    @FormUrlEncoded
    @POST("api/sendCode")
    fun sendCode(@Field("phone") phone: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/register")
    fun register(
        @Field("phone") phone: String,
        @Field("code") code: String,
        @Field("password") password: String,
        @Field("confirm") confirm: String,
        @Field("agree") agree: String
    ): Observable<ResponseBody>

    /** Sends a register code to [phone]; [captcha] is the text of the last captcha image. */
    @FormUrlEncoded
    @POST("api/sendSmsCode")
    fun sendSmsCode(@Field("phone") phone: String, @Field("captcha") captcha: String): Observable<ResponseBody>

    @GET("api/captcha")
    fun getCaptcha(): Observable<ResponseBody>

    @GET("api/captcha")
    fun refreshCaptcha(@Query("rand") rand: String): Observable<ResponseBody>

    /** Sends a password reset code to [phone]. */
    @FormUrlEncoded
    @POST("api/sendVerificationCode")
    fun sendVerificationCode(@Field("phone") phone: String): Observable<ResponseBody>

    @FormUrlEncoded
    @POST("api/resetPassword")
    fun resetPassword(
        @Field("phone") phone: String,
        @Field("code") code: String,
        @Field("password") password: String,
        @Field("repeat") repeat: String
    ): Observable<ResponseBody>

    /** Binds [phone] to a third-party account; a null field is left out. */
    @FormUrlEncoded
    @POST("api/bindPhone")
    fun bindPhone(
        @Field("type") type: String?,
        @Field("token") token: String?,
        @Field("openid") openid: String?,
        @Field("phone") phone: String,
        @Field("code") code: String
    ): Observable<ResponseBody>

    /** Sends a phone binding code to [phone]. */
    @FormUrlEncoded
    @POST("api/getVerificationCode")
    fun getVerificationCode(@Field("phone") phone: String): Observable<ResponseBody>
}
