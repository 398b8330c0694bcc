package dk.bravotix.theoutskirtsplayer.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The timestamp default is taken at each construction, in epoch milliseconds. order defaults to 0,
 * so unset songs tie.
 * Rows are keyed by url; the DAO's SQL calls the name column songName.
 */
@Entity(tableName = "favorite_songs")
data class FavoriteSong(
    @ColumnInfo(name = "songName")
    val name: String,
    @PrimaryKey
    val url: String,
    val timestamp: Long = System.currentTimeMillis(),
    val order: Int = 0
)
