/*
 * The comune's map screen. It loads meters from the server, clusters them on a Google map, and
 * offers search, a count of queued records, and a sheet of actions for the selected meter. All
 * state lives in remembered values owned here and passed by reference to helper functions, which
 * write their results back into them. selectedMarker and openSheetTrigger drive the preview bar
 * and the sheet, and each show flag opens one dialog. The queue count and pending ids are
 * collected as flows from the local database, so they change on their own after saves, sends or
 * deletes. Location actions go through withLocation, which gets the permission before running
 * them.
 */
package com.example.aqua.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.draw.clip
import androidx.core.content.ContextCompat
import coil.ImageLoaderFactory
import coil.imageLoader
import com.example.aqua.model.AppDatabase
import com.example.aqua.model.ErroreEntity
import com.example.aqua.model.MapMarkerData
import com.example.aqua.model.MarkerItem
import com.example.aqua.navigation.NavigationState
import com.example.aqua.navigation.RouteResult
import com.example.aqua.navigation.awaitLastLocation
import com.example.aqua.network.RetrofitClient
import com.example.aqua.network.Session
import com.example.aqua.ui.components.CensimentoSaveTask
import com.example.aqua.ui.components.ChiusuraUtenzaDialog
import com.example.aqua.ui.components.ContatoreFormDialog
import com.example.aqua.ui.components.MatricolaUpdateTask
import com.example.aqua.ui.components.saveContatore
import com.example.aqua.ui.components.saveVoltura
import com.example.aqua.ui.components.sendErrorReport
import com.example.aqua.ui.theme.OceanAccent
import com.example.aqua.ui.theme.OceanCard
import com.example.aqua.ui.theme.OceanOnSurface
import com.example.aqua.ui.theme.OceanSecondary
import com.example.aqua.ui.theme.OceanSurface
import com.example.aqua.utils.BitmapUtils
import com.example.aqua.utils.CustomClusterRenderer
import com.example.aqua.utils.PhotoUtils
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapEffect
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapsComposeExperimentalApi
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch

