/*
 * Defines the Room queries on the censimenti table. They insert or replace rows, read the whole
 * queue oldest first, delete rows, and expose the row count and the waypoint ids as Flows that
 * re-emit whenever the table changes.
 */
package com.example.aqua.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CensimentoDao {
    /**
     * A row whose primary key already exists is replaced rather than raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(censimento: CensimentoEntity)

    /**
     * The count maps to a Boolean, so two rows for waypoint 7 give 2 and therefore true, while
     * none gives false.
     */
    @Query("SELECT COUNT(*) FROM censimenti WHERE waypointId = :waypointId")
    suspend fun isPending(waypointId: Int): Boolean

    /**
     * Sorted by timestamp ascending, so the oldest entry comes first.
     */
    @Query("SELECT * FROM censimenti ORDER BY timestamp ASC")
    suspend fun getAllQueue(): List<CensimentoEntity>

    @Query("DELETE FROM censimenti")
    suspend fun deleteAll()

    /**
     * Removes every row for the waypoint, not just one.
     */
    @Query("DELETE FROM censimenti WHERE waypointId = :waypointId")
    suspend fun delete(waypointId: Int)

    @Query("SELECT COUNT(*) FROM censimenti")
    fun getQueueCountFlow(): Flow<Int>

    @Query("SELECT waypointId FROM censimenti")
    fun getPendingIdsFlow(): Flow<List<Int>>
}
