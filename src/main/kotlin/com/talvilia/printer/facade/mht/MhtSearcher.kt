/*
 * Registers MhtUsbSearcher for USB and MhtNetworkSearcher for network search with the shared
 * SearcherManager.
 */
package com.talvilia.printer.facade.mht

import com.talvilia.printer.common.manager.searcher.SearcherManager
import com.talvilia.printer.facade.mht.net.MhtNetworkSearcher

object MhtSearcher {


    fun register() {
        with(SearcherManager.getInstance()) {
            registerUsbSearcher(MhtUsbSearcher::class.java)
                    .registerNetSearcher(MhtNetworkSearcher::class.java)
        }
    }
}
