/*
 * Builds and caches launcher icons: an app's stored custom icon, an icon pack's icon, or the app's
 * own icon, each passed through an IconCache shaper made with the current icon size and density.
 * IconManager reads its choices (size type, shape, pack package and label, reshape flag) from
 * SharedPreferences on each access. The loaded pack stays cached behind an AtomicBoolean until
 * clearIconCache or setIconPack resets it. The adaptive shape path lives in companion-level atomic
 * references shared by every instance; refreshIconShape rewrites it, saves it for the next init
 * and launches an IconRefresher, which the shape dialog forces after writing the user's choice.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View

import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.UserHandle
import androidx.core.content.ContextCompat
import androidx.core.graphics.PathParser
import androidx.core.graphics.drawable.DrawableCompat
import app.purchase.BitmapIconDrawable
import app.purchase.CrashReporter.report
import app.purchase.IconRequest
import app.purchase.ResourceUtils

import dralalio.launcher.R
import android.content.Intent
import android.os.Process
import app.purchase.ComponentUserKey
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import dralalio.launcher.core.ComponentBase
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.dialog.SelectionSheetModel
import dralalio.launcher.util.SwitchCaseException

import kotlinx.coroutines.launch

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the current icon size in pixels and the density at which icons are fetched; both are set
 * in init and again by setIconSizeType, and every createShaper call passes them to a new
 * IconCache.
 */
class IconManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val settings: LauncherSettings,
) {
    /**
     * Entries of the selected pack, stored by setIconPackEntries; null until set and again after a
     * pack change or cache clear.
     */
    private var iconPackEntries: List<IconPackEntry>? = null
    private var iconPack: IconPack? = null
    /**
     * True once loadIconPack has run since the last reset, even when that run produced null, so a
     * missing or failing pack is not retried until the flag is cleared.
     */
    private val iconPackLoaded = AtomicBoolean(false)
    private var iconSizePx: Int
    private var iconDensity: Int
    /**
     * getIdentifier gives 0 when the platform defines no such resource.
     */
    private val shapeMaskResId = Resources.getSystem().getIdentifier("config_icon_mask", "string", "android")

    private fun clearIconPackEntries() {
        iconPackEntries = null
    }

    private fun Int.shapeTypeToNameRes(): Int = when (this) {
        SHAPE_SYSTEM -> R.string.icon_shape_system
        SHAPE_CIRCLE -> R.string.icon_shape_circle
        SHAPE_SQUIRCLE -> R.string.icon_shape_squircle
        SHAPE_ROUNDED_RECT -> R.string.icon_shape_rounded_square
        else -> throw SwitchCaseException(this)
    }

    /**
     * Turns the stored shape type into path data; any type other than the four constants throws.
     */
    private fun resolveShapePath(): String = when (shapeType) {
        SHAPE_SYSTEM -> getSystemMaskPath(context)
        SHAPE_CIRCLE -> PATH_CIRCLE
        SHAPE_SQUIRCLE -> PATH_SQUIRCLE
        SHAPE_ROUNDED_RECT -> PATH_ROUNDED_SQUARE
        else -> throw SwitchCaseException(shapeType)
    }

    private fun getSystemMaskPath(context: Context): String {
        // With no platform mask resource the circle path is used.
        if (shapeMaskResId == 0) return PATH_CIRCLE
        return context.resources.getString(shapeMaskResId)
    }

    /**
     * Read from preferences on every access; only init uses it, with the default taken from the
     * resource integer.
     */
    private val iconSizeType: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", defaultIconSizeType)

    /**
     * Defaults to the squircle when nothing is stored.
     */
    private val shapeType: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SHAPE", SHAPE_SQUIRCLE)

    val shapeNameRes: Int get() = shapeType.shapeTypeToNameRes()

    val isRoundIconsEnabled: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)

    val isReshapeNonAdaptiveIcons: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", true)

    val iconPackPackage: String?
        get() = prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)

    /** The icon normaliser for shortcut icons (Sesame rows). */
    val shortcutIcon: IconCache get() = createShaper()

    /**
     * Each call builds a new IconCache with the size and density current at that moment, so a
     * later setIconSizeType only affects shapers made after it.
     */
    fun createShaper(): IconCache {
        return IconCache(context, this, settings, iconDensity, iconSizePx)
    }

    fun getIconPackLabel(): String? = prefs.getString("dralalio.launcher.key.ICON_PACK_LABEL", null)

    /** Drops the loaded icon pack and its entries, so the next icon load builds them again. */
    internal fun clearIconCache() {
        iconPackLoaded.set(false)
        clearIconPackEntries()
    }

    /**
     * The icon of an app item: its custom icon if one is stored, else the icon pack's (mapped or
     * drawn on the pack's layers), else the app's own, shaped to the icon shape.
     */
    fun getAppIcon(store: IconStore, item: ItemRequest, component: ComponentUserKey): Drawable? {
        // A null user means the calling process's own profile; that profile's serial number keys
        // the stored custom icons.
        val user = component.user ?: Process.myUserHandle()
        val serial = settings.getSerialNumber(user)
        // A stored custom icon wins over everything else; bytes that fail to decode fall through
        // to the normal lookup.
        store.queryEntry(item.id, item.type, serial.toString())?.bytes?.let(::decodeIconBitmap)?.let {
            return createShaper().makePersistable(it, user)
        }
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        // Resolving can throw, for example for a component that no longer exists; info is then
        // null and the pack step below is skipped.
        val info: LauncherActivityInfo? = try {
            launcherApps.resolveActivity(Intent().setComponent(component.component), user)
        } catch (e: Exception) {
            null
        }
        // Without resolved info the package manager is asked directly; if that also throws, the
        // item gets no icon at all.
        val appIcon = info?.getIcon(iconDensity) ?: try {
            context.packageManager.getActivityIcon(component.component)
        } catch (e: Exception) {
            return null
        }
        val pack = loadIconPack()
        // The pack needs resolved activity info; when loadIcon gives null, the pack's sized base
        // at iconSizePx is rendered over the app icon, and only if that also yields null is the
        // plain app icon shaped.
        if (pack != null && info != null) {
            val request = IconRequest(component.packageName, component.className, serial)
            (pack.loadIcon(info, request) ?: pack.getSizedIcon(iconSizePx).render(context, appIcon))?.let {
                // Pack icons are wrapped at the icon size with the flag false instead of going
                // through makePersistable like the other two paths.
                return createShaper().wrapIcon(it, iconSizePx, false)
            }
        }
        return createShaper().makePersistable(appIcon, user)
    }

    /** Stores [icon] as the custom icon of [item] and shows it at once. */
    fun put(core: ExtendedLauncherComponent, item: ItemInfo, icon: AppIconItem) {
        // Nothing is stored when the drawable cannot be turned into a bitmap or into PNG bytes.
        val bitmap = toBitmap(icon.drawable) ?: return
        val bytes = toPngBytes(bitmap) ?: return
        val user = item.itemDescriptor.user
        // The row is keyed by the item model and the user's serial as a string, the same string
        // form getAppIcon queries with.
        core.database.iconDao.saveIcon(item.itemModel, settings.getSerialNumber(user).toString(),
            icon.info.entryName, bytes, bitmap.width, icon.label)
        item.setIcon(createShaper().makePersistable(BitmapIconDrawable(bitmap), user))
        item.isIconCached = true
        // The lists that show the item bind it again.
        core.launcherModel.dispatchItemChanges(emptyList(), listOf(item), emptyList())
    }

    fun refreshSystemIconShape(component: ComponentBase) {
        // Only the system shape takes its path from the device, so the other shapes need no
        // refresh here.
        if (shapeType == SHAPE_SYSTEM) {
            refreshIconShape(component)
        }
    }

    /**
     * Synchronized so two threads cannot build the pack at once; getAndSet(true) lets only the
     * first call after a reset load it, and later calls return the cached result, null included.
     */
    @Synchronized
    fun loadIconPack(): IconPack? {
        if (iconPackLoaded.getAndSet(true)) return iconPack
        iconPack = createIconPack(iconPackPackage)
        return iconPack
    }

    val iconDensityValue: Int get() = iconDensity

    val defaultIconSizeType: Int
        get() = context.resources.getInteger(R.integer.default_icon_size_type)

    /**
     * Defaults to the manager's current size; the view must already have layout params.
     */
    fun setViewSize(view: View, iconSizePx: Int = this.iconSizePx) {
        view.layoutParams = view.layoutParams.apply {
            height = iconSizePx
            width = iconSizePx
        }
    }

    /**
     * Maps size types -1 through 6 to their dimension resources in pixels; any other type throws.
     */
    fun getIconSizePx(iconSizeType: Int): Int {
        val sizeRes = when (iconSizeType) {
            -1 -> R.dimen.app_icon_size_a
            0 -> R.dimen.app_icon_size_b
            1 -> R.dimen.app_icon_size_c
            2 -> R.dimen.app_icon_size_d
            3 -> R.dimen.app_icon_size_e
            4 -> R.dimen.app_icon_size_f
            5 -> R.dimen.app_icon_size_g
            6 -> R.dimen.app_icon_size_h
            else -> throw SwitchCaseException(iconSizeType)
        }
        return context.resources.getDimensionPixelSize(sizeRes)
    }

    fun setIconPackEntries(app: IconPackApp, iconPackEntries: List<IconPackEntry>?) {
        val expectedPackage = iconPackPackage
        // Entries are kept only for the pack currently selected in preferences; entries for
        // another package are dropped.
        if (expectedPackage == app.packageName) {
            this.iconPackEntries = iconPackEntries
        }
    }

    fun refreshIconShape(component: ComponentBase, forceRefresh: Boolean = false) {
        // Compares the cached path with the one the current shape resolves to; without
        // forceRefresh an unchanged path does nothing.
        val currentPath = cachedShapePath.get()
        val newPath = resolveShapePath()
        if (currentPath == newPath && !forceRefresh) return
        SystemStateTracker.markChanged(component)
        // The path is saved so that the next init starts from it instead of the squircle default.
        prefs.edit()
            .putString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", newPath)
            .apply()
        // Both companion references are updated, so every manager and every caller of getShapePath
        // sees the new shape.
        cachedShapePath.set(newPath)
        shapePath.set(PathParser.createPathFromPathData(newPath))
        val message = "adaptive icon shape changed: $currentPath -> $newPath"

        // Icons are redrawn in a coroutine on the component, after the new path is already in
        // place.
        component.launch {
            IconRefresher(
                component = component,
                target = IconRefresher.RefreshTarget.ALL_ICONS,
                force = false,
            ).refresh()
        }
    }

    fun getIconPackEntries(app: IconPackApp): List<IconPackEntry>? {
        val expectedPackage = iconPackPackage
        // Entries are returned only while app is the selected pack, so entries cached for an
        // earlier pack are never handed out.
        if (expectedPackage == app.packageName) {
            return iconPackEntries
        }
        return null
    }

    fun setIconPack(component: ComponentBase, iconPackInfo: IconPackInfo?) {
        // Resetting the flag first makes the next loadIconPack build the new pack; a null
        // iconPackInfo stores null package and label, which means no pack.
        iconPackLoaded.set(false)
        prefs.edit()
            .putString("dralalio.launcher.key.ICON_PACK_PACKAGE", iconPackInfo?.packageName)
            .putString("dralalio.launcher.key.ICON_PACK_LABEL", iconPackInfo?.label)
            .apply()
        clearIconPackEntries()
        // The app icons are drawn again with the new pack.
        component.launch {
            IconRefresher(
                component = component,
                target = IconRefresher.RefreshTarget.APP_ICONS_WITHOUT_LAUNCHER_ICON,
            ).refresh()
        }
    }

    fun createIconPack(packageName: String?): IconPack? {
        // A null package means no pack; the reserved name selects the built-in dots pack, and any
        // other name loads an external pack.
        return when (packageName) {
            null -> null
            "~dots~" -> DotsIconPack(context)
            else -> try {
                ExternalIconPack.load(context, packageName)
            } catch (e: Exception) {
                // an icon pack that fails to load is treated as none
                null
            }
        }
    }

    fun showShapeDialog(component: ComponentBase) {
        component.dialogManager.replaceDialog(SelectionSheetModel<Int>(component) {
            val iconCache = component.iconManager.createShaper()
            setTitle(R.string.icon_shape)
            // The notice depends on whether this manager has a pack loaded, not on the stored
            // preference.
            if (iconPack != null) addMessageRes(R.string.icon_shape_notice)

            val initialShape = shapeType
            val shapeTypes = listOf(
                SHAPE_CIRCLE,
                SHAPE_SQUIRCLE,
                SHAPE_ROUNDED_RECT,
                SHAPE_SYSTEM,
            )

            for (shape in shapeTypes) {
                val drawableRes = when (shape) {
                    SHAPE_CIRCLE -> R.drawable.ic_circle_24dp
                    SHAPE_SQUIRCLE -> R.drawable.ic_squircle_24dp
                    SHAPE_ROUNDED_RECT -> R.drawable.ic_rounded_rectangle_24dp
                    SHAPE_SYSTEM -> null
                    else -> throw SwitchCaseException(shapeType)
                }
                // Each option's id is its shape constant, so the selected id can be stored
                // directly as ICON_SHAPE; the system shape gets no preview image.
                addRadioButton(
                    id = shape,
                    titleRes = shape.shapeTypeToNameRes(),
                    messageRes = if (shape == SHAPE_SQUIRCLE) R.string.option_default else 0,
                    selected = shape == initialShape,
                    image = {
                        drawableRes?.let { drawableId ->
                            val previewDrawable = ResourceUtils.getDrawable(this@IconManager.context, drawableId)
                            DrawableCompat.setTint(
                                previewDrawable!!,
                                ResourceUtils.getColor(this@IconManager.context, R.color.on_background_light),
                            )
                            // Previews are tinted with the light on-background colour and scaled
                            // through the same shaper used for icons.
                            iconCache.scaleIcon(
                                drawable = previewDrawable,
                                colorFilterColor = ContextCompat.getColor(this@IconManager.context, R.color.on_background_light),
                            )
                        }
                    },
                )
            }

            val initialReshapeValue = isReshapeNonAdaptiveIcons
            // Int.MIN_VALUE identifies the reshape switch among the selected ids
            addSwitch(
                id = Int.MIN_VALUE,
                titleRes = R.string.icon_shape_reshape_toggle_title,
                messageRes = R.string.icon_shape_reshape_toggle_summary,
                selected = initialReshapeValue,
            )

            onSelectionComplete { selectedIds ->
                val selectedReshapeState = selectedIds.contains(Int.MIN_VALUE)
                // Shape ids are 1 to 4, so Int.MIN_VALUE never collides with them; first expects a
                // shape id in the selection besides the switch's.
                val selectedShape = selectedIds.first { it != Int.MIN_VALUE }

                // Nothing is written or refreshed when both choices are unchanged.
                if (selectedShape == initialShape && selectedReshapeState == initialReshapeValue) {
                    return@onSelectionComplete
                }
                component.preferences.edit()
                    .putInt("dralalio.launcher.key.ICON_SHAPE", selectedShape)
                    .apply()
                component.preferences.edit()
                    .putBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", selectedReshapeState)
                    .apply()
                // Forced because a change of the reshape flag alone leaves the path unchanged but
                // still needs the icons redrawn.
                refreshIconShape(component, forceRefresh = true)
            }
        })
    }

    fun setViewSizeScaled(view: View) {
        // Uses 0.9167 of the icon size, truncated: 96 px becomes 88 px.
        setViewSize(view, iconSizePx = (iconSizePx * 0.9167).toInt())
    }

    fun setIconSizeType(iconSizeType: Int) {
        // Size and density change together; shapers created before this call keep the old values.
        iconSizePx = getIconSizePx(iconSizeType)
        iconDensity = pickDensity(iconSizePx)
    }

    init {
        context.packageManager
        // Size comes first because the density is derived from it; the shape path then comes from
        // preferences, else the squircle path.
        iconSizePx = getIconSizePx(iconSizeType)
        iconDensity = pickDensity(iconSizePx)
        val initialPath =
            prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null)
                ?: PATH_SQUIRCLE
        cachedShapePath.set(initialPath)
        shapePath.set(PathParser.createPathFromPathData(initialPath))
    }

    companion object {
        /**
         * Companion state shared by all IconManager instances: the path data and the Path parsed
         * from it.
         */
        private val cachedShapePath = AtomicReference<String>()
        private val shapePath = AtomicReference<Path?>()

        fun toBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) return null
            // Bitmap-backed drawables return their bitmap directly; any other drawable is drawn
            // into a new ARGB_8888 bitmap.
            if (drawable is BitmapIconDrawable) return drawable.bitmap
            if (drawable is BitmapDrawable) drawable.bitmap?.let { return it }
            // A drawable with no positive intrinsic size, such as a plain colour, is drawn into a
            // 1x1 bitmap.
            val bitmap: Bitmap? = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888,
                )
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
            if (bitmap == null) return null
            val canvas = Canvas(bitmap)
            // Bounds span the whole bitmap so the drawable fills it.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        fun getShapePath() = shapePath.get()

        fun toPngBytes(bitmap: Bitmap): ByteArray? = try {
            // Capacity starts at four bytes per pixel, so 48x48 reserves 9216 bytes.
            val byteArrayOutputStream = ByteArrayOutputStream(bitmap.width * bitmap.height * 4)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            byteArrayOutputStream.flush()
            byteArrayOutputStream.close()
            byteArrayOutputStream.toByteArray()
        } catch (e: IOException) {
            // Failures are reported and give null, which makes put store nothing.
            report(e, "Could not write bitmap")
            null
        }

        fun getShapePathRef(): AtomicReference<String> {
            return cachedShapePath
        }

        /**
         * Returns the smallest listed density whose 48 dp size in pixels reaches iconSizePx, or
         * 640 dpi when none does.
         */
        fun pickDensity(iconSizePx: Int): Int {
            val availableDensities = intArrayOf(
                DisplayMetrics.DENSITY_LOW,      // 120 dpi
                DisplayMetrics.DENSITY_DEFAULT,  // 160 dpi
                DisplayMetrics.DENSITY_TV,       // 213 dpi
                DisplayMetrics.DENSITY_HIGH,     // 240 dpi
                DisplayMetrics.DENSITY_XHIGH,    // 320 dpi
                DisplayMetrics.DENSITY_XXHIGH,   // 480 dpi
                DisplayMetrics.DENSITY_XXXHIGH,  // 640 dpi
            )

            var selected = DisplayMetrics.DENSITY_XXXHIGH

            // Walking from high to low and overwriting on each match leaves the smallest fitting
            // density: for 100 px, 480 dpi gives 144 and 320 gives 96, so 480 wins; above 192 px
            // nothing matches and 640 stays.
            for (i in availableDensities.indices.reversed()) {
                val d = availableDensities[i]
                val calculatedSize = d * 48f / DisplayMetrics.DENSITY_DEFAULT
                if (calculatedSize >= iconSizePx) {
                    selected = d
                }
            }
            return selected
        }

        fun decodeIconBitmap(bytes: ByteArray?): BitmapIconDrawable? {
            if (bytes == null) return null
            // Undecodable bytes give null from the decoder or are caught here, so callers get null
            // instead of an exception.
            val bitmap = try {
                BitmapFactory
                    .decodeByteArray(
                        /* data = */ bytes,
                        /* offset = */ 0,
                        /* length = */ bytes.size,
                        /* opts = */ null,
                    )
            } catch (e: Exception) {
                null
            }
            return bitmap?.let(::BitmapIconDrawable)
        }

        /**
         * Parses a new Path from the shared path data, unlike getShapePath, which returns the Path
         * parsed at the last update.
         */
        fun loadShapePath() = PathParser.createPathFromPathData(getShapePathRef().get())
    }
}

