/*
 * A ChangeTracker fixed to the HomeAction type, with no added members.
 */
package dralalio.launcher.util

import app.purchase.HomeAction

class EntityList : ChangeTracker<HomeAction>()
