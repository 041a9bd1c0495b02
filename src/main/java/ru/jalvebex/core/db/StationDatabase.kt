package ru.jalvebex.core.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.db2.Station
import app.db2.StationDao

/**
 * The station database, file "database". Version 7; StationDaoUtils.typeZero to typeFive migrate
 * from 1. Room.databaseBuilder finds its implementation, StationDatabase_Impl.
 */
@Database(entities = [Station::class], version = 7)
abstract class StationDatabase : RoomDatabase() {

    abstract fun stationDao(): StationDao

    /** The DAO's check before it runs a statement outside a suspending transaction. */
    fun assertAccessAllowed() = assertNotSuspendingTransaction()
}
