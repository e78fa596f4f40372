/*
 * Checks that AppDatabase opens on a fresh install and over files left by schema versions 1 to 3,
 * and that the queue DAO deletes and replaces rows correctly. oldInstall writes a raw SQLite file
 * by hand, and checkOpens then lets AppDatabase.getDatabase open it, so any upgrade has to run and
 * must keep the queued row. forgetInstance runs after every test and closes and clears the cached
 * singleton, so the next test opens the file anew.
 */
package com.example.aqua.model

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun forgetInstance() {
        // INSTANCE is a static field, so it is read with a null receiver, and a live instance is
        // closed before being dropped.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
            ?.let { (it as AppDatabase).close() }
        // Clearing the field makes the next getDatabase call build a new instance instead of
        // reusing the previous test's one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** An install of [version] as its own schema left it, with one queued reading. */
    private fun oldInstall(version: Int) {
        // The parent directory may not exist yet in a fresh test app, and openOrCreateDatabase
        // needs it.
        val file = context.getDatabasePath("aqua_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE censimenti (idInternal INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, waypointId INTEGER NOT NULL, " +
                    "quantita TEXT NOT NULL, photoUri TEXT NOT NULL, timestamp INTEGER NOT NULL" +
                    (if (version >= 2) ", idErrore INTEGER DEFAULT NULL" else "") +
                    (if (version >= 4) ", chiusuraTipo TEXT DEFAULT NULL" else "") + ")"
            )
            // Each version adds to the schema: version 2 adds idErrore to censimenti, and the
            // errori table exists only from version 3 on.
            if (version >= 3) db.execSQL("CREATE TABLE errori (idErrore INTEGER PRIMARY KEY NOT NULL, descrizioneErrore TEXT NOT NULL)")
            // This queued row leaves the later columns empty, so an upgrade must accept such rows
            // and keep them.
            db.execSQL("INSERT INTO censimenti (waypointId, quantita, photoUri, timestamp) VALUES (11, '42', 'content://x', 1)")
            // Sets the SQLite user_version, which Room reads to decide which upgrade steps apply.
            db.version = version
        }
    }

    /**
     * Expects queued rows from the old file, then writes and reads idErrore, chiusuraTipo and
     * errori, so an upgrade that misses a column or table fails here. After a version 1 install,
     * queued is 1 and the count flow must then report 2.
     */
    private fun checkOpens(queued: Int) = runBlocking {
        val db = AppDatabase.getDatabase(context)
        val dao = db.censimentoDao()
        assertEquals(queued, dao.getAllQueue().size)
        dao.insert(CensimentoEntity(waypointId = 12, idErrore = 3, chiusuraTipo = "sigillato"))
        db.erroreDao().insertAll(listOf(ErroreEntity(3, "Contatore rotto")))
        assertEquals(listOf(ErroreEntity(3, "Contatore rotto")), db.erroreDao().getAll())
        assertEquals(queued + 1, dao.getQueueCountFlow().first())
        assertTrue(12 in dao.getPendingIdsFlow().first())
        // Relies on getAllQueue listing the newest row last.
        assertEquals("sigillato", dao.getAllQueue().last().chiusuraTipo)
    }

    @Test
    fun opensFresh() = checkOpens(0)

    @Test
    fun upgradesVersion1() {
        oldInstall(1)
        checkOpens(1)
    }

    @Test
    fun upgradesVersion2() {
        oldInstall(2)
        checkOpens(1)
    }

    @Test
    fun upgradesVersion3() {
        oldInstall(3)
        checkOpens(1)
    }

    @Test
    fun deleteRemovesEveryRowOfThatWaypointOnly() = runBlocking {
        val dao = AppDatabase.getDatabase(context).censimentoDao()
        dao.insert(CensimentoEntity(waypointId = 7, quantita = "1"))
        dao.insert(CensimentoEntity(waypointId = 7, idErrore = 3))
        dao.insert(CensimentoEntity(waypointId = 8, quantita = "2"))
        // Both rows for waypoint 7 go, whatever they hold, while waypoint 8 stays pending.
        dao.delete(7)
        assertFalse(dao.isPending(7))
        assertTrue(dao.isPending(8))
        assertEquals(listOf(8), dao.getAllQueue().map { it.waypointId })
    }

    @Test
    fun insertReplacesTheRowWithTheSameInternalId() = runBlocking {
        val dao = AppDatabase.getDatabase(context).censimentoDao()
        dao.insert(CensimentoEntity(waypointId = 7, quantita = "1"))
        // copy keeps the idInternal that autoincrement assigned, so this second insert overwrites
        // the row instead of adding one.
        dao.insert(dao.getAllQueue().single().copy(quantita = "2"))
        assertEquals(listOf("2"), dao.getAllQueue().map { it.quantita })
    }
}
