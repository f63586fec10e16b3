/*
 * Checks two pieces of the purchase code: StepIntIterator's run from a first to a last value by a
 * step, and PermissionChecks handing an activity result to every added listener. The second test
 * has each listener remove itself while the result is being handed out.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Stepped ranges, and activity results handed to the permission listeners. */
@RunWith(RobolectricTestRunner::class)
class StepsAndResultsTest {
    /**
     * take(10) caps the run, so an iterator that never ends still lets the assertions finish.
     */
    private fun values(first: Int, last: Int, step: Int): List<Int> =
        StepIntIterator(first, last, step).asSequence().take(10).toList()

    @Test
    fun stepsEndAtTheLastValueTheyReach() {
        // Values past the last one are dropped: 9 + 4 = 13 exceeds 10, and 1 - 3 = -2 is below 0.
        // The run 2, 4, 6 shows the last value is kept when a step lands on it exactly.
        assertEquals(listOf(1, 5, 9), values(1, 10, 4))
        assertEquals(listOf(10, 7, 4, 1), values(10, 0, -3))
        assertEquals(listOf(2, 4, 6), values(2, 6, 2))
    }

    @Test
    fun aListenerMayRemoveItselfOnItsResult() {
        val checks = PermissionChecks()
        val results = ArrayList<Int>()
        class Once : PermissionChecks.PermissionRequirement {
            override fun onRequestResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intentResult: Intent?): Boolean {
                results += requestCode
                checks.removeListener(this)
                return true
            }
        }
        checks.addListener(Once())
        checks.addListener(Once())
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Both listeners get request 7, although the first removes itself and returns true. With
        // both gone, request 8 reaches none, hence two 7s and no 8.
        checks.dispatchActivityResult(activity, 7, Activity.RESULT_OK, null)
        checks.dispatchActivityResult(activity, 8, Activity.RESULT_OK, null)
        assertEquals(listOf(7, 7), results)
    }
}
