/*
 * Keeps one Room database named gmc.db per process; double-checked locking on the volatile field
 * means simultaneous first calls still build it only once.
 */
package ch.mibefen.app.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class GmcDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao

    companion object {
        @Volatile private var instance: GmcDatabase? = null
        fun get(context: Context): GmcDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext, GmcDatabase::class.java, "gmc.db",
            ).build().also { instance = it }
        }
    }
}
