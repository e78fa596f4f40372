/*
 * Declares the backend's endpoints as suspending Retrofit calls that return the raw Response, so
 * callers check status and body themselves. Some scripts serve several actions: contatori.php and
 * comune.php choose the action from which query parameters or parts arrive, with flag parameters
 * defaulting to 1. Calls that record a user action also send idUtente, username and idLivello,
 * either as a part map or as form fields.
 */
package com.example.aqua.network

import com.example.aqua.model.AddContatoreRequest
import com.example.aqua.model.ChangePasswordRequest
import com.example.aqua.model.ContatoreMutationResponse
import com.example.aqua.model.ContatoreResponse
import com.example.aqua.model.ContatoriResponse
import com.example.aqua.model.ErroriResponse
import com.example.aqua.model.LoginRequest
import com.example.aqua.model.LoginResponse
import com.example.aqua.model.MatricolaRequest
import com.example.aqua.model.UpdateContatoreRequest
import com.example.aqua.model.UploadImageResponse
import com.example.aqua.model.VolturaRequest
import com.example.aqua.model.VolturaResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface ApiService {

    /**
     * The errori flag picks the error list from the same script that getContatori and getContatore
     * query by idComune or idContatore.
     */
    @GET("contatori.php")
    suspend fun getErrori(
        @Query("errori") errori: Int = 1
    ): Response<ErroriResponse>

    @POST("login.php")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Answers with the same LoginResponse shape as login.
     */
    @POST("change_password.php")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<LoginResponse>

    @GET("contatori.php")
    suspend fun getContatori(
        @Query("idComune") idComune: Int
    ): Response<ContatoriResponse>

    @GET("contatori.php")
    suspend fun getContatore(
        @Query("idContatore") idContatore: Int
    ): Response<ContatoreResponse>

    /**
     * Multipart so the image travels as a file part; the text values must already be RequestBody
     * objects, and the PartMap adds one part per entry, matching the keys Session.asPartMap
     * builds.
     */
    @Multipart
    @POST("contatori.php")
    suspend fun uploadImage(
        @Part("idContatore") idContatore: RequestBody,
        @Part("mcAttuali") mcAttuali: RequestBody,
        @Part("dataLetturaAttuale") dataLetturaAttuale: RequestBody,
        @Part image: MultipartBody.Part,
        @PartMap user: Map<String, @JvmSuppressWildcards RequestBody>
    ): Response<UploadImageResponse>

    /**
     * Here id names the comune, and the add_contatore, update_contatore or voltura flag chooses
     * the action while the JSON body carries the data.
     */
    @POST("comune.php")
    suspend fun addContatore(
        @Query("id") idComune: Int,
        @Query("add_contatore") add: Int = 1,
        @Body request: AddContatoreRequest
    ): Response<ContatoreMutationResponse>

    @POST("comune.php")
    suspend fun updateContatore(
        @Query("id") idComune: Int,
        @Query("update_contatore") update: Int = 1,
        @Body request: UpdateContatoreRequest
    ): Response<ContatoreMutationResponse>

    @POST("comune.php")
    suspend fun voltura(
        @Query("id") idComune: Int,
        @Query("voltura") voltura: Int = 1,
        @Body request: VolturaRequest
    ): Response<VolturaResponse>

    /**
     * Form-encoded, so the user identity goes as explicit fields rather than a part map;
     * chiusuraUtenzaConFoto posts to the same script with a photo and the closing reading.
     */
    @FormUrlEncoded
    @POST("chiusura_utenza.php")
    suspend fun chiusuraUtenza(
        @Field("idContatore") idContatore: Int,
        @Field("tipo") tipo: String,
        @Field("dataChiusura") dataChiusura: String,
        @Field("idUtente") idUtente: Int,
        @Field("username") username: String,
        @Field("idLivello") idLivello: Int,
    ): Response<UploadImageResponse>

    @Multipart
    @POST("chiusura_utenza.php")
    suspend fun chiusuraUtenzaConFoto(
        @Part("idContatore") idContatore: RequestBody,
        @Part("tipo") tipo: RequestBody,
        @Part("dataChiusura") dataChiusura: RequestBody,
        @Part("mcLetturaChiusura") mcLetturaChiusura: RequestBody,
        @Part image: MultipartBody.Part,
        @PartMap user: Map<String, @JvmSuppressWildcards RequestBody>
    ): Response<UploadImageResponse>

    /**
     * Like the closing and error-report calls, this reuses UploadImageResponse as its reply type.
     */
    @POST("contatore_matricola.php")
    suspend fun updateMatricola(
        @Body request: MatricolaRequest
    ): Response<UploadImageResponse>

    /**
     * Sent as multipart to contatori.php although it has no file part.
     */
    @Multipart
    @POST("contatori.php")
    suspend fun reportError(
        @Part("idContatore") idContatore: RequestBody,
        @Part("idErrore") idErrore: RequestBody,
        @PartMap user: Map<String, @JvmSuppressWildcards RequestBody>, // aggiunge idUtente, username, idLivello
    ): Response<UploadImageResponse>
}
