package com.talvilia.dataanalysis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The coroutine scope of analytics work, off the caller's thread.
 */
val dataAnalysisDbScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
