package app.purchase

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * The saved labels' data version and tab layout, one row.
 */
@Entity(tableName = "labels")
class LabelRow(@PrimaryKey val id: Int, val version: Int, val tabs: String?)

@Dao
interface LabelDao {
    @get:Query("SELECT version FROM labels WHERE id = 0")
    val version: Int?

    @get:Query("SELECT tabs FROM labels WHERE id = 0")
    val tabs: String?
}
