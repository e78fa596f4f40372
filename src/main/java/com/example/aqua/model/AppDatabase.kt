/*
 * Declares the Room database over CensimentoEntity and ErroreEntity at schema version 4.
 * getDatabase hands out a cached instance, and AppDatabase_Impl implements the two abstract DAO
 * getters.
 */
package com.example.aqua.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CensimentoEntity::class, ErroreEntity::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun censimentoDao(): CensimentoDao
    abstract fun erroreDao(): ErroreDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Returns the cached instance when set; otherwise builds one while holding the
            // companion's lock and caches it.
            return INSTANCE ?: synchronized(this) {
                // Uses the application context so the cached database keeps no shorter-lived
                // context alive. The three migrations let a file at version 1, 2 or 3 be upgraded
                // to 4 rather than fail to open.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "aqua_database"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
