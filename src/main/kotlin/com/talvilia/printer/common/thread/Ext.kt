/*
 * Gives printer code one shared coroutine scope whose uncaught failures all go to a single
 * handler. printerScope pairs a SupervisorJob, so one failing child leaves its siblings running,
 * with printerExceptionHandler, which passes each uncaught throwable to dispatchException.
 * runInMainThread starts blocks on Dispatchers.Main within that scope.
 */
package com.talvilia.printer.common.thread

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.exception.PrinterManageException
import com.talvilia.printer.common.exception.PrinterOutputException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Built lazily on first use, so every scope that includes it shares one instance.
 */
val printerExceptionHandler : CoroutineExceptionHandler by lazy {
  object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context : CoroutineContext, exception : Throwable) {
      dispatchException(context, exception)
    }
  }
}


val printerScope : CoroutineScope by lazy {
  CoroutineScope(SupervisorJob() + printerExceptionHandler)
}


fun runInMainThread(block : () -> Unit) {
  printerScope.launch(Dispatchers.Main) {
    block()
  }
}


/**
 * Printer manage and output exceptions are dropped here; any other throwable is logged at debug
 * level and its stack trace printed.
 */
private fun dispatchException(context : CoroutineContext, exception : Throwable) {
  when (exception) {
    is PrinterManageException, is PrinterOutputException -> {
      // printer exceptions are not logged here
    }
    
    else -> {
      fsLogger.debug("出现未捕获的异常: ${exception.message}")
      exception.printStackTrace()
    }
  }
}
