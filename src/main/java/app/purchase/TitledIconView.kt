/*
 * Tile holder that sets its title and icon together, on top of TextViewHolder's job handling.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.AppComponent

open class TitledIconView(appComponent: AppComponent,
                     listener: TileInteractionListener,
                     view: View,
                     scaleIcon: Boolean = true) : TextViewHolder(appComponent, listener, view, scaleIcon = scaleIcon) {
	fun setTitleAndIcon(title: CharSequence, drawable: Drawable?): Boolean {
        titleView.text = title
        // True only if the icon is non-null and the title is non-empty; for example, an empty
        // title with an icon gives false.
        return super.setIconDrawable(drawable) && title.isNotEmpty()
    }

	fun setTitleAndIconImmediately(title: CharSequence, drawable: Drawable?) {
        titleView.text = title
        super.setIconDrawableImmediately(drawable)
    }

}
