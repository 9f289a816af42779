package com.talvilia.printer.common.manager.searcher

/**
 * 打印机查找基础接口
 */
interface ISearcherBase
