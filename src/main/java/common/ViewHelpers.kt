package common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.purchase.setChildCount
import dralalio.launcher.util.ThemeColors

/** Makes [group] hold exactly [count] children, creating missing ones with [factory]. */
fun ensureChildCount(group: ViewGroup, count: Int, factory: () -> View) = group.setChildCount(count, factory)

fun getChildView(group: ViewGroup, index: Int): View = group.getChildAt(index)

fun getColor(context: Context, id: Int): Int = context.getColor(id)

fun getDimenPx(context: Context, id: Int): Float = context.resources.getDimension(id)

fun resolveThemeColor(context: Context, attr: Int): Int = ThemeColors.resolveThemeColor(context, attr)

/** The app's build-time switches (app.purchase.FeatureFlags). */
typealias FeatureFlags = app.purchase.FeatureFlags

/** Reports a caught error (CrashReporter). */
fun logError(e: Throwable) = app.purchase.CrashReporter.report(e)
