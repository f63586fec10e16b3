package dralalio.launcher.dialog

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import dralalio.launcher.R

/**
 * Presenter of a [ConfirmationDialog]: draws its texts, icon, toggle, custom view and buttons and
 * hands each click back to the dialog's callbacks.
 */
class ChoiceItem(host: DialogHost, model: ConfirmationDialog) :
	DimmedDialog<ConfirmationDialog>(host, model, R.layout.dialog_confirmation) {

	/** Whether the positive button closed the dialog; null while no button has. */
	private var confirmed: Boolean? = null

	init {
		bindText(R.id.dialog_title, model.title)
		contentView.findViewById<View>(R.id.dialog_title_divider).visibility = if (model.titleDivider) View.VISIBLE else View.GONE
		bindText(R.id.dialog_message, model.message)
		// the message may carry links (a learn-more span)
		contentView.findViewById<TextView>(R.id.dialog_message).movementMethod = LinkMovementMethod.getInstance()
		contentView.findViewById<ImageView>(R.id.dialog_icon).apply {
			visibility = if (model.icon != null) View.VISIBLE else View.GONE
			setImageDrawable(model.icon)
		}
		contentView.findViewById<CompoundButton>(R.id.dialog_checkbox).apply {
			val listener = model.onCheckedChange
			visibility = if (listener != null) View.VISIBLE else View.GONE
			text = model.checkBoxText
			isChecked = model.checked
			setCompoundDrawablesRelativeWithIntrinsicBounds(model.checkIcon, null, null, null)
			// Android restores a recreated screen's box before the screen resumes: only a change
			// while it is resumed is the user's tap or drag.
			setOnCheckedChangeListener { _, checked ->
				if (host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) listener?.invoke(this@ChoiceItem, checked)
			}
		}
		val custom = contentView.findViewById<FrameLayout>(R.id.dialog_custom)
		if (model.layoutRes != 0) {
			val view = inflater.inflate(model.layoutRes, custom, false)
			custom.addView(view)
			model.customAction?.invoke(this, view)
		} else {
			custom.visibility = View.GONE
		}
		bindButton(R.id.button_positive, model.positiveText, model.positiveAction)
		bindButton(R.id.button_negative, model.negativeText, model.negativeAction)
		bindButton(R.id.button_neutral, model.neutralText, model.neutralAction)
	}

	private fun bindText(id: Int, text: CharSequence?) {
		contentView.findViewById<TextView>(id).apply {
			visibility = if (text != null) View.VISIBLE else View.GONE
			this.text = text
		}
	}

	private fun bindButton(id: Int, text: CharSequence?, action: ((ChoiceItem, View) -> Unit)?) {
		contentView.findViewById<Button>(id).apply {
			visibility = if (text != null) View.VISIBLE else View.GONE
			this.text = text
			setOnClickListener {
				confirmed = id == R.id.button_positive
				action?.invoke(this@ChoiceItem, it)
				if (model.autoDismiss) dismiss()
			}
		}
	}

	override fun onDismiss() {}

	override fun onStart() {
		super.onStart()
		confirmed.let { if (it == null) model.onCancel?.invoke(this, contentView) else model.onDismiss?.invoke(this, it) }
	}
}

/** The button callbacks' name for the presenter of a [ConfirmationDialog]. */
typealias DialogHandle = ChoiceItem
