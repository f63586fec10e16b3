package dralalio.launcher.dialog

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.view.View

import app.purchase.BillingManager
import app.purchase.LoadSource
import app.purchase.swipeActionsEnabled

import dralalio.launcher.R

class ConfirmationDialog(
   private val context: Context,
   val cancelable: Boolean,
   configure: Builder.() -> Unit
) : DialogBase() {

   inner class Builder {

      /**
       * Sets the dialog's message text and the checked state.
       *
       * @param title The text.
       * @param checked The checked state.
       */
      fun setTitleChecked(title: CharSequence, checked: Boolean = false) {
         this.title = title
         this.checked = checked
      }

      fun setTitleResChecked(resId: Int, checked: Boolean = false) = setTitleChecked(
         context.getText(resId), checked)

      /**
       * Sets the title to display in the dialog.
       *
       * @param message The text.
       */
      fun setMessage(message: CharSequence) {
         this.message = message
      }

      fun setMessageRes(messageRes: Int) = setMessage(context.getText(messageRes))

      fun setTitleRes(titleRes: Int) = setMessageRes(titleRes)

      /** The heading from a resource (the builder's message, as setTitleRes). */
      fun setTitle(titleRes: Int) = setTitleRes(titleRes)

      /** The text under the heading from a resource; the checked state stays as it is. */
      fun setMessage(messageRes: Int) {
         title = context.getText(messageRes)
      }

      /** A line between the heading and the text. */
      fun showTitleDivider() {
         titleDivider = true
      }

      fun setPositiveButton(resId: Int, onClick: ((ChoiceItem, View) -> Unit)?) = positiveButton(resId, onClick)

      /** A switch for the swipe-actions preference, saved as it is flipped. */
      fun addPreferenceToggle(preferences: SharedPreferences) {
         val setting = preferences.swipeActionsEnabled
         checkBoxText = context.getText(R.string.app_options_edit_swipe_actions)
         checked = setting.get()
         onCheckedChange = { _, enabled -> setting.set(enabled) }
      }

      /** Runs when the dialog closes without a button (a tap beside it), instead of the dismiss listener. */
      fun setOnCancel(listener: ((ChoiceItem, View) -> Unit)?) {
         onCancel = listener
      }

      /** Runs when a button closes the dialog; confirmed is true for the positive one. */
      fun setOnDismiss(listener: ((ChoiceItem, Boolean) -> Unit)?) {
         onDismiss = listener
      }

      /**
       * Sets whether the dialog is cancelable or not.  Default is true.
       */
      fun setCancelable(cancelable: Boolean = true) {
         this.cancelable = cancelable
      }

      /**
       * Sets the icon and whether it is visible.
       */
      fun setIcon(drawable: Drawable?, iconVisible: Boolean) {
         icon = drawable
         this.iconVisible = iconVisible
      }

      fun setIconRes(resId: Int, iconVisible: Boolean)
            = setIcon(context.getDrawable(resId), iconVisible)

      fun setNeutralIcon(drawable: Drawable?) {
         neutralIcon = drawable
      }

      fun setNeutralIconRes(resId: Int) = setNeutralIcon(context.getDrawable(resId))

      fun setNegativeButton(text: CharSequence, listener: ((ChoiceItem, View) -> Unit)?) {
         negativeText = text
         negativeAction = listener
      }

      fun setNegativeButtonRes(resId: Int, listener: ((ChoiceItem, View) -> Unit)? = null)
            = setNegativeButton(context.getText(resId), listener)

      fun setOnCheckedChange(listener: ((ChoiceItem, Boolean) -> Unit)?) {
         onCheckedChange = listener
      }

      fun setButtons(
              positiveText: CharSequence? = null, negativeText: CharSequence? = null,
              neutralText: CharSequence? = null, listener: ((ChoiceItem, View) -> Unit)? = null) {
         this.positiveText = positiveText
         this.negativeText = negativeText
         this.neutralText = neutralText
         // setButtons replaces all three texts at once, so any text passed as null clears one set
         // earlier. Only the positive listener is taken here.
         this.positiveAction = listener
      }

      /**
       * Sets the positive button alone; the other buttons stay as they are.
       */
      fun positiveButton(resId: Int, onClick: ((ChoiceItem, View) -> Unit)? = null) {
         positiveText = context.getText(resId)
         positiveAction = onClick
      }

      fun setButtonResources(positiveId: Int, negativeId: Int = 0, neutralId: Int = 0,
                             positive: ((ChoiceItem, View) -> Unit)? = null) {
         // A resource id of 0 means the button is omitted and its text stays null.
         val negative = if (negativeId != 0) context.getText(negativeId) else null
         val neutral = if (neutralId != 0) context.getText(neutralId) else null
         return setButtons(context.getText(positiveId), negative, neutral, positive)
      }

      fun setEnableToggle(enabled: Boolean, callback: ((ChoiceItem, View) -> Unit)?) {
         // The positive label says "keep enabled" when the toggle is already on and "enable"
         // otherwise. The negative and neutral texts are reset to null.
         val resId = if (enabled) R.string.button_keep_enabled else R.string.button_enable
         setButtonResources(resId, positive = callback)
      }

      fun setNegativeToggle(disable: Boolean, callback: ((ChoiceItem, View) -> Unit)? = null) {
         // disable = true gives the label "disable". Otherwise the label is "keep disabled".
         val resId = if (disable) R.string.button_disable else R.string.button_keep_disabled
         setNegativeButtonRes(resId, callback)
      }

      /** The neutral button with its own action; the other buttons stay as they are. */
      fun setNeutralButtonRes(resId: Int, listener: ((ChoiceItem, View) -> Unit)?) {
         neutralText = context.getText(resId)
         neutralAction = listener
      }

      fun setCancelButton(callback: ((ChoiceItem, View) -> Unit)? = null)
            = setNegativeButtonRes(R.string.button_cancel, callback)

      /**
       * Sets a custom layout resource and its callback.
       */
      fun setCustomView(layoutRes: Int, callback: ((ChoiceItem, View) -> Unit)?) {
         this.layoutRes = layoutRes
         this.customAction = callback
      }

      /**
       * Configure toggle with purchase preview if not pro and fire the callback only if confirmed
       */
      fun setToggleWithCheck(billing: BillingManager, checked: Boolean, callback: ((ChoiceItem, Boolean) -> Unit)?) {
         when {
            // Pro users get an enable toggle. Everyone else gets the purchase preview buttons, so
            // the callback never reports enabling for them.
            billing.proState.isPro -> setEnableToggle(checked) { it, _ ->
               // Only report enabling while still pro
               if (!checked && billing.proState.isPro)
                  callback?.invoke(it, true)
            }
            else -> setFeaturePreview(billing)
         }

         // Report disabling only when it was enabled before
         setNegativeToggle(checked) { it, _ ->
            when (checked) {
               // Disabling is reported only when the toggle started checked. Pressing the negative
               // button on an unchecked toggle does nothing beyond closing.
               true -> callback?.invoke(it, false)
               false -> Unit
            }
         }
      }

      /**
       * Sets the buttons from the billing manager's feature preview purchase button.
       */
      fun setFeaturePreview(billing: BillingManager, displayContent: Boolean = false) {
         val preview = billing.createPurchaseButton(displayContent, LoadSource.FEATURE_PREVIEW)
         // The preview's title and message become the positive and negative button texts. Only the
         // positive click runs the purchase action, and it receives the clicked view.
         setButtons(preview.title, preview.message) { _, it -> preview.action.invoke(it) }
      }

      internal var title: CharSequence? = null
         private set
      internal var message: CharSequence? = null
         private set
      internal var cancelable = false
         private set
      internal var icon: Drawable? = null
         private set
      internal var neutralIcon: Drawable? = null
         private set
      internal var iconVisible = true
         private set
      internal var positiveText: CharSequence? = null
         private set
      internal var negativeText: CharSequence? = null
         private set
      internal var neutralText: CharSequence? = null
         private set
      internal var positiveAction: ((ChoiceItem, View) -> Unit)? = null
         private set
      internal var negativeAction: ((ChoiceItem, View) -> Unit)? = null
         private set
      internal var neutralAction: ((ChoiceItem, View) -> Unit)? = null
         private set
      internal var checkBoxText: CharSequence? = null
         private set
      internal var checked = false
         private set
      internal var layoutRes: Int = 0
         private set
      internal var customAction: ((ChoiceItem, View) -> Unit)? = null
         private set
      internal var onCheckedChange: ((ChoiceItem, Boolean) -> Unit)? = null
         private set
      internal var titleDivider = false
         private set
      internal var onCancel: ((ChoiceItem, View) -> Unit)? = null
         private set
      internal var onDismiss: ((ChoiceItem, Boolean) -> Unit)? = null
         private set
      /**
       * No builder method assigns onShow, so it is always null here.
       */
      internal var onShow: ((ChoiceItem) -> Unit)? = null
         private set
   }


   //***** State Objects *****//

   override fun createPresenter(host: DialogHost) = ChoiceItem(host, this)

   //***** Properties *****//

   val title: CharSequence

   val message: CharSequence?

   val positiveText: CharSequence?

   var negativeText: CharSequence?
      private set

   var neutralText: CharSequence?
      private set

   val checkBoxText: CharSequence?

   val icon: Drawable?

   val checkIcon: Drawable?

   val checked: Boolean

   val autoDismiss: Boolean

   val positiveAction: ((ChoiceItem, View) -> Unit)?

   val negativeAction: ((ChoiceItem, View) -> Unit)?

   val neutralAction: ((ChoiceItem, View) -> Unit)?

   val onCheckedChange: ((ChoiceItem, Boolean) -> Unit)?

   val customAction: ((ChoiceItem, View) -> Unit)?

   val titleDivider: Boolean

   val onCancel: ((ChoiceItem, View) -> Unit)?

   val onDismiss: ((ChoiceItem, Boolean) -> Unit)?

   val layoutRes: Int

   private val onShow: ((ChoiceItem) -> Unit)?

   val dismissOnBack: Boolean

   override val isCancelable: Boolean get() = dismissOnBack

   init {
      // configure runs on a fresh Builder before any property is copied. Later setter calls inside
      // configure override earlier ones for the same field.
      Builder().also(configure).let { b ->
         // Content
         title = b.message ?: throw IllegalStateException("Title cannot be null")
         // The dialog message comes from the builder's title, so it stays null when neither
         // setTitleChecked nor setTitleResChecked ran.
         message = b.title
         // Visuals
         positiveText = b.positiveText
         negativeText = b.negativeText
         neutralText = b.neutralText
         checkBoxText = b.checkBoxText
         // The dialog icon comes from setNeutralIcon, while setIcon supplies checkIcon on the next
         // line.
         icon = b.neutralIcon
         checkIcon = b.icon
         // The checked state comes from the checked flag passed to setTitleChecked.
         checked = b.checked
         // autoDismiss is what DialogManager.show passes as its first argument.
         autoDismiss = cancelable
         // Specialty
         layoutRes = b.layoutRes
         customAction = b.customAction
         // Actions
         positiveAction = b.positiveAction
         negativeAction = b.negativeAction
         neutralAction = b.neutralAction
         onCheckedChange = b.onCheckedChange
         titleDivider = b.titleDivider
         onCancel = b.onCancel
         onDismiss = b.onDismiss
         onShow = b.onShow
         // Back-press dismissal comes from setCancelable. The builder default is false, but
         // calling setCancelable() with no argument sets true.
         dismissOnBack = b.cancelable
      }
   }
}
