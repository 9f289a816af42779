/*
 * Empty marker interface; PrinterBaseException takes one as its constructor argument.
 */
package com.talvilia.printer.common.exception

interface IErrorCallback {//异常回调

}
