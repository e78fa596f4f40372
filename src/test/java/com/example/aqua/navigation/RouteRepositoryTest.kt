/*
 * Points RouteRepository at a local MockWebServer and checks how getRoute turns the server's
 * responses into RouteResult values.
 */
package com.example.aqua.navigation

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class RouteRepositoryTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        // baseUrl is shared object state, so it must be set to the fresh server's address before
        // each test calls getRoute.
        RouteRepository.baseUrl = server.url("/").toString()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun aRouteGivesItsLineDistanceAndTime() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"code":"Ok","routes":[{"distance":1386.1,"duration":166.3,"geometry":{"type":"LineString","coordinates":[[12.49,41.9],[12.5,41.91]]}}]}"""
        ))
        val result = RouteRepository.getRoute(LatLng(41.9, 12.49), LatLng(41.91, 12.5))
        // Shows the formatting: 1386.1 m becomes "1,4 km" with a decimal comma, and 166.3 s, about
        // 2.8 minutes, becomes "3 min".
        assertEquals(RouteResult.Success(listOf(LatLng(41.9, 12.49), LatLng(41.91, 12.5)), "1,4 km", "3 min"), result)
        // Coordinates go into the path as longitude,latitude, the reverse of LatLng order.
        assertEquals("/route/v1/driving/12.49,41.9;12.5,41.91?overview=full&geometries=geojson", server.takeRequest().path)
    }

    @Test
    fun noRouteGivesTheServersMessage() = runBlocking {
        // A 400 response is still parsed, and its message becomes the Error text.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"code":"NoRoute","message":"Nessun percorso"}"""))
        assertEquals(RouteResult.Error("Nessun percorso"), RouteRepository.getRoute(LatLng(41.9, 12.49), LatLng(41.91, 12.5)))
    }
}
