/*
 * Builds drawables for shortcut and contact-action icons, with no state of its own beyond what it
 * reads from the component's preferences and resources. createShortcutIcon tries the shortcut URI
 * first. Content URIs load as bitmaps, and android.resource URIs resolve against the package named
 * in the authority. If that yields nothing, it draws a letter tile from the label, and lastly a
 * generic link icon. Colors come from a per-key override in preferences and fall back to the app's
 * shortcut color resources. wrapWithBackground is shared by action icons and by resource URIs
 * flagged as common icons.
 */
package dralalio.launcher.sesame

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore

import androidx.core.graphics.drawable.DrawableCompat

import androidx.core.content.ContextCompat
import app.purchase.ContrastColorPicker
import app.purchase.InsetBitmapDrawable
import app.purchase.InsetIconDrawable
import app.purchase.LetterDrawable
import app.purchase.ScaledIconDrawable

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import app.purchase.ColorUtils
import dralalio.launcher.util.SwitchCaseException

object ShortcutIconResolver {

    /**
     * Returns null when there is no key or the stored value is 0, so callers fall back to the
     * foreground color resource; because 0 means "none", a fully transparent black override cannot
     * be stored.
     */
    private fun resolveColorOverride(component: LauncherComponent, colorKey: String?): Int? {
        if (colorKey == null) return null

        // 0: no override stored for the key.
        val defaultColor = 0

        val color = component.preferences.getInt("dralalio.launcher.key.COLOR_OVERRIDE_$colorKey", defaultColor)
        if (color == 0) return null

        return color
    }

    /**
     * Loads the drawable from the resources of the package named by the authority; a URI without
     * authority gives null, while resolution errors propagate as IllegalArgumentException to
     * loadUriIcon's catch.
     */
    private fun loadUriDrawable(context: Context, uri: Uri): Drawable? {
        val authority = uri.authority ?: return null
        val authorityContext = createAuthorityContext(context, uri, authority)
        return ContextCompat.getDrawable(authorityContext, resolveUriResourceId(authorityContext, uri))
    }

    /**
     * Handles the single-segment form, where the segment is a numeric resource id, e.g. "/123"
     * gives 123; a non-numeric segment becomes IllegalArgumentException.
     */
    private fun parseIdFromPath(uri: Uri): Int {
        val pathSegments = uri.pathSegments
        return try {
            Integer.parseInt(pathSegments[0])
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("Unrecognized Uri format: $uri", e)
        }
    }

    /**
     * Handles the type/name form, e.g. "/drawable/ic_star": it looks in the authority package
     * first, then in the platform "android" package, and throws only when both lookups return 0.
     */
    private fun resolveResourceId(context: Context, uri: Uri): Int {
        val pathSegments = uri.pathSegments
        val authority = uri.authority
        val type = pathSegments[0]
        val name = pathSegments[1]
        var id = context.resources.getIdentifier(name, type, authority)
        if (id == 0) {
            id = Resources.getSystem().getIdentifier(name, type, "android")
        }
        if (id == 0) {
            throw IllegalArgumentException("Failed to find resource id for: $uri")
        }
        return id
    }

    /**
     * Chooses the id form by segment count; any other count, including zero, is rejected.
     */
    private fun resolveUriResourceId(context: Context, uri: Uri): Int {
        return when (uri.pathSegments.size) {
            2 -> resolveResourceId(context, uri)
            1 -> parseIdFromPath(uri)
            else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
        }
    }

