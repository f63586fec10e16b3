package dralalio.launcher.widget

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A widget row: the widget's provider, its app widget id, its size (width in percent of the row,
 * height in dp), flags and mode (WidgetTile.MODE_*).
 */
@Entity(tableName = "widgets")
class WidgetInfo(
    /** Row id, given by the database on insert. */
    @PrimaryKey(autoGenerate = true) var title: Int,
    /** Provider package. */
    val provider: String,
    /** Provider class. */
    val id: String,
    /** Serial number of the provider's user profile. */
    val user: Long,
    /** Creation time, which finds the row again after insert. */
    val providerInfo: Long,
    var mode: Int,
    /** Label, badged for work profiles. */
    val subtitle: String,
    /** Label as shown. */
    val description: String,
    var widthPercent: Int,
    var height: Int,
    var widgetId: Int,
    var flags: Int
) {
    /** Takes the row id the database gave. */
    fun assignRowId(rowId: Int) {
        title = rowId
    }
}
