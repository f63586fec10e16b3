package app.purchase

import android.content.Context
import androidx.annotation.StringRes

/** Joins the [parts] with the two-part format [joinFormat] (e.g. "%1$s · %2$s"), left to right. */
fun concatStrings(context: Context, @StringRes joinFormat: Int, @StringRes vararg parts: Int): String =
    parts.map { context.getString(it) }.reduce { joined, part -> context.getString(joinFormat, joined, part) }
