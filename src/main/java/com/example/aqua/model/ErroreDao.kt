/*
 * Room access to the errori table: read every row, bulk-insert while replacing rows whose keys
 * clash, or delete all rows.
 */
package com.example.aqua.model

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ErroreDao {

    @Query("SELECT * FROM errori")
    suspend fun getAll(): List<ErroreEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(errori: List<ErroreEntity>)

    @Query("DELETE FROM errori")
    suspend fun deleteAll()
}
