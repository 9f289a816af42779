/*
 * Registers the XY USB and network searcher classes with the shared SearcherManager by chaining
 * both calls.
 */
package com.talvilia.printer.facade.xy

import com.talvilia.printer.common.manager.searcher.SearcherManager
import com.talvilia.printer.facade.xy.net.XYNetworkSearcher

object XySearcher {
    fun register() {
        SearcherManager.getInstance()
            .registerUsbSearcher(XyUsbSearcher::class.java)
            .registerNetSearcher(XYNetworkSearcher::class.java)
    }
}
