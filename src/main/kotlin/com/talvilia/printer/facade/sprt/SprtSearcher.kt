/*
 * Registers the SPRT USB and network searcher classes with the SearcherManager in one chained
 * call.
 */
package com.talvilia.printer.facade.sprt

import com.talvilia.printer.common.manager.searcher.SearcherManager
import com.talvilia.printer.facade.sprt.net.SprtNetworkSearcher

object SprtSearcher {
    fun register() {
        SearcherManager.getInstance()
            .registerUsbSearcher(SprtUsbSearcher::class.java)
            .registerNetSearcher(SprtNetworkSearcher::class.java)
    }
}
