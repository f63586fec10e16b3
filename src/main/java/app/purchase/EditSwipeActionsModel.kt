package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.SelectionSheetModel

/**
 * The swipe-action editor: the item's actions as checkboxes; closing the sheet keeps the checked
 * ones as the item's swipe actions.
 */
class EditSwipeActionsModel(core: AppComponent, item: ItemInfo, config: AppConfig) :
    SelectionSheetModel<ItemInfo>(core, {
        setTitle(R.string.app_options_edit_swipe_actions)
        for (action in config.actions) {
            addCheckbox(action, title = action.getDisplayName(), selected = action in config.swipeActions)
        }
        onSelectionComplete { chosen -> core.appConfigs.saveSwipeActions(item, config.actions.filter { it in chosen }) }
    })
