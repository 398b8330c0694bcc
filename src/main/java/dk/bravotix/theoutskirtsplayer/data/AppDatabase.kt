/*
 * Room database with the FavoriteSong table, created lazily as a process-wide singleton. The
 * volatile field is read without a lock. Only on a miss does the code enter synchronized, check
 * again and build the database once from the application context.
 */
package dk.bravotix.theoutskirtsplayer.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The favourites database; one instance per process.
 */
@Database(entities = [FavoriteSong::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun favoriteSongDao(): FavoriteSongDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "app_database")
                .build().also { instance = it }
        }
    }
}
