/*
 * Room migrations that take the local database from version 1 to version 4. Each object runs its
 * SQL only on an upgrade across its own pair of versions. When all three are registered, Room runs
 * them in order, so a version-1 database receives every step in sequence.
 */
package com.example.aqua.model

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Scripts SQL per aggiornare il database
val MIGRATION_1_2 = object : Migration(1, 2) {
    // ADD COLUMN appends the column to existing rows without rebuilding the table, so every
    // existing censimento starts with no idErrore.
    override fun migrate(database: SupportSQLiteDatabase) {
        // Aggiunge la colonna idErrore come INTEGER e permette che sia nullo (NULL)
        database.execSQL("ALTER TABLE censimenti ADD COLUMN idErrore INTEGER DEFAULT NULL")
    }
}

/**
 * Column types and NOT NULL flags must match the schema check for errori, or opening fails after
 * upgrade.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    // IF NOT EXISTS keeps the step from failing when the table is already there, for example if
    // the upgrade is run a second time.
    override fun migrate(database: SupportSQLiteDatabase) {
        // Crea la nuova tabella 'errori'
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS errori (" +
                    "idErrore INTEGER PRIMARY KEY NOT NULL, " +
                    "descrizioneErrore TEXT NOT NULL)"
        )
    }
}

/**
 * Added as nullable TEXT, matching the schema check, so existing rows keep null.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    // The last step, adding the closure type to each census record.
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE censimenti ADD COLUMN chiusuraTipo TEXT DEFAULT NULL")
    }
}
