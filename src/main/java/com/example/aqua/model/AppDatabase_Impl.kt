/*
 * Implements AppDatabase for Room. Its open delegate creates, drops and validates the censimenti
 * and errori tables at version 4, its invalidation tracker watches those same tables, and its DAO
 * getters hand out lazily built implementations. Room uses the delegate when opening the file: it
 * creates the tables on a fresh file, and onValidateSchema compares the live schema with the
 * expected one.
 */
package com.example.aqua.model

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import java.util.LinkedHashMap
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to censimentoDao and reused afterwards; lazy's default synchronized
   * mode means concurrent first calls still share one instance.
   */
  private val _censimentoDao: Lazy<CensimentoDao> = lazy {
    CensimentoDao_Impl(this)
  }

  /**
   * Same lazy, shared pattern as the censimento DAO, bound to this database.
   */
  private val _erroreDao: Lazy<ErroreDao> = lazy {
    ErroreDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 4 must match the @Database annotation and the end of the migration chain. The two
    // hashes identify the expected schema, and a stored hash that differs makes Room reject the
    // file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "d4307e97d713c2567764a9a32c9e6511", "0032c3034e10672c875eb19d32146f1c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // idInternal is the only primary key and auto-increments; idErrore and chiusuraTipo are
        // the only nullable columns, matching the validation below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `censimenti` (`idInternal` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `waypointId` INTEGER NOT NULL, `quantita` TEXT NOT NULL, `photoUri` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `idErrore` INTEGER, `chiusuraTipo` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `errori` (`idErrore` INTEGER NOT NULL, `descrizioneErrore` TEXT NOT NULL, PRIMARY KEY(`idErrore`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash so a later open can compare it with the one passed to the
        // delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd4307e97d713c2567764a9a32c9e6511')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `censimenti`")
        connection.execSQL("DROP TABLE IF EXISTS `errori`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection so observers of the two tables are notified
      // after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any FTS sync triggers before migrations run; neither table here is full-text.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCensimenti: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, type, not-null flag, primary-key position, default value and
        // origin. idInternal is at key position 1, and every other column has 0, meaning it is not
        // in the key.
        _columnsCensimenti.put("idInternal", TableInfo.Column("idInternal", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCensimenti.put("waypointId", TableInfo.Column("waypointId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCensimenti.put("quantita", TableInfo.Column("quantita", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCensimenti.put("photoUri", TableInfo.Column("photoUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCensimenti.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCensimenti.put("idErrore", TableInfo.Column("idErrore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCensimenti.put("chiusuraTipo", TableInfo.Column("chiusuraTipo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCensimenti: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCensimenti: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCensimenti: TableInfo = TableInfo("censimenti", _columnsCensimenti, _foreignKeysCensimenti, _indicesCensimenti)
        // Reads the table shape from the open connection. Any difference in columns, keys or
        // indices gives a false result whose message shows both shapes, and Room then refuses the
        // database.
        val _existingCensimenti: TableInfo = read(connection, "censimenti")
        if (!_infoCensimenti.equals(_existingCensimenti)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |censimenti(com.example.aqua.model.CensimentoEntity).
              | Expected:
              |""".trimMargin() + _infoCensimenti + """
              |
              | Found:
              |""".trimMargin() + _existingCensimenti)
        }
        // Reached only if censimenti matched, so a censimenti mismatch hides any errori mismatch
        // from the message.
        val _columnsErrori: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsErrori.put("idErrore", TableInfo.Column("idErrore", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrori.put("descrizioneErrore", TableInfo.Column("descrizioneErrore", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysErrori: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesErrori: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoErrori: TableInfo = TableInfo("errori", _columnsErrori, _foreignKeysErrori, _indicesErrori)
        val _existingErrori: TableInfo = read(connection, "errori")
        if (!_infoErrori.equals(_existingErrori)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |errori(com.example.aqua.model.ErroreEntity).
              | Expected:
              |""".trimMargin() + _infoErrori + """
              |
              | Found:
              |""".trimMargin() + _existingErrori)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow or view tables; only writes to censimenti and errori trigger notifications, such
    // as those behind the count and id Flows of CensimentoDao.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "censimenti", "errori")
  }

  public override fun clearAllTables() {
    // false because neither table declares foreign keys, so clearing needs no foreign-key
    // handling.
    super.performClear(false, "censimenti", "errori")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists, per DAO, the converter classes its implementation needs, so Room can check they were
    // supplied when building.
    _typeConvertersMap.put(CensimentoDao::class, CensimentoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ErroreDao::class, ErroreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty: there are no automatic migrations, so upgrades depend solely on the manual migrations
   * added in getDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun censimentoDao(): CensimentoDao = _censimentoDao.value

  public override fun erroreDao(): ErroreDao = _erroreDao.value
}