/** The map of the comune's meters, with the queue, search and every action on a meter. */
@OptIn(ExperimentalMaterial3Api::class, MapsComposeExperimentalApi::class)
@Composable
fun MapScreen(idComune: Int, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the database lookup runs once while the screen stays composed.
    val db = remember { AppDatabase.getDatabase(context) }
    val fusedLocation = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Uses the context's own loader factory when the context has one, and otherwise Coil's shared
    // loader for that context.
    val imageLoader = remember { (context as? ImageLoaderFactory)?.newImageLoader() ?: context.imageLoader }
    val cameraPositionState = rememberCameraPositionState()

    // The full list from the server. Clusters, search results and the selection are all derived
    // from it, and updateMarker patches it by id.
    val markers = remember { mutableStateOf<List<MapMarkerData>>(emptyList()) }
    // The meter shown in the preview bar and the sheet. Null means no bar and no sheet.
    val selectedMarker = remember { mutableStateOf<MapMarkerData?>(null) }
    // Set true to show the bottom sheet. The sheet appears only while a meter is also selected.
    val openSheetTrigger = remember { mutableStateOf(false) }
    val isOpeningMarker = remember { mutableStateOf(false) }
    // The ring centre and its spread copies written by expandMarkers. They are drawn as extra
    // markers with spokes on top of the clusters.
    val spiderifiedCenter = remember { mutableStateOf<LatLng?>(null) }
    val spiderifiedMarkers = remember { mutableStateOf<List<MapMarkerData>>(emptyList()) }
    // Passed to the map setup. goTo reads it to tell whether there is a map whose camera can move.
    val googleMapRef = remember { mutableStateOf<GoogleMap?>(null) }
    // Null until the map setup provides a manager and renderer. The effects below skip their work
    // while these are null.
    val clusterManager = remember { mutableStateOf<ClusterManager<MarkerItem>?>(null) }
    val renderer = remember { mutableStateOf<CustomClusterRenderer?>(null) }
    val userLocation = remember { mutableStateOf<LatLng?>(null) }
    // Idle hides the route card. Loading shows progress, and Done shows a result and, when it
    // succeeded, a line.
    val navigationState = remember { mutableStateOf<NavigationState>(NavigationState.Idle) }
    // The error list from loadErrori, used by the sheet's description and by the two error
    // dialogs.
    val errori = remember { mutableStateOf<List<ErroreEntity>>(emptyList()) }

    // One flag opens each dialog, and a matching isSaving flag keeps that dialog from being
    // dismissed while its request runs.
    val showCensimento = remember { mutableStateOf(false) }
    val isSavingCensimento = remember { mutableStateOf(false) }
    // Whether the selected meter has a queued record. It is recomputed by an effect below.
    val isPending = remember { mutableStateOf(false) }
    val photoUri = remember { mutableStateOf<Uri?>(null) }
    // Set by the camera result: true only when the shot was saved to photoUri.
    var photoTaken by remember { mutableStateOf(false) }
    var showErrori by remember { mutableStateOf(false) }
    val errorToConfirm = remember { mutableStateOf<ErroreEntity?>(null) }
    val isSendingError = remember { mutableStateOf(false) }
    val showMatricolaEdit = remember { mutableStateOf(false) }
    val isSavingMatricola = remember { mutableStateOf(false) }
    val showContatoreEdit = remember { mutableStateOf(false) }
    val showAddContatore = remember { mutableStateOf(false) }
    val isSavingContatore = remember { mutableStateOf(false) }
    val showVoltura = remember { mutableStateOf(false) }
    val isSavingVoltura = remember { mutableStateOf(false) }
    // Non-null opens the closure dialog, carrying the id of the error used for closures.
    var chiusuraErroreId by remember { mutableStateOf<Int?>(null) }
    val showDeleteQueueConfirm = remember { mutableStateOf(false) }
    var isSendingQueue by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }

    // The flows are remembered, so a recomposition does not subscribe again. Without remember,
    // each recomposition would start a new collection from 0.
    val queueCount by remember { db.censimentoDao().getQueueCountFlow() }.collectAsState(0)
    val pendingIds by remember { db.censimentoDao().getPendingIdsFlow() }.collectAsState(emptyList())

    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    // A network exception becomes a toast. A refused reply leaves the markers as they were.
    suspend fun reload() {
        try {
            loadMarkers(idComune, markers)
        } catch (_: Exception) {
            toast("Errore di rete")
        }
    }

    // The server's list, kept in the errori table for offline use; the table answers when the server does not.
    suspend fun loadErrori(): List<ErroreEntity> {
        val dao = db.erroreDao()
        try {
            val resp = RetrofitClient.instance.getErrori()
            val body = resp.body()
            if (resp.isSuccessful && body?.success == true) {
                // Replaces the table only after a successful reply, so a failed fetch keeps the
                // last saved list.
                dao.deleteAll()
                dao.insertAll(body.errori.map { ErroreEntity(it.idErrore, it.descrizioneErrore) })
            }
        } catch (_: Exception) {
        }
        // Reads back from the table on every path and publishes the result to errori, so callers
        // and the dialogs see the same list.
        return dao.getAll().also { errori.value = it }
    }

    // Replaces the meter with the same id in the list, and in the selection if it is the one
    // shown, so the map and the sheet agree. An unknown id changes nothing.
    fun updateMarker(updated: MapMarkerData) {
        markers.value = markers.value.map { if (it.id == updated.id) updated else it }
        if (selectedMarker.value?.id == updated.id) selectedMarker.value = updated
    }

    // Reads one meter again from the server. A failure or a missing body keeps the local copy.
    suspend fun refreshMarker(id: Int) {
        try {
            RetrofitClient.instance.getContatore(id).body()?.contatore?.let { updateMarker(it.toMapMarkerData()) }
        } catch (_: Exception) {
        }
    }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Runs on entry and whenever idComune changes. The camera jump to the first meter at zoom 15
    // needs the list, so it comes after reload; if the list is empty the camera stays where it is.
    LaunchedEffect(idComune) {
        reload()
        markers.value.firstOrNull()?.let { cameraPositionState.position = CameraPosition.fromLatLngZoom(it.position, 15f) }
        loadErrori()
    }
    // Runs again when the list is replaced or the manager first appears. Clearing first makes
    // removed meters disappear and stops items from being added twice.
    LaunchedEffect(markers.value, clusterManager.value) {
        clusterManager.value?.apply {
            clearItems()
            addItems(markers.value.map { MarkerItem(it) })
            cluster()
        }
    }
    // Keeps the renderer's pending and selected styling in step with the database and the
    // selection.
    LaunchedEffect(pendingIds, selectedMarker.value, renderer.value) {
        renderer.value?.setPendingIds(pendingIds.toSet())
        renderer.value?.setSelectedMarker(selectedMarker.value)
    }
    // Keyed on pendingIds as well as the id, so the flag flips after a send or a save for the same
    // meter.
    LaunchedEffect(selectedMarker.value?.id, pendingIds) {
        isPending.value = selectedMarker.value?.let { db.censimentoDao().isPending(it.id) } ?: false
    }

    // ── Camera and location ───────────────────────────────────────────────────

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { photoTaken = it }
    // Uses a fresh uri for each shot. Clearing photoTaken first means an earlier photo cannot keep
    // Invia enabled while the new shot is pending.
    fun launchCamera() {
        val uri = PhotoUtils.createPhotoUri(context)
        photoUri.value = uri
        photoTaken = false
        cameraLauncher.launch(uri)
    }
    // On a grant the camera opens at once. A refusal does nothing visible.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera()
    }
    // The action waiting for the location answer. Only one can wait, so a second request replaces
    // the first.
    var afterLocationPermission by remember { mutableStateOf<(suspend () -> Unit)?>(null) }
    val locationPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val next = afterLocationPermission
        // Cleared before running, so a later answer cannot run the same action again.
        afterLocationPermission = null
        // A refusal shows a toast whatever was waiting. A grant with nothing waiting does nothing.
        if (granted && next != null) scope.launch { next() } else if (!granted) toast("Permesso posizione negato")
    }
    fun withLocation(action: suspend () -> Unit) {
        // With the permission already granted, the action runs at once without a prompt.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) scope.launch { action() }
        else {
            afterLocationPermission = action
            locationPermLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // A meter found by search: zoomed to and selected (fanned out where it shares its spot), or its sheet opened at once.
    // Without a loaded map there is no camera to move, so it is selected straight away.
    fun goTo(m: MapMarkerData, openSheet: Boolean) {
        // Clearing the query hides the result list immediately.
        search = ""
        scope.launch {
            when {
                googleMapRef.value == null -> {
                    selectedMarker.value = m
                    openSheetTrigger.value = true
                }
                openSheet -> zoomToMarkerAndOpenSheet(cameraPositionState, m, selectedMarker, openSheetTrigger, isOpeningMarker)
                else -> zoomToMarkerAndSelect(
                    cameraPositionState, m, selectedMarker, openSheetTrigger, isOpeningMarker,
                    clusterManager, spiderifiedCenter, spiderifiedMarkers
                )
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            properties = MapProperties(isMyLocationEnabled = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        ) {
            // Keyed on Unit, so the cluster setup runs once for this map rather than on every
            // recomposition.
            MapEffect(Unit) { map ->
                setUpClusterMap(
                    googleMapRef, context, clusterManager, renderer, scope, isOpeningMarker,
                    spiderifiedCenter, spiderifiedMarkers, selectedMarker, openSheetTrigger, map
                )
            }
            // Read once, so the spokes and markers in this pass share one centre. A null centre
            // draws the markers without spokes.
            val center = spiderifiedCenter.value
            spiderifiedMarkers.value.forEach { m ->
                if (center != null) Polyline(points = listOf(center, m.position), color = OceanAccent, width = 3f)
                // Built fresh each recomposition from the current positions. With no renderer the
                // icon is null and the map's default pin is used.
                Marker(
                    state = MarkerState(m.position),
                    title = m.title,
                    snippet = m.snippet,
                    anchor = Offset(0.5f, 1f),
                    icon = renderer.value?.let { BitmapDescriptorFactory.fromBitmap(BitmapUtils.createMarkerBitmap(context, it.statusOf(m))) }
                )
            }
            ((navigationState.value as? NavigationState.Done)?.result as? RouteResult.Success)?.let {
                // Only a successful route draws a line. An error appears only in the bottom card.
                Polyline(points = it.points, color = OceanAccent, width = 12f)
            }
        }

        // ── Top bar: queue, actions, search ───────────────────────────────────
        Column(Modifier.statusBarsPadding().padding(12.dp).fillMaxWidth()) {
            Surface(shape = RoundedCornerShape(18.dp), color = OceanSurface.copy(alpha = 0.95f)) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // queueCount comes from the database flow, so it drops as soon as queued
                    // records are sent or deleted.
                    Text("Coda: $queueCount", color = OceanOnSurface, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    IconButton(onClick = {
                        isSendingQueue = true
                        scope.launch {
                            // The returned count is read as the meters still unsent: 0 means the
                            // whole queue went.
                            val left = sendQueuedCensimenti(db, context)
                            isSendingQueue = false
                            toast(if (left == 0) "Coda inviata" else "Invio non riuscito per $left contatori: restano in coda")
                            // Reloads the markers in every case, so the map shows the server's
                            // state after the send.
                            reload()
                        }
                    }, enabled = queueCount > 0 && !isSendingQueue) { Icon(Icons.Filled.CloudUpload, "Invia coda", tint = OceanAccent) }
                    // Only opens the confirmation. The deletion itself happens in the dialog
                    // below.
                    IconButton(onClick = { showDeleteQueueConfirm.value = true }, enabled = queueCount > 0) {
                        Icon(Icons.Filled.DeleteSweep, "Elimina coda", tint = OceanAccent)
                    }
                    IconButton(onClick = { showAddContatore.value = true }) { Icon(Icons.Filled.Add, "Aggiungi contatore", tint = OceanAccent) }
                    IconButton(onClick = {
                        withLocation {
                            // If the lookup throws, the labelled return shows a toast and leaves
                            // userLocation unchanged. A null fix sets it to null.
                            userLocation.value = try {
                                fusedLocation.awaitLastLocation()?.let { LatLng(it.latitude, it.longitude) }
                            } catch (_: Exception) {
                                return@withLocation toast("Errore nel recupero della posizione")
                            }
                            if (userLocation.value == null) toast("Posizione non disponibile")
                            // Still called when the fix is null; the toast above has already told
                            // the user.
                            animateToUserLocation(userLocation, cameraPositionState)
                        }
                    }) { Icon(Icons.Filled.MyLocation, "La mia posizione", tint = OceanAccent) }
                    // Session is reset to 0, an empty name and level 0 before the screen is left.
                    IconButton(onClick = {
                        Session.set(0, "", 0)
                        onLogout()
                    }) { Icon(Icons.AutoMirrored.Filled.Logout, "Esci", tint = OceanAccent) }
                }
            }
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).background(OceanSurface, RoundedCornerShape(14.dp)),
                singleLine = true,
                placeholder = { Text("Cerca utente, nr. utenza o matricola") },
                shape = RoundedCornerShape(14.dp)
            )
            if (search.isNotBlank()) {
                // Matches the trimmed query, ignoring case, against any of the three fields and
                // keeps the first 6 hits. For example, "abc" finds a meter whose matricola is
                // X-ABC12.
                val found = markers.value.filter { m ->
                    listOf(m.utente, m.nrUtenza, m.matricola).any { it.contains(search.trim(), ignoreCase = true) }
                }.take(6)
                Surface(shape = RoundedCornerShape(14.dp), color = OceanCard) {
                    Column {
                        found.forEach { m ->
                            Row(
                                Modifier.fillMaxWidth().clickable(onClick = markerSelectAction({ goTo(it, false) }, m)).padding(start = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("${m.utente} · ${m.nrUtenza} · ${m.matricola}", color = OceanOnSurface, modifier = Modifier.weight(1f))
                                // Opens the sheet directly rather than only selecting the meter.
                                IconButton(onClick = { goTo(m, true) }) { Icon(Icons.AutoMirrored.Filled.OpenInNew, "Apri scheda", tint = OceanAccent) }
                            }
                        }
                    }
                }
            }
        }

        // ── Bottom: route card, selected meter preview ────────────────────────
        Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp).fillMaxWidth()) {
            when (val nav = navigationState.value) {
                NavigationState.Idle -> {}
                NavigationState.Loading -> Text("Calcolo percorso...", color = OceanOnSurface)
                is NavigationState.Done -> Surface(shape = RoundedCornerShape(18.dp), color = OceanSurface) {
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        val result = nav.result
                        // A Done result that is not a Success is treated as an Error and shows its
                        // message.
                        Text(
                            if (result is RouteResult.Success) "Distanza: ${result.distance} · Tempo: ${result.duration}"
                            else (result as RouteResult.Error).message,
                            color = OceanOnSurface, modifier = Modifier.weight(1f)
                        )
                        // Going back to Idle removes both this card and the route line.
                        TextButton(onClick = { navigationState.value = NavigationState.Idle }) { Text("Termina") }
                    }
                }
            }
            // Tapping the preview reopens the sheet for the same meter.
            selectedMarker.value?.let { marker ->
                Surface(
                    onClick = { openSheetTrigger.value = true },
                    shape = RoundedCornerShape(18.dp),
                    color = OceanSecondary,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                ) {
                    Column { MarkerPreviewBarColumnContent(marker)(this) }
                }
            }
        }
    }

    // ── Sheet of the selected meter ───────────────────────────────────────────
    val marker = selectedMarker.value
    // Dismissing only lowers the trigger. The meter stays selected, so the preview bar remains.
    if (openSheetTrigger.value && marker != null) {
        ModalBottomSheet(
            onDismissRequest = { openSheetTrigger.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = OceanSurface
        ) {
            // The description is looked up in errori by the meter's idErrore and is null when that
            // id is not in the list. Each label is paired with the action its button runs.
            MarkerSheet(
                marker, isPending.value,
                errori.value.firstOrNull { it.idErrore == marker.idErrore }?.descrizioneErrore,
                imageLoader,
                listOf(
                    "Censimento" to { photoUri.value = null; photoTaken = false; showCensimento.value = true },
                    "Segnala errore" to { scope.launch { loadErrori(); showErrori = true } },
                    "Matricola" to { showMatricolaEdit.value = true },
                    "Modifica" to { showContatoreEdit.value = true },
                    "Voltura" to { showVoltura.value = true },
                    "Chiusura utenza" to {
                        scope.launch {
                            // Reloads the errors, then takes the first whose description contains
                            // "chius", ignoring case. The dialog opens only when one is found.
                            chiusuraErroreId = loadErrori().firstOrNull { it.descrizioneErrore.contains("chius", ignoreCase = true) }?.idErrore
                            if (chiusuraErroreId == null) toast("Errore di chiusura non disponibile")
                        }
                    },
                    "Percorso" to {
                        // The sheet is closed first so the route line can be seen. Permission is
                        // requested before the route is fetched.
                        openSheetTrigger.value = false
                        withLocation { startNavigationSuspend(marker, fusedLocation, cameraPositionState, navigationState) }
                    }
                )
            )
        }
    }

    // ── Dialogs ───────────────────────────────────────────────────────────────
    if (marker != null && showCensimento.value) {
        // Declared inside the if, so the reading resets each time the dialog opens again.
        var mc by remember { mutableStateOf("") }
        // Dismissal is refused while saving, so the task can still finish writing its flags into
        // this screen's state. Invia needs a photo, a reading and no save already running.
        InputDialog(
            "Censimento",
            onDismiss = { if (!isSavingCensimento.value) showCensimento.value = false },
            confirmLabel = "Invia",
            confirmEnabled = photoTaken && mc.isNotBlank() && !isSavingCensimento.value,
            onConfirm = {
                isSavingCensimento.value = true
                scope.launch {
                    // The first callback patches the meter locally with the new reading and date.
                    // The second refreshes it from the server in a new coroutine.
                    CensimentoSaveTask(
                        context, marker, mc.trim(),
                        { q, d -> updateMarker(marker.copy(mcAttuali = q, dataLetturaAttuale = d)) },
                        { scope.launch { refreshMarker(marker.id) } },
                        db, photoUri, isSavingCensimento, isPending, showCensimento
                    ).run()
                }
            }
        ) {
            // Asks for the camera permission only when it is missing. The grant callback then
            // opens the camera.
            TextButton(onClick = {
                if (hasPermission(Manifest.permission.CAMERA)) launchCamera()
                else cameraPermLauncher.launch(Manifest.permission.CAMERA)
            }) { Text(if (photoTaken) "Foto acquisita: rifai" else "Scatta foto") }
            OutlinedTextField(mc, { mc = it }, Modifier.fillMaxWidth(), label = { Text("mc attuali *") }, singleLine = true)
        }
    }

    if (marker != null && showErrori) {
        AlertDialog(
            onDismissRequest = { showErrori = false },
            title = { Text("Segnala errore") },
            text = {
                Column {
                    // An empty list, meaning neither the server nor the table had entries, shows a
                    // notice instead.
                    if (errori.value.isEmpty()) Text("Elenco errori non disponibile")
                    // A tap closes the list and moves the choice to the confirmation dialog.
                    errori.value.forEach { e ->
                        Text(
                            e.descrizioneErrore,
                            modifier = Modifier.fillMaxWidth().clickable { showErrori = false; errorToConfirm.value = e }.padding(vertical = 12.dp)
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showErrori = false }) { Text("Annulla") } }
        )
    }

    val errore = errorToConfirm.value
    // Shown whenever an error has been chosen and a meter is selected. Clearing errorToConfirm
    // closes it.
    if (marker != null && errore != null) {
        AlertDialog(
            onDismissRequest = { if (!isSendingError.value) errorToConfirm.value = null },
            title = { Text("Conferma segnalazione") },
            text = { Text("Segnalare \"${errore.descrizioneErrore}\" per ${marker.title}?") },
            confirmButton = {
                TextButton(enabled = !isSendingError.value, onClick = {
                    isSendingError.value = true
                    scope.launch {
                        // Receives the dialog and sending flags so it can close and reset them.
                        // Its callback sets the meter's idErrore locally.
                        sendErrorReport(marker, errore, { updateMarker(marker.copy(idErrore = it)) }, context, db, errorToConfirm, isSendingError)
                    }
                }) { Text("Conferma") }
            },
            dismissButton = { TextButton(onClick = { errorToConfirm.value = null }) { Text("Annulla") } }
        )
    }

    if (marker != null && showMatricolaEdit.value) {
        // The single field starts at the current matricola. Its trimmed value is taken apart into
        // matricola.
        TextInputDialog("Modifica matricola", listOf("Nuova matricola" to marker.matricola), isSavingMatricola, showMatricolaEdit) { (matricola) ->
            MatricolaUpdateTask(
                marker, matricola, { updateMarker(marker.copy(matricola = it)) }, context, showMatricolaEdit, isSavingMatricola
            ).run()
        }
    }

    if (marker != null && showVoltura.value) {
        // Both fields start empty and must be filled before Salva is enabled.
        TextInputDialog(
            "Voltura", listOf("Nuovo intestatario" to "", "Cod. Fiscale / P.IVA" to ""), isSavingVoltura, showVoltura
        ) { (utente, codPiva) ->
            saveVoltura(idComune, marker, utente, codPiva, ::updateMarker, context, showVoltura, isSavingVoltura)
        }
    }

    if (marker != null && showContatoreEdit.value) {
        ContatoreFormDialog(marker, isSavingContatore.value, { data ->
            isSavingContatore.value = true
            // isSavingContatore was set before launching, so the form turns busy on the same frame
            // as the tap.
            scope.launch { saveContatore(marker, data, idComune, ::updateMarker, context, showContatoreEdit, isSavingContatore) }
        }, { showContatoreEdit.value = false })
    }

    if (showAddContatore.value) {
        ContatoreFormDialog(null, isSavingContatore.value, { data ->
            isSavingContatore.value = true
            // Adding gets the marker state itself rather than updateMarker, since a new meter has
            // no entry to patch.
            scope.launch { addContatoreAndReload(data, idComune, context, showAddContatore, markers, isSavingContatore) }
        }, { showAddContatore.value = false })
    }

    // Copied to a local val so the smart cast to non-null holds inside the lambdas.
    val closureId = chiusuraErroreId
    if (marker != null && closureId != null) {
        ChiusuraUtenzaDialog(marker.id, closureId, { sentOnline ->
            chiusuraErroreId = null
            // Sent online, the meter takes the closure error at once. Queued, only the pending
            // flag is raised.
            if (sentOnline) updateMarker(marker.copy(idErrore = closureId)) else isPending.value = true
        }, { chiusuraErroreId = null })
    }

    if (showDeleteQueueConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteQueueConfirm.value = false },
            title = { Text("Elimina coda") },
            text = { Text("Eliminare i $queueCount elementi in coda? Non saranno inviati.") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteAllQueuedCensimenti(db, context, showDeleteQueueConfirm) } }) { Text("Elimina") }
            },
            dismissButton = { TextButton(onClick = { showDeleteQueueConfirm.value = false }) { Text("Annulla") } }
        )
    }
}

