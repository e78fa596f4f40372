/*
 * Fetches a driving route between two coordinates from an OSRM-style server and turns the JSON
 * reply into a RouteResult. getRoute runs the blocking HTTP call on the IO dispatcher, reads only
 * the first route, and formats its distance and duration for display. awaitLastLocation turns the
 * location client's task callbacks into one suspending call.
 */
package com.example.aqua.navigation

import android.annotation.SuppressLint
import android.location.Location
import com.example.aqua.network.RetrofitClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonParser
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Request
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Success resumes with the location, which may be null, failure rethrows its exception, and a
 * cancelled task cancels the coroutine.
 */
@SuppressLint("MissingPermission")
suspend fun FusedLocationProviderClient.awaitLastLocation(): Location? =
    suspendCancellableCoroutine { cont ->
        lastLocation
            .addOnSuccessListener { cont.resume(it) }
            .addOnFailureListener { cont.resumeWithException(it) }
            .addOnCanceledListener { cont.cancel() }
    }

/** Driving routes from an OSRM-style routing server. */
object RouteRepository {
    /** By default this machine, where the stand-in in stubs/ answers; the system property aqua.routing may point elsewhere. */
    var baseUrl: String = System.getProperty("aqua.routing") ?: "http://localhost:8080/"

    suspend fun getRoute(from: LatLng, to: LatLng): RouteResult = withContext(Dispatchers.IO) {
        // OSRM wants longitude before latitude in the path; geometries=geojson returns coordinate
        // arrays instead of an encoded polyline.
        val url = "${baseUrl}route/v1/driving/${from.longitude},${from.latitude};${to.longitude},${to.latitude}" +
            "?overview=full&geometries=geojson"
        RetrofitClient.getOkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
            val json = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
            // A missing or empty routes array yields Error with the server's message field, or the
            // Italian fallback text.
            val route = json.getAsJsonArray("routes")?.firstOrNull()?.asJsonObject
                ?: return@withContext RouteResult.Error(json.get("message")?.asString ?: "Percorso non trovato")
            val points = route.getAsJsonObject("geometry").getAsJsonArray("coordinates").map {
                val c = it.asJsonArray
                // GeoJSON pairs are [lon, lat], so the indices are swapped for LatLng.
                LatLng(c[1].asDouble, c[0].asDouble)
            }
            // Metres and seconds: 12345 m and 754 s give "12,3 km" with the Italian decimal comma,
            // and "13 min".
            RouteResult.Success(
                points,
                String.format(Locale.ITALY, "%.1f km", route.get("distance").asDouble / 1000),
                "${(route.get("duration").asDouble / 60).roundToInt()} min"
            )
        }
    }
}
