package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.LayoutInflaterCompat
import dralalio.launcher.core.LauncherApplication

/**
 * Gives every text view an activity inflates the typeface of the chosen font (FontSettings). Call
 * before super.onCreate, so it comes before AppCompat's own view factory, which it then asks first.
 */
object TypefaceLayoutFactory {
    fun install(activity: AppCompatActivity) {
        val fonts = LauncherApplication.getOrCreateComponent(activity).textProvider
        LayoutInflaterCompat.setFactory2(activity.layoutInflater, object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
                val view = activity.delegate.createView(parent, name, context, attrs)
                if (view is TextView) view.typeface = fonts.resolveTypeface(view.typeface)
                return view
            }

            override fun onCreateView(name: String, context: Context, attrs: AttributeSet) =
                onCreateView(null, name, context, attrs)
        })
    }
}
