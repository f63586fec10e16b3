/*
 * Room data access object for ProductEntry rows: a blocking list read, an observable LiveData read
 * and a bulk save in which rows with a clashing key replace the stored ones.
 */
package app.purchase

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Store of the purchase records, one row per order.
 */
@Dao
abstract class EventBus {
    @get:Query("SELECT * FROM ProductEntry")
    abstract val items: List<ProductEntry>
    @Query("SELECT * FROM ProductEntry")
    abstract fun observeItems(): LiveData<List<ProductEntry>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveItems(items: List<ProductEntry>)
}
