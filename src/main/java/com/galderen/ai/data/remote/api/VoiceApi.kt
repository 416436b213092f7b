/*
 * Retrofit endpoints for speech: text to speech, audio file transcription, voice listing, and
 * creating, listing, limiting and deleting cloned voices. Every call is suspending, takes the full
 * Authorization header value from the caller, and returns a raw ResponseBody inside Response, so
 * callers must check success and parse the body themselves. Nullable form fields and parts, such
 * as instruction or description, are left out of the request by Retrofit when null.
 */
package com.galderen.ai.data.remote.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * 语音 API 接口
 */
interface VoiceApi {

    // ── TTS ──

    @FormUrlEncoded
    @POST("backend/pet/voice/tts")
    suspend fun textToSpeech(
        @Header("Authorization") authorization: String,
        @Field("text") text: String,
        @Field("voiceId") voiceId: String,
        @Field("instruction") instruction: String? = null
    ): Response<ResponseBody>

    // ── ASR ──

    @Multipart
    @POST("backend/pet/voice/asr/file")
    suspend fun speechToTextFile(
        @Header("Authorization") authorization: String,
        @Part audio: MultipartBody.Part
    ): Response<ResponseBody>

    // ── 语音列表 ──

    @GET("backend/pet/voice/voices")
    suspend fun getVoices(
        @Header("Authorization") authorization: String
    ): Response<ResponseBody>

    // ── 声音克隆 ──

    @Multipart
    @POST("backend/pet/voice/voice-clone")
    suspend fun createVoiceClone(
        @Header("Authorization") authorization: String,
        @Part("voice_name") voiceName: RequestBody,
        @Part("description") description: RequestBody?,
        @Part("is_shared") isShared: RequestBody?,
        @Part audio: MultipartBody.Part
    ): Response<ResponseBody>

    /**
     * Lists the caller's own cloned voices, on a path separate from the general voice list.
     */
    @GET("backend/pet/voice/voice-clone/my-voices")
    suspend fun getMyVoices(
        @Header("Authorization") authorization: String
    ): Response<ResponseBody>

    /**
     * Fetches cloned voices from the shared listing path.
     */
    @GET("backend/pet/voice/voice-clone/shared")
    suspend fun getSharedVoices(
        @Header("Authorization") authorization: String
    ): Response<ResponseBody>

    /**
     * Reads the cloning limit; its body format is left to the caller.
     */
    @GET("backend/pet/voice/voice-clone/limit")
    suspend fun getVoiceCloneLimit(
        @Header("Authorization") authorization: String
    ): Response<ResponseBody>

    /**
     * voiceId fills the path segment and is URL-encoded by Retrofit.
     */
    @DELETE("backend/pet/voice/voice-clone/{voiceId}")
    suspend fun deleteVoice(
        @Header("Authorization") authorization: String,
        @Path("voiceId") voiceId: String
    ): Response<ResponseBody>
}
