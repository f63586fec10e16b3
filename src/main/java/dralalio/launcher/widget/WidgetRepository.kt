package dralalio.launcher.widget

interface WidgetRepository {

    fun getWidgetInfos(): Array<WidgetInfo>

    fun addWidget(widgetInfo: WidgetInfo)

    fun clearWidgets()

    /**
     * Returns null when no widget with this id is found.
     */
    fun findWidgetPosition(id: Long): Int?

    fun updateSpan(spanX: Int, spanY: Int)

    fun moveWidget(from: Int, to: Int)

    fun removeWidgetAt(position: Int)

    fun loadWidgetIds(activityKey: String, user: Long): IntArray

    fun bindWidgetAt(position: Int, widgetId: Int, flags: Int)

    fun deleteWidget(widgetInfo: WidgetInfo)
}
