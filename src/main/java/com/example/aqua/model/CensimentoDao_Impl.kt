package com.example.aqua.model

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:class-signature")
@Generated(value = ["androidx.room.RoomProcessor"])
class CensimentoDao_Impl(
    __db: RoomDatabase,
) : CensimentoDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfCensimentoEntity: EntityInsertAdapter<CensimentoEntity>

    init {
        this.__db = __db
        this.__insertAdapterOfCensimentoEntity =
            object : EntityInsertAdapter<CensimentoEntity>() {
                override fun createQuery(): String = "INSERT OR REPLACE INTO `censimenti` (`idInternal`,`waypointId`,`quantita`,`photoUri`,`timestamp`,`idErrore`,`chiusuraTipo`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

                override fun bind(
                    statement: SQLiteStatement,
                    entity: CensimentoEntity,
                ) {
                    statement.bindLong(1, entity.idInternal.toLong())
                    statement.bindLong(2, entity.waypointId.toLong())
                    statement.bindText(3, entity.quantita)
                    statement.bindText(4, entity.photoUri)
                    statement.bindLong(5, entity.timestamp)
                    val _tmpIdErrore: Int? = entity.idErrore
                    if (_tmpIdErrore == null) {
                        statement.bindNull(6)
                    } else {
                        statement.bindLong(6, _tmpIdErrore.toLong())
                    }
                    val _tmpChiusuraTipo: String? = entity.chiusuraTipo
                    if (_tmpChiusuraTipo == null) {
                        statement.bindNull(7)
                    } else {
                        statement.bindText(7, _tmpChiusuraTipo)
                    }
                }
            }
    }

    override suspend fun insert(censimento: CensimentoEntity) {
        performSuspending(
            __db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            __insertAdapterOfCensimentoEntity.insert(_connection, censimento)
        }
    }

    override suspend fun getAllQueue(): List<CensimentoEntity> {
        val _sql: String = "SELECT * FROM censimenti ORDER BY timestamp ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfIdInternal: Int = getColumnIndexOrThrow(_stmt, "idInternal")
                val _columnIndexOfWaypointId: Int = getColumnIndexOrThrow(_stmt, "waypointId")
                val _columnIndexOfQuantita: Int = getColumnIndexOrThrow(_stmt, "quantita")
                val _columnIndexOfPhotoUri: Int = getColumnIndexOrThrow(_stmt, "photoUri")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfIdErrore: Int = getColumnIndexOrThrow(_stmt, "idErrore")
                val _columnIndexOfChiusuraTipo: Int = getColumnIndexOrThrow(_stmt, "chiusuraTipo")
                val _result: MutableList<CensimentoEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CensimentoEntity
                    val _tmpIdInternal: Int
                    _tmpIdInternal = _stmt.getLong(_columnIndexOfIdInternal).toInt()
                    val _tmpWaypointId: Int
                    _tmpWaypointId = _stmt.getLong(_columnIndexOfWaypointId).toInt()
                    val _tmpQuantita: String
                    _tmpQuantita = _stmt.getText(_columnIndexOfQuantita)
                    val _tmpPhotoUri: String
                    _tmpPhotoUri = _stmt.getText(_columnIndexOfPhotoUri)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpIdErrore: Int?
                    if (_stmt.isNull(_columnIndexOfIdErrore)) {
                        _tmpIdErrore = null
                    } else {
                        _tmpIdErrore = _stmt.getLong(_columnIndexOfIdErrore).toInt()
                    }
                    val _tmpChiusuraTipo: String?
                    if (_stmt.isNull(_columnIndexOfChiusuraTipo)) {
                        _tmpChiusuraTipo = null
                    } else {
                        _tmpChiusuraTipo = _stmt.getText(_columnIndexOfChiusuraTipo)
                    }
                    _item =
                        CensimentoEntity(
                            idInternal = _tmpIdInternal,
                            waypointId = _tmpWaypointId,
                            quantita = _tmpQuantita,
                            photoUri = _tmpPhotoUri,
                            timestamp = _tmpTimestamp,
                            idErrore = _tmpIdErrore,
                            chiusuraTipo = _tmpChiusuraTipo,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun getQueueCountFlow(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM censimenti"
        return createFlow(
            __db,
            false,
            arrayOf("censimenti"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun getPendingIdsFlow(): Flow<List<Int>> {
        val _sql: String = "SELECT waypointId FROM censimenti"
        return createFlow(
            __db,
            false,
            arrayOf("censimenti"),
        ) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<Int> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Int
                    _item = _stmt.getLong(0).toInt()
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun isPending(waypointId: Int): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM censimenti WHERE waypointId = ?)"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, waypointId.toLong())
                val _result: Boolean
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun delete(waypointId: Int) {
        val _sql: String = "DELETE FROM censimenti WHERE waypointId = ?"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, waypointId.toLong())
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override suspend fun deleteAll() {
        val _sql: String = "DELETE FROM censimenti"
        performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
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
