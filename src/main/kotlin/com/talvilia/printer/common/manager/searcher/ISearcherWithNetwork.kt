package com.talvilia.printer.common.manager.searcher

import com.talvilia.printer.migration.entity.Printer
import kotlinx.coroutines.CoroutineScope

/**
 * 基于网络的打印机查找器扩展
 */
interface ISearcherWithNetwork : ISearcherBase {
    /**
     * 查找
     *
     * @param launchScope 协程作用域, 可为null
     * @param onResult 搜索结果
     */
    fun onSearch(launchScope: CoroutineScope? = null, onResult: ((List<Printer>?) -> Unit))
}
