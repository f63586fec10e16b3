/*
 * Declares the Room queries over the widgets table. Whole rows are read, inserted and deleted as
 * WidgetInfo objects. Size, flags and the bound widgetId are updated in place on rows matched by
 * their title column against an Int position.
 */
package dralalio.launcher.widget

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface WidgetRepository {

    @Query("SELECT * FROM widgets")
    fun getWidgetInfos(): Array<WidgetInfo>

    @Insert
    fun addWidget(widgetInfo: WidgetInfo)

    @Query("DELETE FROM widgets")
    fun clearWidgets()

    /**
     * Returns the title column of the row whose providerInfo equals id, or null when no row
     * matches.
     */
    @Query("SELECT title FROM widgets WHERE providerInfo = :id")
    fun findWidgetPosition(id: Long): Int?

    @Query("UPDATE widgets SET widthPercent = :widthPercent, height = :height WHERE title = :position")
    fun updateSize(position: Int, widthPercent: Int, height: Int)

    @Query("UPDATE widgets SET flags = :flags WHERE title = :position")
    fun updateFlags(position: Int, flags: Int)

    @Query("DELETE FROM widgets WHERE title = :position")
    fun removeWidgetAt(position: Int)

    @Query("SELECT widgetId FROM widgets WHERE provider = :activityKey AND user = :user")
    fun loadWidgetIds(activityKey: String, user: Long): IntArray

    @Query("UPDATE widgets SET widgetId = :widgetId, flags = :flags WHERE title = :position")
    fun bindWidgetAt(position: Int, widgetId: Int, flags: Int)

    @Delete
    fun deleteWidget(widgetInfo: WidgetInfo)
}
