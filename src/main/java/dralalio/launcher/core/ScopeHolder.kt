/*
 * Holds a SupervisorJob, so one child's failure does not cancel its siblings.
 */
package dralalio.launcher.core

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

class ScopeHolder() {
    val scope: CompletableJob = SupervisorJob()
}
