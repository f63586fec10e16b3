package dralalio.launcher.core

import app.purchase.ProductEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start: one component with its database and preferences, disposed and built anew. */
@RunWith(RobolectricTestRunner::class)
class LauncherApplicationTest {

    @Test
    fun componentKeepsPreferencesAndRowsWhenRebuilt() {
        val app = RuntimeEnvironment.getApplication() as LauncherApplication
        val component = LauncherApplication.getOrCreateComponent(app)

        component.analytics.saveAnalyticsEnabled(false)
        component.database.recordDao.saveItems(listOf(ProductEntry("order-1", "pro", 1L, "token", null, 3)))

        app.onTerminate()
        val rebuilt = LauncherApplication.getOrCreateComponent(app)

        assertNotSame(component, rebuilt)
        assertFalse(rebuilt.analytics.isAnalyticsEnabled())
        assertEquals(listOf("order-1"), rebuilt.database.recordDao.items.map { it.orderId })
    }
}