    /**
     * Uses our own context for our package name, otherwise a package context; an unknown package
     * throws unless its name contains ours.
     */
    private fun createAuthorityContext(context: Context, uri: Uri, authority: String): Context {
        if (authority == context.packageName) return context
        try {
            return context.createPackageContext(authority, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // authorities that contain our own package name resolve against our context
            if (!authority.contains(context.packageName)) {
                throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for: $uri", e)
            }
        }
        return context
    }

    /**
     * Returns null for unsupported schemes, for empty loads and for any Exception or
     * OutOfMemoryError, letting createShortcutIcon fall back to the letter or link icon.
     */
    private fun loadUriIcon(component: LauncherComponent, uri: Uri, colorKey: String?): Drawable? {
        val context = component.context
        try {
            return when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                            ?: return null
                    InsetBitmapDrawable(bitmap, ICON_SCALE)
                }
                ContentResolver.SCHEME_ANDROID_RESOURCE -> {
                    val drawable = loadUriDrawable(context, uri)
                    if (drawable != null) {
                        // With commonIcon=true the icon gets the same colored background treatment
                        // as action icons instead of a plain inset.
                        if (uri.getBooleanQueryParameter("commonIcon", false)) {
                            wrapWithBackground(component, drawable, colorKey)
                        } else {
                            InsetIconDrawable(drawable, ICON_SCALE)
                        }
                    } else {
                        null
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            // an icon that cannot be loaded is treated as missing
        } catch (e: OutOfMemoryError) {
            // an icon that cannot be loaded is treated as missing
        }
        return null
    }

    /**
     * Only "call", "sms" and "email" are accepted; any other type throws SwitchCaseException, and
     * the bundled drawable is assumed to load.
     */
    fun getActionIcon(component: LauncherComponent, type: String, colorKey: String): Drawable {
        val context = component.context

        val resource = when (type) {
            "call" -> R.drawable.ic_phone_24dp
            "sms" -> R.drawable.ic_chat_bubble_outline_24dp
            "email" -> R.drawable.ic_mail_outline_white_24dp
            else -> throw SwitchCaseException(type)
        }

        val icon = ContextCompat.getDrawable(context, resource)!!
        return wrapWithBackground(component, icon, colorKey)
    }

    /**
     * Falls back in order: URI icon, then first-letter tile, then link icon, so a non-null
     * Drawable is always returned.
     */
    fun createShortcutIcon(
        component: LauncherComponent,
        uri: Uri?,
        label: CharSequence,
        colorKey: String?,
    ): Drawable {
        val context = component.context
        ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)

        var drawable: Drawable? = null
        if (uri != null) {
            drawable = loadUriIcon(component, uri, colorKey)
        }

        if (drawable != null) {
            return drawable
        }

        // An empty label yields null here and skips to the link icon.
        val firstChar = label.firstOrNull()
        if (firstChar != null) {
            // The override color or the foreground resource becomes the tile's primary color, and
            // its contrast color is the secondary.
            val primary = resolveColorOverride(component, colorKey)
                ?: ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)

            val secondary = ContrastColorPicker(primary).contrastColor()

            return LetterDrawable(context, firstChar, secondary, primary)
        }

        val icon = context.getDrawable(R.drawable.ic_link_24dp)!!
        val foreground = ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)
        val background = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)
        return ScaledIconDrawable(context, icon, foreground, background)
    }

    fun wrapWithBackground(component: LauncherComponent, drawable: Drawable, colorKey: String?): Drawable {
        val context = component.context
        // Mutating keeps color changes made for this icon from leaking into other drawables loaded
        // from the same resource.
        val icon = DrawableCompat.wrap(drawable).mutate()

        val baseColor = resolveColorOverride(component, colorKey)
            ?: ContextCompat.getColor(context, R.color.sesame_shortcut_foreground_color)

        val backgroundColor = ContextCompat.getColor(context, R.color.sesame_shortcut_background_color)

        // Unlike the letter tile, the chosen color is adjusted against the background before use.
        val foreground = ColorUtils.ensureContrast(baseColor, backgroundColor, true, 2.0)

        return ScaledIconDrawable(context, icon, foreground, backgroundColor)
    }

    /**
     * 11/12 ≈ 0.917, shared by both inset drawable kinds.
     */
    private const val ICON_SCALE = 11f / 12f
}
