/*
 * Counts task completions under a lock and calls onAllCompleted once the count reaches totalTasks.
 */
package com.valtavo.esgard.ui

class ServerLoadCompletionTracker(
    private val totalTasks: Int,
    private val onAllCompleted: (Boolean) -> Unit
) {
    private var completedTasks = 0
    private var successfulTasks = 0
    private val lock = Any()

    fun markCompleted(success: Boolean) {
        synchronized(lock) {
            completedTasks++
            if (success) {
                successfulTasks++
            }
            // Example: totalTasks 3 with results true, false, true. The third call passes false
            // because 2 != 3. Calls after that fire the callback again.
            if (completedTasks >= totalTasks) {
                // All tasks completed, report success if all were successful
                onAllCompleted(successfulTasks == totalTasks)
            }
        }
    }
}
