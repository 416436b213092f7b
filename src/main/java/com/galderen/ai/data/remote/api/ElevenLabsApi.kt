/*
 * Declares Retrofit calls for streamed text-to-speech, voice listing, adding and deleting voices,
 * speech-to-text and paging through shared voices, all under backend/pet/elevenlabs relative to
 * the client's base URL. Each call takes its Authorization value from the caller and returns a
 * Retrofit Response, so HTTP error codes must be checked through isSuccessful rather than caught.
 */
package com.galderen.ai.data.remote.api

import com.galderen.ai.data.model.SharedVoicesResponse
import com.galderen.ai.data.model.VoiceResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ElevenLabsApi {

    /**
     * Streaming leaves the audio body unbuffered, so the caller has to read the ResponseBody and
     * close it.
     */
    @POST("backend/pet/elevenlabs/text-to-speech/{voice_id}/stream")
    @Streaming
    suspend fun textToSpeechStream(
        @Path("voice_id") voiceId: String,
        @Header("Authorization") authHeader: String,
        @Query("output_format") outputFormat: String,
        @Body requestBody: RequestBody
    ): Response<ResponseBody>

    @GET("backend/pet/elevenlabs/voices")
    suspend fun getVoices(
        @Header("Authorization") authHeader: String
    ): Response<VoiceResponse>

    /**
     * Each element of files becomes its own multipart part, and a null description is left out of
     * the form.
     */
    @Multipart
    @POST("backend/pet/elevenlabs/voices/add")
    suspend fun addVoice(
        @Header("Authorization") authHeader: String,
        @Part("name") name: RequestBody,
        @Part files: List<MultipartBody.Part>,
        @Part("description") description: RequestBody? = null
    ): Response<ResponseBody>

    @DELETE("backend/pet/elevenlabs/voices/{voice_id}")
    suspend fun deleteVoice(
        @Path("voice_id") voiceId: String,
        @Header("Authorization") authHeader: String
    ): Response<ResponseBody>

    /**
     * A null language_code part is left out of the multipart form.
     */
    @Multipart
    @POST("backend/pet/elevenlabs/speech-to-text")
    suspend fun speechToText(
        @Header("Authorization") authHeader: String,
        @Part file: MultipartBody.Part,
        @Part("model_id") modelId: RequestBody,
        @Part("language_code") languageCode: RequestBody? = null
    ): Response<ResponseBody>

    /**
     * Called with no paging arguments, this asks for page 0 with up to 100 shared voices.
     */
    @GET("backend/pet/elevenlabs/shared-voices")
    suspend fun getSharedVoices(
        @Header("Authorization") authHeader: String,
        @retrofit2.http.Query("page_size") pageSize: Int = 100,
        @retrofit2.http.Query("page") page: Int = 0
    ): Response<SharedVoicesResponse>
}
