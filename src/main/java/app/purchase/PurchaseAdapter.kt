/*
 * Shows the purchase screen as a sorted list of tiles: headlines, bullet points with a category
 * icon, a promotion with a live countdown, and clickable buttons. Callers hand PurchaseItem values
 * to submitList or submitItems, which pass them to the items collection. Each item's viewType
 * names a layout, and createViewHolder turns that layout id into the matching holder, whose bind
 * fills in the views. Items are ordered by their sortOrder. The promotion holder runs a coroutine
 * on the provider that rewrites its subtitle once per second.
 */
package app.purchase

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.util.SwitchCaseException
import java.text.DecimalFormat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PurchaseAdapter(private val provider: ExtendedLauncherComponent) :
    SortedItemAdapter<PurchaseAdapter.PurchaseItem>(PurchaseItem::class.java) {

    val context: Context = provider.context

    /**
     * Only the four tile layouts are mapped. An item that keeps the base purchase_tile_default
     * viewType reaches the else branch and throws SwitchCaseException, so every concrete item must
     * override viewType.
     */
    override fun createViewHolder(view: View, viewType: Int): ItemViewHolder<out PurchaseItem> {
        return when (viewType) {
            R.layout.purchase_tile_headline -> HeadlineViewHolder(view)
            R.layout.purchase_tile_bullet_point -> BulletPointViewHolder(view)
            R.layout.purchase_tile_promotion -> PromotionViewHolder(view)
            R.layout.purchase_tile_button -> ButtonViewHolder(view)
            else -> throw SwitchCaseException(viewType)
        }
    }

    fun submitList(list: List<PurchaseItem>) = submitItems(list)

    fun submitItems(list: List<PurchaseItem>) {
        items.replaceAll(list)
    }

    enum class Category {
        BENEFIT, INFO, WIP
    }

    abstract class PurchaseItem(private val sortOrder: Int) : SortableItem<PurchaseItem> {
        /**
         * Every item reports itself as the same item as any other. Items therefore differ only
         * through sortOrder and hasSameContentAs.
         */
        override fun isSameItemAs(other: PurchaseItem): Boolean = true

        /**
         * Sorts ascending by sortOrder. Two items with equal sortOrder compare as 0.
         */
        override fun compareTo(other: PurchaseItem): Int = sortOrder.compareTo(other.sortOrder)

        override val viewType: Int
            get() = R.layout.purchase_tile_default
    }

    class HeadlineItem(sortOrder: Int, val title: CharSequence) : PurchaseItem(sortOrder) {
        override val viewType: Int
            get() = R.layout.purchase_tile_headline

        override fun hasSameContentAs(other: PurchaseItem): Boolean {
            return other is HeadlineItem && other.title == title
        }
    }

    class BulletPointItem(sortOrder: Int, val title: CharSequence, val category: Category) :
        PurchaseItem(sortOrder) {

        override val viewType: Int
            get() = R.layout.purchase_tile_bullet_point

        override fun hasSameContentAs(other: PurchaseItem): Boolean {
            return other is BulletPointItem && other.title == title && other.category == category
        }
    }

    class PromotionItem(sortOrder: Int, val text: CharSequence, val endTime: Long) :
        PurchaseItem(sortOrder) {

        override val viewType: Int
            get() = R.layout.purchase_tile_promotion

        override fun hasSameContentAs(other: PurchaseItem): Boolean {
            // Any two PromotionItems count as equal content, whatever their text or endTime.
            return other is PromotionItem
        }
    }

    class ButtonItem(sortOrder: Int, val label: CharSequence, val onClick: (View) -> Unit) :
        PurchaseItem(sortOrder) {

        override val viewType: Int
            get() = R.layout.purchase_tile_button

        override fun hasSameContentAs(other: PurchaseItem): Boolean {
            // onClick is not compared, so a new lambda with the same label still counts as the
            // same content.
            return other is ButtonItem && other.label == label
        }

    }

    inner class HeadlineViewHolder(view: View) : ItemViewHolder<HeadlineItem>(view) {
        private val titleView = view.findViewById<TextView>(R.id.header_text_view)
        override fun bind(item: HeadlineItem) {
            titleView.text = item.title
        }
    }

    inner class BulletPointViewHolder(view: View) : ItemViewHolder<BulletPointItem>(view) {
        private val titleView = view.findViewById<TextView>(R.id.header_text_view)
        private val iconView = view.findViewById<ImageView>(R.id.icon_image_view)
        override fun bind(item: BulletPointItem) {
            titleView.text = item.title

            val icon = when (item.category) {
                Category.BENEFIT -> R.drawable.ic_check_circle_24dp
                Category.INFO -> R.drawable.ic_info_24dp
                Category.WIP -> R.drawable.ic_clock_24dp
                else -> throw SwitchCaseException(item.category)
            }
            iconView.setImageDrawable(ContextCompat.getDrawable(context, icon))
        }
    }

    inner class PromotionViewHolder(view: View) : ItemViewHolder<PromotionItem>(view) {
        private val titleView = view.findViewById<TextView>(R.id.promotion_title)
        private val subtitleView = view.findViewById<TextView>(R.id.promotion_subtitle)

        /**
         * Holds the countdown for the item currently bound to this holder. The job is cancelled
         * before each new one starts; otherwise two loops would write to the same subtitle.
         */
        private var timerJob: Job? = null

        override fun bind(item: PromotionItem) {
            titleView.text = item.text
            startUpdateTimerTextJob(item.endTime)
        }

        private fun startUpdateTimerTextJob(endTime: Long) {
            timerJob?.cancel()
            timerJob = provider.launch {
                // Counts down once per second and resyncs with the clock every 100 ticks.
                while (true) {
                    val currentTime = System.currentTimeMillis()
                    // Whole seconds left, floored at 0. For example, an endTime 90,500 ms ahead
                    // gives 90, and a past endTime gives 0.
                    var seconds = ((endTime - currentTime) / 1000).coerceAtLeast(0)
                    // The first tick of each batch shows the measured value, and later ticks
                    // subtract one. After 100 ticks the outer loop reads the clock again, which
                    // corrects any drift from delay.
                    for (i in 0 until 100) {
                        if (i != 0) {
                            seconds--
                        }
                        val formatter = DecimalFormat("00")
                        // For example, 3725 seconds gives hours 1, minutes 2 and seconds 5, shown
                        // as 01:02:05. Because "00" only sets a minimum of two digits, 100 or more
                        // hours print with three digits.
                        val remainingSeconds = seconds % 60
                        val remainingMinutes = seconds / 60 % 60
                        val hours = seconds / 3600
                        val formattedTime =
                            "${formatter.format(hours)}:${formatter.format(remainingMinutes)}:${
                                formatter.format(
                                    remainingSeconds
                                )
                            }"
                        subtitleView.text =
                            context.getString(R.string.purchase_pro_offer_ends_in, formattedTime)
                        // Stops once 00:00:00 has been shown, so an expired offer ends the job
                        // after a single update.
                        if (seconds == 0L) return@launch
                        delay(1000)
                    }
                }
            }
        }
    }

    inner class ButtonViewHolder(view: View) : ItemViewHolder<ButtonItem>(view) {
        private val titleView = view.findViewById<TextView>(R.id.header_text_view)

        override fun bind(item: ButtonItem) {
            titleView.text = item.label
        }

        init {
            val iconView = view.findViewById<ImageView>(R.id.icon_image_view)
            // The click handler is registered once per holder, not on every bind. It forwards the
            // clicked view to the onClick of the item the callback supplies.
            bindClick(this, itemView) { v, item -> item.onClick(v) }
            // ORs in the underline flag, so the view's other paint flags stay set.
            titleView.paintFlags = titleView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }
}
