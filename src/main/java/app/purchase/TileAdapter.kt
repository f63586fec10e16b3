/*
 * Feeds a RecyclerView of launcher tiles from a list of ExtraEntry items. submitItems replaces
 * that list, each entry's viewType picks a holder class in createViewHolder, and the entry then
 * binds itself into that holder. Clicks, long clicks, moves and removals come back from holders
 * through the TileInteractionListener methods, which turn the holder's bindingAdapterPosition into
 * an entry and hand off to it or to host services. The private items list is read by binding,
 * counting and diffing alike, so each change to it must be paired with the matching notify call to
 * keep RecyclerView's count in step.
 */
package app.purchase

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.HomeTileWidget
import dralalio.launcher.widget.HomeTileWidgetPreview
import com.google.android.material.chip.ChipGroup
import common.WidgetPreviewTile
import java.io.Serializable

/**
 * Acts as its own TileInteractionListener: each holder it creates receives this adapter, so click
 * wiring, drag checks and selection all route back through items.
 */
class TileAdapter (private val host: AppComponent) :
        RecyclerView.Adapter<TileAdapter.TileViewHolder>(), TileStateListener, Serializable,
        TileInteractionListener {


	companion object {

		/**
		 * Maps a view type number to a holder. Several numbers share one class but inflate a
		 * different layout, or pass scaleIcon = false or setupListeners = false; the last leaves
		 * row clicks unwired by the base class. For example, types 9 and 19 both inflate
		 * actions_tile_default, and only 9 turns off icon scaling. An unmapped number throws
		 * SwitchCaseException, so a new entry view type needs its own branch here.
		 */
		fun createViewHolder(host: AppComponent, listener: TileInteractionListener, parent: ViewGroup, viewType: Int): TileViewHolder {

			val context = parent.context
			val layoutInflater = LayoutInflater.from(context)

			//@formatter:off
			return when (viewType) {
				12 -> DragHandleTileViewHolder(host, listener, parent)
				18 -> HomeTileWidget(host, listener, layoutInflater.inflate(R.layout.home_tile_widget, parent, false))
				20 -> HomeTileWidget(host, listener, layoutInflater.inflate(R.layout.actions_tile_widget, parent, false))
				17 -> HomeTileWidgetPreview(host, listener, parent)
				24 -> TextViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_shortcut_preview_header, parent, false), scaleIcon = false)
				9  -> TextViewHolder(host, listener, layoutInflater.inflate(R.layout.actions_tile_default, parent, false), scaleIcon = false)
				19 -> TextViewHolder(host, listener, layoutInflater.inflate(R.layout.actions_tile_default, parent, false))
				0  -> TextViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_default, parent, false))
				15 -> TextViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_custom_icon, parent, false), scaleIcon = false)
				1  -> TileViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_padding, parent, false), false)
				8  -> HeaderViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_section_header, parent, false), false)
				13 -> HeaderViewHolder(host, listener, layoutInflater.inflate(R.layout.actions_tile_empty_state, parent, false))
				14 -> HeaderViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_text_only, parent, false))
				16 -> WidgetPreviewTile(host, listener, layoutInflater.inflate(R.layout.home_tile_widget_preview_secondary, parent, false), false)
				10 -> CheckableTileViewHolder(host, listener, parent)
				11 -> SelectableTileViewHolder(host, listener, parent)
				4  -> NotificationPreviewViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_notification_preview, parent, false), true)
				5  -> NotificationActionsViewHolder(host, listener, parent)
				2  -> SearchTileView(host, listener, parent)
				// Search results and "search more apps" (view type 22) bind to the search tile too.
				22 -> SearchTileView(host, listener, parent)
				6  -> MediaTile(host, listener, parent)
				// The at-a-glance tile (clock, date, battery, next event, weather).
				7  -> AtAGlanceTile(host, listener, parent)
				// App tiles on home and in all apps, with their notification badge.
				21 -> BadgedTileViewHolder(host, listener, parent)
				26 -> SecondaryButtonViewHolder(host, listener, parent, host.resources.getDrawable(R.drawable.ic_delete_24dp))
				3  -> InfoTileViewHolder(host, listener, parent)
				27 -> HeadlineViewHolder(host, listener, layoutInflater.inflate(R.layout.home_tile_headline, parent, false), false)
				else -> throw SwitchCaseException(viewType)
			}
			//@formatter:on
		}
	}

	/**
	 * Called only once items already holds the new list, so the inserted count is the new size.
	 */
	private fun notifyAllInserted() =
			notifyItemRangeInserted(0, items.size)

	/**
	 * Must run while items still holds the old list, so the removed count matches what
	 * RecyclerView currently shows.
	 */
	private fun notifyAllRemoved() =
			notifyItemRangeRemoved(0, items.size)

	init {
		// Stable ids let RecyclerView match rows across full refreshes through getItemId, so each
		// entry's stableId must be unique within the list.
		setHasStableIds(true)
	}

	/**
	 * Returns false when the holder has no adapter position, so the long press counts as
	 * unhandled; otherwise the entry's own onLongClick decides the result.
	 */
	fun dispatchLongClick(viewHolder: TileViewHolder, view: View) =
			viewHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { items[it].onLongClick(viewHolder, view) } ?: false

	override fun canDrag(item: ExtraEntry) =
			host.settings.canDragTile(item)

	/**
	 * Linear scan that returns the first Bindable entry whose bindKey equals itemInfo, or -1 when
	 * none matches; rows that are not Bindable are skipped.
	 */
	fun indexOfApp(itemInfo: ItemInfo): Int {
		for ((index, hsi) in items.withIndex()) {
			if (hsi is Bindable && hsi.bindKey == itemInfo) {
				return index
			}
		}
		return -1
	}

	/**
	 * The position is read when the click happens, not at bind time, so a row that has moved since
	 * binding still reaches its current entry; clicks on a row with no position are dropped.
	 */
	override fun attachClickListener(viewHolder: TileViewHolder, view: View) =
			view.setOnClickListener { clicked ->
				viewHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { items[it].onClick(viewHolder, clicked) }
			}

	override fun attachLongClickListener(viewHolder: TileViewHolder, view: View) =
			view.setOnLongClickListener { clicked -> dispatchLongClick(viewHolder, clicked) }

	/**
	 * Only TextViewHolder rows react. With an entry carrying flag 4, the device vibrates and the
	 * session opens the entry's bindKey from the holder's icon view; a missing entry is sent to
	 * the crash reporter, and an entry without the flag is ignored.
	 */
	override fun setItemSelected(holder: TileViewHolder, selected: Boolean) {
		val hsi = tileFor(holder)
		val viewHolder = holder as? TextViewHolder
		if (viewHolder != null) {
			// flag 4 marks tiles that can be selected
			if (hsi != null && (hsi.flags and 4) != 0) {
				LauncherUtil.vibrate(host.context)
				host.session.openFromView((hsi as Bindable).bindKey, viewHolder.iconView)
			} else if (hsi == null) {
				report(RuntimeException("hsi == null || viewHolder.iconImageView == null"))
			}
		}
	}

	/**
	 * Clears any running view animation so a recycled holder does not carry it into the next row
	 * it is bound to.
	 */
	override fun onViewRecycled(holder: TileViewHolder) {
		super.onViewRecycled(holder)
		holder.cancelAnimation()
	}

	/**
	 * Full bind: the entry binds itself, so the holder must be the class createViewHolder made for
	 * that entry's viewType.
	 */
	override fun onBindViewHolder(holder: TileViewHolder, position: Int) = with(items[position]) {
		bind(holder)
	}

	override fun getItemId(position: Int) =
			items[position].stableId

	/**
	 * Passes the current and the target position to the entry; neither items nor any notification
	 * is touched here.
	 */
	override fun onTileMoved(holder: TileViewHolder, newPosition: Int) {
		holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
				?.let { items[it].onMoved(it, newPosition) }
	}

	override fun canSwap(oldPosition: Int, newPosition: Int): Boolean =
			host.settings.canSwapTiles(oldPosition, newPosition)

	/**
	 * Removes exactly one entry, at the holder's current position; a holder with no position
	 * leaves the list unchanged.
	 */
	override fun onItemRemoved(holder: TileViewHolder) {
		val i = holder.bindingAdapterPosition
		// The entry leaves the list (the screen's own rows) before the removal is sent, so the item
		// count agrees with it.
		if (i != RecyclerView.NO_POSITION) {
			(items as MutableList<ExtraEntry>).removeAt(i)
			notifyItemRemoved(i)
		}
	}

	/**
	 * Adding a tile only cancels what the session has pending, through the file-level
	 * dispatchCancel extension; the list is not changed.
	 */
	override fun onItemAdded(holder: TileViewHolder) =
			host.session.dispatchCancel()

	fun notifyAllChanged() = notifyItemRangeChanged(0, items.size)

	/**
	 * Base holder. When setupListeners is true, clicks and long clicks on the whole row go through
	 * the listener, which for this adapter looks up the entry by position.
	 */
	open class TileViewHolder(protected val host: AppComponent, listener: TileInteractionListener,
	                          view: View, setupListeners: Boolean = true) : RecyclerView.ViewHolder(view) {

		init {
			if (setupListeners) {
				listener.attachClickListener(this, view)
				listener.attachLongClickListener(this, view)
			}
		}

		fun cancelAnimation() =
				itemView.clearAnimation()

		// Subclasses override this to allow dragging; the base returns false.
		open fun isDragEnabled() = false

		/** A media tile with play controls. */
		open fun isPlayable() = false

		override fun toString() = "Gw7v2zWyf/AqaQ()"
	}

	open class HeaderViewHolder(host: AppComponent,
	                            listener: TileInteractionListener,
	                            view: View,
	                            setupListeners: Boolean = true) : TileViewHolder(host, listener, view, setupListeners) {

		/**
		 * Every layout given to this holder must contain header_text_view, or the lookup fails
		 * during construction.
		 */
		val headerTextView: TextView = view.findViewById(R.id.header_text_view)
	}

	class HeadlineViewHolder(host: AppComponent,
	                         listener: TileInteractionListener,
	                         view: View,
	                         setupListeners: Boolean): HeaderViewHolder(host, listener, view, setupListeners) {

		val contentTextView: TextView = view.findViewById(R.id.content_text_view)

		init {
			// Set once at construction from the host's font set, so later binds keep this typeface
			// unless they set their own.
			headerTextView.typeface = host.textProvider.fontSet.getTypeface(true, false)
		}
	}

	open class SwipeTileViewHolder(host: AppComponent,
	                               listener: TileInteractionListener,
	                               view: View,
	                               setupListeners: Boolean,
	                               scaleView: Boolean) : TextViewHolder(host, listener, view, setupListeners, scaleView) {

		/**
		 * Both views are nullable because a layout used with this holder may not contain them.
		 */
		val container: View? = view.findViewById(R.id.container)
		val swipeContainer: View? = view.findViewById(R.id.swipe_container)

		init {
			swipeContainer?.let {
				it.findViewById<ImageView>(R.id.swipe_image_start)
				it.findViewById<TextView>(R.id.swipe_text_start)
			}
		}

		open val isSwipeable: Boolean
			get() = true

		open val isSwipeEndEnabled: Boolean
			get() = true

		override fun toString() = "HhDj3BiZeucickcXXZhWckil8chHPA{" + super.toString() + "}"
	}

	open class NotificationPreviewViewHolder(host: AppComponent,
	                                         listener: TileInteractionListener,
	                                         view: View,
	                                         scaleView: Boolean)
					: SwipeTileViewHolder(host, listener, view, true, scaleView) {

		private val headerView: View = view.findViewById(R.id.header_view)
		val appNameText: TextView = headerView.findViewById(R.id.app_name_text)
		val timeDivider: TextView = headerView.findViewById(R.id.time_divider)
		val timeText: TextView = headerView.findViewById(R.id.time)
		val contentText: AppCompatTextView = view.findViewById(R.id.content_text_view)
		val expandedView: TextView = view.findViewById(R.id.expanded_text_view)

		override val isSwipeable: Boolean
			get() = true

		/**
		 * Never changed here, so this holder reports the swipe end as disabled while isSwipeable
		 * stays true.
		 */
		private var swipeOverride = false

		override val isSwipeEndEnabled: Boolean
			get() = swipeOverride

		protected open val isExpandable: Boolean
			get() = true

		/**
		 * isExpandable is read during construction; NotificationActionsViewHolder overrides it
		 * with a constant getter, so its expand button is never wired, while here expand clicks
		 * reach the entry's onClick.
		 */
		init {
			if (isExpandable) {
				listener.attachClickListener(this, view.findViewById(R.id.expand_button))
			}
		}

		override fun toString() = "HRXv2hS4ZNogb10CYpJScWml8/pLK6MQPeNQfF8{" + super.toString() + "}"
	}

	class NotificationActionsViewHolder(host: AppComponent,
	                                    listener: TileInteractionListener,
	                                    parent: ViewGroup)
					: NotificationPreviewViewHolder(host, listener, LayoutInflater.from(parent.context).inflate(R.layout.actions_tile_notification, parent, false), false) {

		val smallImage: ImageView = itemView.findViewById(R.id.small_image_view)
		val bigPicture: ImageView = itemView.findViewById(R.id.big_picture)
		val chipGroup: ChipGroup = itemView.findViewById(R.id.chip_group)

		override val isExpandable: Boolean
			get() = false

		/**
		 * Fixed at true, so this subclass reports the swipe end as enabled, unlike its parent.
		 */
		private val swipeEndOverride = true

		override val isSwipeEndEnabled: Boolean
			get() = swipeEndOverride

		override fun toString() = "CB/6zRO5dvABdEANbZhQZHSj8sJ0J7EvGuBYfUj5{" + super.toString() + "}"
	}

	class DragHandleTileViewHolder(host: AppComponent, listener: TileInteractionListener, parent: ViewGroup) :
			SecondaryButtonViewHolder(host, listener, parent, host.resources.getDrawable(R.drawable.ic_drag_indicator_24dp)) {

		init {
			// A touch down on the handle starts a drag through the host's dispatcher; returning
			// false lets the event go on to the click listener the parent class attached.
			touchBounds.setOnTouchListener { v, me ->
				if (me.action == MotionEvent.ACTION_DOWN) {
					host.permissionChecks.dispatcher.sendAction(HomeAction.START_DRAG, this)
				}
				false
			}
		}
	}

	open class SecondaryButtonViewHolder constructor(host: AppComponent, listener: TileInteractionListener,
	                                                 parent: ViewGroup, drawable: Drawable)
					: TextViewHolder(host, listener, LayoutInflater.from(parent.context).inflate(R.layout.home_tile_secondary_button, parent, false)) {

		/**
		 * The layout must hold button_touch_bounds and button_icon; clicks on the touch bounds
		 * also go through the listener, on top of any row listeners set by the parent.
		 */
		val touchBounds: View = itemView.findViewById(R.id.button_touch_bounds)
		val icon: ImageView = itemView.findViewById(R.id.button_icon)

		init {
			icon.setImageDrawable(drawable)
			listener.attachClickListener(this, touchBounds)
		}

		override fun toString() = "AAj8zR+xdsImfkMsZJ1XYHI{" + super.toString() + "}"
	}

	abstract class CompoundButtonTileViewHolder(host: AppComponent, listener: TileInteractionListener,
	                                            parent: ViewGroup, layout: Int)
					: TextViewHolder(host, listener, LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

		/**
		 * compound_button is required in both layouts. The touch bounds are optional, and only
		 * when present do they get a click listener and the same drag-on-touch-down handling as
		 * the drag handle.
		 */
		val toggle: CompoundButton = itemView.findViewById(R.id.compound_button)
		val touchBounds: View? = itemView.findViewById(R.id.button_touch_bounds)

		init {
			touchBounds?.let {
				listener.attachClickListener(this, it)
				touchBounds.setOnTouchListener { v, me ->
					if (me.action == MotionEvent.ACTION_DOWN) {
						host.permissionChecks.dispatcher.sendAction(HomeAction.START_DRAG, this)
					}
					false
				}
			}
		}

		override fun toString() = "Dg/vzxa8cfgqTV0BfLlcaWSv7w{" + super.toString() + "}"
	}

	class CheckableTileViewHolder(host: AppComponent, listener: TileInteractionListener, parent: ViewGroup)
		: CompoundButtonTileViewHolder(host, listener, parent, R.layout.home_tile_checkable)

	class SelectableTileViewHolder(host: AppComponent, listener: TileInteractionListener, parent: ViewGroup)
		: CompoundButtonTileViewHolder(host, listener, parent, R.layout.home_tile_selectable)

	class InfoTileViewHolder(host: AppComponent,
	                         listener: TileInteractionListener,
	                         parent: ViewGroup)
					: TileViewHolder(host, listener, LayoutInflater.from(parent.context).inflate(R.layout.home_tile_info, parent, false)) {

		private val background: View = itemView.findViewById(R.id.background_view)
		val iconFrame: View = itemView.findViewById(R.id.icon_frame)
		val actionText: TextView = itemView.findViewById(R.id.action_1_text)
		var icon: ImageView = itemView.findViewById(R.id.icon_image_view)
			private set
		var headerText: TextView = itemView.findViewById(R.id.header_text_view)
			private set

		init {
			// Adds the underline to the existing paint flags, so flags already set are kept.
			actionText.paintFlags = actionText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
			// The background gets the scaled size and the icon frame gets the plain size from the
			// icon manager.
			host.iconManager.setViewSizeScaled(background)
			host.iconManager.setViewSize(iconFrame)
		}

		override fun toString() = "BAnswyu0duMHdFgAboM{" + super.toString() + "}"
	}

	override fun onViewAttachedToWindow(holder: TileViewHolder) =
			host.settings.onTileAttached()

	override fun getItemCount() = items.size

	/**
	 * Replaced as a whole by submitItems and edited in place only by onItemRemoved.
	 */
	private var items: List<ExtraEntry> = emptyList()

	/**
	 * An empty payload list means a full bind. Otherwise each payload is applied in turn: 1 runs
	 * the entry's full bind, 3 binds only if the entry is a NotificationItem, 2 only if it is a
	 * MediaHsi, and null or any other value is skipped. Merged payloads can make the same bind run
	 * more than once.
	 */
	override fun onBindViewHolder(holder: TileViewHolder, position: Int, payloads: MutableList<Any>) {
		if (payloads.isEmpty()) {
			items[position].bind(holder)
		} else with(items[position]) {
			// Partial rebinds, keyed by the payload value
			payloads.forEach {

				if (it == null) {
					return@forEach
				}

				// Payload 1 rebinds a row's compound button with the row.
				if (it == 1) {
					bind(holder)
					return@forEach
				}
				if (it == 3) {
					(this as? NotificationItem)?.bind(holder)
					return@forEach
				}
				if (it == 2) {
					(this as? MediaHsi)?.bind(holder)
					return@forEach
				}
			}
		}
	}

	/**
	 * Three paths. From an empty list, everything is inserted. With noAnim, the old rows are
	 * announced as removed and then the new ones as inserted, with no diffing; for example, 3 old
	 * rows and 5 new give remove 0..3 and then insert 0..5. Otherwise the old list is diffed
	 * against the new one.
	 */
	fun submitItems(newItems: List<ExtraEntry>, noAnim: Boolean) {
		if (items.isEmpty()) {
			items = newItems
			notifyAllInserted()
		} else if (noAnim) {
			notifyAllRemoved()
			items = newItems
			notifyAllInserted()
		} else {
			// The diff is computed against the old list first, and items is swapped before
			// dispatchUpdatesTo, so the binds the update triggers read the new entries.
			DiffUtil.calculateDiff(TileDiffCallback(items, newItems)).run {
				items = newItems
				dispatchUpdatesTo(this@TileAdapter)
			}
		}
	}

	/**
	 * Returns the same list object the adapter holds, so a later in-place removal is visible
	 * through a reference taken earlier.
	 */
	val tiles: List<ExtraEntry>
		get() = items

	/**
	 * These helpers only send notifications; they never change items.
	 */
	fun notifyInserted(position: Int) = notifyItemInserted(position)

	fun notifyRemoved(position: Int) = notifyItemRemoved(position)

	fun notifyChanged(position: Int) = notifyItemChanged(position)

	/** Rebinds one part of a row (payload 1 compound button, 2 media controls, 3 notification). */
	fun notifyPartChanged(position: Int, payload: Int) = notifyItemChanged(position, payload)

	/** Rebinds [tile] wherever it is shown; [animate] false rebinds only its changing part. */
	fun notifyTileChanged(tile: ExtraEntry, animate: Boolean) {
		// indexOf compares with equals, so the first equal entry is rebound, and an entry not in
		// the list is ignored. With animate false, the payload is 2, which onBindViewHolder
		// applies only when the entry is a MediaHsi.
		val position = items.indexOf(tile)
		if (position < 0) return
		if (animate) notifyItemChanged(position) else notifyItemChanged(position, 2)
	}

	/**
	 * Each entry carries its own view type, which must be one of the numbers mapped in
	 * createViewHolder.
	 */
	override fun getItemViewType(position: Int) = items[position].viewType

	/**
	 * Identity and content checks are delegated to the entries: isSameItem decides which rows
	 * DiffUtil treats as the same row, and hasSameContent decides whether such a row needs a
	 * change notification.
	 */
	private class TileDiffCallback(val oldItems: List<ExtraEntry>,
	                               val newItems: List<ExtraEntry>)
					: DiffUtil.Callback() {

		override fun getNewListSize() = newItems.size
		override fun getOldListSize() = oldItems.size
		override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
				oldItems[oldItemPosition].isSameItem(newItems[newItemPosition])

		override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
				oldItems[oldItemPosition].hasSameContent(newItems[newItemPosition])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
			createViewHolder(host, this, parent, viewType)

	/**
	 * Also checks the position against the current size, returning null rather than throwing when
	 * the list is shorter than the holder's position.
	 */
	override fun tileFor(holder: RecyclerView.ViewHolder): ExtraEntry? =
			holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION && it < items.size }?.let { items[it] }
}

/**
 * Passes the throwable to the crash reporter without rethrowing, so the caller carries on.
 */
private fun report(e: Throwable) = CrashReporter.report(e)

/**
 * Used by onItemAdded; it only forwards to dismissPending.
 */
private fun SessionController.dispatchCancel() { dismissPending() }
