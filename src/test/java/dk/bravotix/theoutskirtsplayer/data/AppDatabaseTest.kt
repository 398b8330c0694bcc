/*
 * Takes the favourites DAO of the app's Room database through the steps the view model uses:
 * adding two songs, reordering them, and deleting one. After each step it checks the first
 * emission of getAllFavorites.
 */
package dk.bravotix.theoutskirtsplayer.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourites kept in Room the way MusicPlayerViewModel's toggle, move and remove use the DAO. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun favouriteAddedReorderedAndRemoved() = runBlocking {
        val dao = AppDatabase.getDatabase(context).favoriteSongDao()
        for (name in listOf("A.mp3", "B.mp3")) {
            // toggleFavorite: next order after the highest, 0 in an empty table
            dao.insertFavorite(FavoriteSong(name, "http://music.example/$name", order = (dao.getMaxOrder() ?: -1) + 1))
        }
        assertEquals(listOf(0, 1), dao.getAllFavorites().first().map { it.order })
        // moveFavoriteSong: B moved to the top, orders rewritten by name
        listOf("B.mp3", "A.mp3").forEachIndexed { i, name -> dao.updateOrder(name, i) }
        // This relies on getAllFavorites listing rows by order: B now has 0 and A has 1.
        assertEquals(listOf("B.mp3", "A.mp3"), dao.getAllFavorites().first().map { it.name })
        // removeFavorite builds a fresh FavoriteSong from name and url only
        dao.deleteFavorite(FavoriteSong("B.mp3", "http://music.example/B.mp3"))
        assertEquals(listOf("A.mp3"), dao.getAllFavorites().first().map { it.name })
        assertFalse(dao.isFavorite("B.mp3"))
    }
}
