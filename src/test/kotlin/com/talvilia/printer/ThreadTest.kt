/*
 * Checks the library's coroutine and thread helpers. Failures inside printerScope are logged
 * rather than rethrown, and runInMainThread runs its block on the Swing event thread.
 */
package com.talvilia.printer

import com.talvilia.printer.common.exception.ManageError
import com.talvilia.printer.common.exception.PrinterManageException
import com.talvilia.printer.common.thread.printerScope
import com.talvilia.printer.common.thread.runInMainThread
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class ThreadTest {
    @Test
    fun failedPrinterCoroutinesAreLoggedNotThrown() {
        val log = logOf {
            runBlocking {
                // join waits for each failure, so logOf already has the log lines when it returns.
                printerScope.launch { throw IllegalStateException("boom") }.join()
                printerScope.launch { throw PrinterManageException(ManageError()) }.join()
            }
        }
        // Only the IllegalStateException is logged; the PrinterManageException leaves no line at
        // all.
        assertEquals(1, Regex("出现未捕获的异常").findAll(log).count(), log)
        assertTrue(log.contains("出现未捕获的异常: boom"))
        assertFalse(log.contains("PrinterManageException"))
        // Failed children leave the scope usable.
        assertTrue(printerScope.isActive)
    }

    @Test
    fun runInMainThreadRunsOnTheSwingThread() {
        val onSwing = CompletableFuture<Boolean>()
        // The future is completed on the thread the block ran on.
        runInMainThread { onSwing.complete(SwingUtilities.isEventDispatchThread()) }
        assertTrue(onSwing.get(10, TimeUnit.SECONDS))
    }
}
