/*
 * Checks that disposing the app's component and building it again gives a new instance that still
 * reads what the old one wrote to preferences and to the database.
 */
package dralalio.launcher.core

import android.content.Intent
import app.purchase.ProductEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start: one component with its database and preferences, disposed and built anew. */
@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {

    @Test
    fun componentKeepsPreferencesAndRowsWhenRebuilt() {
        val app = RuntimeEnvironment.getApplication() as LauncherApplication
        val component = LauncherApplication.getOrCreateComponent(app)

        component.analytics.saveAnalyticsEnabled(false)
        component.database.recordDao.saveItems(listOf(ProductEntry("order-1", "pro", 1L, "token", null, 3)))

        // onTerminate disposes the component, so the next getOrCreateComponent call builds a fresh
        // one over the same storage.
        app.onTerminate()
        // The disposed clock takes no more time broadcasts
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_TIME_TICK) })
        val rebuilt = LauncherApplication.getOrCreateComponent(app)

        // The rebuilt component is another object, so the matching preference and row show they
        // were persisted rather than held in memory.
        assertNotSame(component, rebuilt)
        assertFalse(rebuilt.analytics.isAnalyticsEnabled())
        assertEquals(listOf("order-1"), rebuilt.database.recordDao.items.map { it.orderId })
    }
}