/** A dialog of text fields whose values, trimmed, go to [onSave] while [isSaving] is set. */
@Composable
private fun TextInputDialog(
    title: String,
    fields: List<Pair<String, String>>,
    isSaving: MutableState<Boolean>,
    show: MutableState<Boolean>,
    onSave: suspend (List<String>) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Remembered once from the initial values, so later changes to fields are ignored while the
    // dialog is shown.
    val values = remember { fields.map { mutableStateOf(it.second) } }
    // Every field must be non-blank: with two fields and one empty, Salva stays off.
    InputDialog(
        title,
        onDismiss = { if (!isSaving.value) show.value = false },
        confirmLabel = "Salva",
        confirmEnabled = !isSaving.value && values.all { it.value.isNotBlank() },
        onConfirm = {
            isSaving.value = true
            scope.launch { onSave(values.map { it.value.trim() }) }
        }
    ) {
        // Field i edits values[i], so the order of fields fixes the order of values given to
        // onSave.
        fields.forEachIndexed { i, (label, _) ->
            OutlinedTextField(values[i].value, { values[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
    }
}

/** A form dialog in the style of ContatoreFormDialog: title, fields, then cancel and confirm. */
@Composable
private fun InputDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmLabel: String,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit
) {
    // usePlatformDefaultWidth false lets the column take 94% of the screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxWidth(0.94f).clip(RoundedCornerShape(28.dp)).background(OceanSurface).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = OceanOnSurface)
            content()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Annulla calls the same onDismiss, so it is blocked too whenever the caller's
                // guard refuses.
                TextButton(onClick = onDismiss) { Text("Annulla") }
                TextButton(onClick = onConfirm, enabled = confirmEnabled) { Text(confirmLabel) }
            }
        }
    }
}
