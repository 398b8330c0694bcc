/*
 * Room access to the favorite_songs table, kept sorted by its `order` column; the shift queries
 * renumber rows around one position.
 */
package dk.bravotix.theoutskirtsplayer.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteSongDao {
    @Query("SELECT * FROM favorite_songs ORDER BY `order` ASC")
    fun getAllFavorites(): Flow<List<FavoriteSong>>
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(favoriteSong: FavoriteSong)
    
    @Delete
    suspend fun deleteFavorite(favoriteSong: FavoriteSong)
    
    @Query("SELECT EXISTS(SELECT 1 FROM favorite_songs WHERE songName = :songName)")
    suspend fun isFavorite(songName: String): Boolean
    
    /**
     * Null when the table is empty, since MAX over no rows yields NULL.
     */
    @Query("SELECT MAX(`order`) FROM favorite_songs")
    suspend fun getMaxOrder(): Int?
    
    @Query("UPDATE favorite_songs SET `order` = :newOrder WHERE songName = :songName")
    suspend fun updateOrder(songName: String, newOrder: Int)
    
    /**
     * Closes a gap: with orders 0,1,2,3 and fromOrder 1, rows 2 and 3 become 1 and 2.
     */
    @Query("UPDATE favorite_songs SET `order` = `order` - 1 WHERE `order` > :fromOrder")
    suspend fun shiftOrders(fromOrder: Int)
    
    /**
     * Opens a slot: every row at or after fromOrder moves one step later.
     */
    @Query("UPDATE favorite_songs SET `order` = `order` + 1 WHERE `order` >= :fromOrder")
    suspend fun shiftOrdersDown(fromOrder: Int)
}
