package dralalio.launcher.text

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.purchase.ContextColors
import app.purchase.CrashReporter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.dialog.DialogHandle
import dralalio.launcher.util.UrlOpener
import java.io.File

class FontSettings {
    private inner class CustomFontDialogBuilder(private val appComponent: AppComponent) :
        (ConfirmDialog.Builder) -> Unit {
        override fun invoke(builder: ConfirmDialog.Builder) {
            builder.setTitleRes(R.string.font_add_custom_font)
            builder.setCancelable()
            val learnMoreSpan = LearnMoreSpan()
            builder.setMessage(
                SpannableStringBuilder()
                    .append(context.getString(R.string.font_add_custom_font_summary))
                    .append(' ')
                    .append(context.getText(R.string.button_learn_more), learnMoreSpan, 0),
                true
            )
            // When hybrid mode is on, the dialog offers an add-font button; otherwise it shows
            // only a toggle for enabling hybrid mode.
            if (launcher.features.isHybridModeEnabledFor()) {
                builder.positiveButton(
                    R.string.font_add_custom_font_button, onClick = DialogButtonAction()
                )
            } else {
                builder.setToggleChecked(appComponent.isHybridModeEnabled)
            }
            builder.setCancelButton(CancelAction())
            // Toggling the switch applies hybrid mode at once, without waiting for a confirm
            // button.
            builder.setOnCheckedChange { _, checked: Boolean ->
                enableHybridMode(checked, appComponent)
            }
        }

        private inner class DialogButtonAction : (DialogHandle, View) -> Unit {
            override fun invoke(dialog: DialogHandle, view: View) {
                // The picker is started through a weak-style reference; if the referent is gone,
                // get() returns null and no picker opens.
                listener.importFontFromUri { reference ->
                    // 5404 is the request code under which the picked font file is delivered
                    reference.get()?.startActivityForResult(
                        Intent("android.intent.action.GET_CONTENT")
                            .addCategory("android.intent.category.OPENABLE").setType("*/*"),
                        5404
                    )
                }
            }
        }
    }

    private inner class RemoveFontClickHandler(
        private val file: File,
        private val appComponent: AppComponent
    ) :
        (View) -> Boolean {
        override fun invoke(view: View): Boolean {
            appComponent.dialogManager.showDialog {
                it.setTitle(displayName(file.name))
                it.setMessageRes(R.string.font_remove_confirm_message)
                it.positiveButton(R.string.button_okay) { _, _ ->
                    try {
                        // A failed delete returns false without throwing; only thrown exceptions
                        // reach the crash reporter.
                        file.delete()
                    } catch (e: Exception) {
                        CrashReporter.report(e)
                    }
                }
                it.setNeutralIcon()
                // Any change from the dialog's toggle reapplies the font mode.
                it.setOnCheckedChange { _, _ -> setFontMode(appComponent) }
            }
            // Returning true marks the long click as consumed.
            return true
        }
    }

    private inner class LearnMoreSpan : ClickableSpan() {
        override fun onClick(v: View) {
            UrlOpener.openUrl(context, "https://help.homescreen.example/article/79-custom-fonts")
        }

        override fun updateDrawState(paint: TextPaint) {
            paint.color = ContextColors.getColor(context, R.color.niagara_mid_blue)
            // Colour and underline make the learn-more text look like a link.
            paint.isUnderlineText = true
        }
    }

    private class FileNameComparator<T> : Comparator<T> {
        /**
         * Each argument is cast to File, so comparing anything that is not a File throws
         * ClassCastException; the order is by name only, case-sensitive.
         */
        override fun compare(a: T, b: T): Int =
            ((a as File).name).compareTo(((b as File).name))
    }
}
