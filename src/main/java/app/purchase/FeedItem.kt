package app.purchase

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/**
 * One item of a feed: the feed's id and type, the item's key and its place in the feed.
 */
@Entity(tableName = "Feed", primaryKeys = ["id", "type", "item_index"])
class FeedItem(
    val id: Int,
    val type: Int,
    @Embedded(prefix = "item_") val itemRequest: ItemRequest?,
    @ColumnInfo(name = "item_index") val itemIndex: Int
)
