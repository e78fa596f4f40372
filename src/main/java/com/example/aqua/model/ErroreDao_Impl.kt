/*
 * Saves, lists and clears ErroreEntity rows in the errori table through a RoomDatabase. The insert
 * adapter built in init binds each entity to an INSERT OR REPLACE statement, so a row whose
 * idErrore already exists overwrites the stored one. Every method runs its SQL through
 * performSuspending on a connection from __db: getAll as a read-only call, and insertAll and
 * deleteAll inside a write transaction.
 */
package com.example.aqua.model

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName", "UNUSED_PARAMETER")
public class ErroreDao_Impl(
  __db: RoomDatabase,
) : ErroreDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfErroreEntity: EntityInsertAdapter<ErroreEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfErroreEntity = object : EntityInsertAdapter<ErroreEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `errori` (`idErrore`,`descrizioneErrore`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ErroreEntity) {
        // Bind positions 1 and 2 must follow the column order in the query above.
        statement.bindLong(1, entity.idErrore.toLong())
        statement.bindText(2, entity.descrizioneErrore)
      }
    }
  }

  /**
   * The whole list is written in one transaction; an empty list inserts nothing.
   */
  public override suspend fun insertAll(errori: List<ErroreEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfErroreEntity.insert(_connection, errori)
  }

  public override suspend fun getAll(): List<ErroreEntity> {
    val _sql: String = "SELECT * FROM errori ORDER BY idErrore ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up once; a missing column throws before any row is read.
        val _columnIndexOfIdErrore: Int = getColumnIndexOrThrow(_stmt, "idErrore")
        val _columnIndexOfDescrizioneErrore: Int = getColumnIndexOrThrow(_stmt, "descrizioneErrore")
        val _result: MutableList<ErroreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ErroreEntity
          val _tmpIdErrore: Int
          // The id is read as a long and narrowed back to Int.
          _tmpIdErrore = _stmt.getLong(_columnIndexOfIdErrore).toInt()
          val _tmpDescrizioneErrore: String
          _tmpDescrizioneErrore = _stmt.getText(_columnIndexOfDescrizioneErrore)
          _item = ErroreEntity(_tmpIdErrore, _tmpDescrizioneErrore)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM errori"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the delete, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
