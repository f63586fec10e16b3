package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.SelectionSheetModel

/** The options popup of a view (the FAB's long press): a sheet of the options; a pick runs it. */
object DetailsViewModel {
    fun open(appComponent: AppComponent, view: View, options: FabOptions) {
        appComponent.dialogManager.show(SelectionSheetModel<Int>(appComponent) {
            setTitleRes(R.string.fab_options)
            options.titles.forEachIndexed { i, title -> addButton(title) { options.select(i) } }
        })
    }
}