/**
 * Shape type values stored under ICON_SHAPE and used as the dialog's option ids.
 */
private const val SHAPE_SYSTEM = 1
private const val SHAPE_CIRCLE = 2
private const val SHAPE_SQUIRCLE = 3
private const val SHAPE_ROUNDED_RECT = 4

/**
 * Path data in a 100 by 100 box: two arcs forming a full circle.
 */
private const val PATH_CIRCLE = "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
/**
 * Cubic curves through the midpoints of the four edges of the same box.
 */
private const val PATH_SQUIRCLE =
    "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
/**
 * Straight edges joined by corner arcs of radius 20.
 */
private const val PATH_ROUNDED_SQUARE =
    "M50,0L80,0 A20,20,0,0 1 100,20 L100,80 A20,20,0,0 1 80,100 L20,100 A20,20,0,0 1 0,80 L 0,20 A20,20,0,0 1 20,0z"

/** Sets the view's width and height to [sizePx]. */
fun View.setViewSize(sizePx: Int) {
    // Assigning layoutParams makes the view lay out again; the view must already have layout
    // params.
    layoutParams = layoutParams.apply {
        height = sizePx
        width = sizePx
    }
}

/** Forgets the loaded icon pack, so icons are built again from the current settings. */
fun IconManager.resetIconCache() = clearIconCache()

/** [drawable] as an item icon of [user]: shaped like the adaptive icons, badged for other profiles. */
fun IconManager.transformToAdaptive(drawable: Drawable, user: UserHandle?): Drawable =
    createShaper().makePersistable(drawable, user)

/** The settings an IconManager reads the user profiles from (the CacheStore). */
typealias LauncherSettings = app.purchase.CacheStore

/** The pack whose entries are cached: an icon pack's data under the name the cache uses. */
typealias IconPackApp = IconPackData

/** An icon pack's data as the icon picker reads it and as the base of a loaded pack. */
typealias IconRepository = IconPackData
/**
 * Another name for the same data type, used where a loaded pack is built on it.
 */
typealias BaseIconPack = IconPackData
