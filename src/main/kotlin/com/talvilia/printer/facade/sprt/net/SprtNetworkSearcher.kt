/*
 * Finds SPRT network printers by broadcasting a fixed UDP request and reading the replies that
 * arrive on a bound local port. onSearch does the socket work on Dispatchers.IO inside the given
 * scope, or on a new thread when no scope is given, and both paths run the same steps. Each reply
 * from an address not yet seen in this search is parsed by convertData and passed to every
 * registered XYPrinterInfCallback, which after the reset in onSearch is only this object.
 * onXYPrinterInf then builds a Printer and hands it to the stored onResult, so onResult fires once
 * per distinct printer, or once with null when nothing answers or the socket work fails.
 */
package com.talvilia.printer.facade.sprt.net

import com.talvilia.logging.fsLogger
import com.talvilia.printer.common.manager.searcher.ISearcherWithNetwork
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterStatus
import com.talvilia.printer.migration.print.PrinterType
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as both the searcher and its own reply callback, so replies parsed in onSearch reach
 * onXYPrinterInf through printerInfCallbacks.
 */
class SprtNetworkSearcher : ISearcherWithNetwork, XYPrinterInfCallback {
    /**
     * Holds the addresses already reported in the current search. It stops a printer that answers
     * twice from producing a second Printer, and if it is still empty at timeout, nothing
     * answered.
     */
    private val ipList = ArrayList<String>(0)

    /**
     * 搜索结果回调
     */
    private var onResultCallback: (List<Printer>?) -> Unit = {}

    /**
     * 打印机回调
     */
    val printerInfCallbacks = ArrayList<XYPrinterInfCallback>()

    /**
     * Resets the per-search state, stores onResult and returns at once, while the broadcast and
     * receive loop run in the background. Results arrive later through onResult, on the IO
     * dispatcher or on the worker thread.
     */
    override fun onSearch(
        launchScope: CoroutineScope?,
        onResult: (List<Printer>?) -> Unit
    ) {
        try {
            // Both lists are cleared before this object is added, so each search starts with no
            // known printers and delivers only to this object. Without the clear, every search
            // would add this object again and report each printer once for each earlier search.
            printerInfCallbacks.clear()
            ipList.clear()
            printerInfCallbacks.add(this)
            onResultCallback = onResult

            if (launchScope != null) {
                launchScope.launch {
                    withContext(Dispatchers.IO) {
                        fsLogger.debug("SprtNetworkSearcher scope launch")
                        // Declared outside the try block so that finally can close the socket even
                        // when a later step throws.
                        var socket: DatagramSocket? = null
                        try {
                            // Both branches bind the same fixed local port, 4567, each into a
                            // socket of its own. A second search started while one is still
                            // running fails to bind, so its catch block reports null.
                            socket = DatagramSocket(Conts.LISTEN_PORT)
                            socket?.soTimeout = 1500
                            val ip: InetAddress = InetAddress.getByName(Conts.BROADCAST_IP)
                            val data =
                                byteArrayOf(83, 80, 82, 84, 45, 73, 110, 102, 111, 114, 0, 0, 13)
                            //构建数据报包，用于发送
                            val packet = DatagramPacket(data, data.size, ip, Conts.SEND_LISTEN_PORT)
                            //发送广播数据
                            socket?.broadcast = true
                            socket?.send(packet)

                            // Waits 100 ms before the first receive; replies that arrive during
                            // the wait are queued by the bound socket and are not lost.
                            Thread.sleep(100)
                            // One 1024-byte buffer is reused for every reply, so convertData
                            // always reads from the start of this array; datagrams longer than
                            // 1024 bytes are cut off.
                            val dataReceive = ByteArray(1024)
                            val packetReceive =
                                DatagramPacket(dataReceive, dataReceive.size)
                            try {
                                var count = 10
                                // At most 10 replies are read. If no reply arrives within the 1500
                                // ms soTimeout, the loop ends through SocketTimeoutException. That
                                // timeout is the normal way a search with fewer replies finishes;
                                // one that found nothing reports null.
                                while (count-- > 0) {
                                    socket?.receive(packetReceive)
                                    // Decoded only for the log line below; parsing uses the raw
                                    // bytes.
                                    val result =
                                        String(packetReceive.data, packetReceive.offset, packetReceive.length)

                                    val realIp =
                                        packetReceive.address.toString().substring(1)

                                    fsLogger.debug("SprtNetworkSearcher result:$result  ip:$realIp")
                                    if (!ipList.contains(realIp)) {
                                        ipList.add(realIp)
                                        for (callback in printerInfCallbacks) {
                                            // Parses the whole buffer at fixed offsets, so the MAC
                                            // passed on comes from bytes 11 to 16 of the latest
                                            // reply.
                                            val printerInf =
                                                convertData(packetReceive.data)
                                            // With only this object registered, this call goes
                                            // straight to onXYPrinterInf, which calls onResult
                                            // with a one-element list for this printer.
                                            callback.onXYPrinterInf(
                                                realIp, printerInf.macStr
                                            )
                                        }
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                fsLogger.debug("SocketTimeoutException:${e.printStackTrace()}")
                                // Reports null only when no address was recorded. If some printers
                                // answered, they were already delivered, and the timeout ends the
                                // search silently.
                                if (ipList.isEmpty()) onXYPrinterInf(null, null)
                            }
                        } catch (e: Exception) {
                            // Any other failure, such as the bind or the send throwing, ends the
                            // search with onResult(null); printers delivered before the failure
                            // stay delivered.
                            e.printStackTrace()
                            fsLogger.debug("SprtNetworkSearcher ip error")
                            onSearchFinish()
                            onResultCallback.invoke(null)
                        } finally {
                            fsLogger.debug("socket?.close()")
                            // Closing in finally frees the local port for the next search, after
                            // success and after failure alike.
                            socket?.close()
                            this@withContext.cancel()
                        }
                    }
                }
            } else {
                // Runs the same broadcast and receive sequence without coroutines, for callers
                // that pass no scope. It differs only in not logging the timeout and not
                // cancelling a scope at the end.
                thread {
                    fsLogger.debug("SprtNetworkSearcher thread start")
                    var socket: DatagramSocket? = null
                    var ip: InetAddress? = null
                    try {
                        socket = DatagramSocket(Conts.LISTEN_PORT)
                        socket?.soTimeout = 1500
                        ip = InetAddress.getByName(Conts.BROADCAST_IP)
                        val data =
                            byteArrayOf(83, 80, 82, 84, 45, 73, 110, 102, 111, 114, 0, 0, 13)
                        //构建数据报包，用于发送
                        val packet = DatagramPacket(data, data.size, ip, Conts.SEND_LISTEN_PORT)
                        //发送广播数据
                        socket?.broadcast = true
                        socket?.send(packet)

                        Thread.sleep(100)
                        val dataReceive = ByteArray(1024)
                        val packetReceive = DatagramPacket(dataReceive, dataReceive.size)
                        try {
                            var count = 10
                            while (count-- > 0) {
                                socket?.receive(packetReceive)
                                val result =
                                    String(packetReceive.data, packetReceive.offset, packetReceive.length)

                                val realIp = packetReceive.address.toString().substring(1)
                                fsLogger.debug("SprtNetworkSearcher result:$result  ip:$realIp")

                                if (!ipList.contains(realIp)) {
                                    ipList.add(realIp)
                                    for (callback in printerInfCallbacks) {
                                        val printerInf =
                                            convertData(packetReceive.data)
                                        callback.onXYPrinterInf(
                                            realIp, printerInf.macStr
                                        )
                                    }
                                }
                            }
                        } catch (e: SocketTimeoutException) {
                            // As in the coroutine branch, null is reported only if no printer
                            // answered before the timeout.
                            if (ipList.isEmpty()) onXYPrinterInf(null, null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        fsLogger.debug("SprtNetworkSearcher ip error")
                        onSearchFinish()
                        onResultCallback.invoke(null)
                    } finally {
                        socket?.close()
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures in the setup above or in starting the background work. After null
            // is reported, the callback is reset to a no-op, so nothing more reaches that caller.
            e.printStackTrace()
            onSearchFinish()
            onResultCallback.invoke(null)
            onResultCallback = {}
        }
    }

    companion object {
        /**
         * 将byte数组转为十六进制字符串
         */
        private fun toHexString(byteArray: ByteArray?): String? {
            // Returns null for a null or empty array. Otherwise each byte becomes two hex digits
            // followed by a space, e.g. bytes 0x0A, 0xFF give "0a ff " with a trailing space.
            val hexString = StringBuilder("")
            if (byteArray == null || byteArray.isEmpty()) {
                return null
            }
            for (i in byteArray.indices) {
                // Masking with 0xFF maps a negative byte into 0..255, e.g. -1 becomes 255 and
                // prints as ff rather than ffffffff.
                val temp = byteArray[i].toInt() and 0xFF
                val hv = Integer.toHexString(temp)
                // Values below 16 give a single digit, so a leading 0 keeps every byte two
                // characters wide.
                if (hv.length < 2) {
                    hexString.append(0)
                }
                hexString.append(hv)
                hexString.append(" ")
            }
            return hexString.toString().lowercase(Locale.getDefault())
        }

        /**
         * 截取byte数组   不改变原数组
         *
         * @param src   原数组
         * @param begin 起始索引
         * @param count 长度
         * @return 截取后的数组
         */
        private fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray {
            // Copies count bytes starting at begin into a new array. System.arraycopy throws
            // IndexOutOfBoundsException if begin + count exceeds src.size, which the 1024-byte
            // receive buffer rules out for the offsets used below.
            val bs = ByteArray(count)
            System.arraycopy(src, begin, bs, 0, count)
            return bs
        }

        /**
         * 将byte数组转为实体类
         *
         * @param data 字节数组
         * @return XYPrinterInf实体
         */
        fun convertData(data: ByteArray): XYPrinterInf {
            fsLogger.debug("SprtNetworkSearcher convertData 收到消息")
            val p = XYPrinterInf()
            // Fields are taken at fixed offsets: bytes 11-16 for both macStr and macByte, 19-22
            // for ipByte, 23-26 for ymByte, 27-30 for maskByte and byte 33 for dHCPByet; the bytes
            // in between are skipped. onSearch reads only macStr.
            val mac = toHexString(subBytes(data, 11, 6))
            p.macStr = mac
            p.macByte = subBytes(data, 11, 6)
            p.ipByte = subBytes(data, 19, 4)
            p.ymByte = subBytes(data, 23, 4)
            p.maskByte = subBytes(data, 27, 4)
            p.dHCPByet = subBytes(data, 33, 1)
            return p
        }
    }

    /**
     * Turns one search outcome into an onResult call: a null address means nothing was found and
     * gives onResult(null), and an address gives a one-element list.
     */
    override fun onXYPrinterInf(ipStr: String?, deviceId: String?) {
        if (ipStr != null) {
            // An empty address also reports null, but unlike the null case it skips
            // onSearchFinish.
            if (ipStr.isEmpty()) {
                onResultCallback.invoke(null)
            } else {
                // Every found printer gets the same fixed type, brand, PaperWidth.W80, connected
                // status and network interface; only the address and the MAC string from the reply
                // vary.
                val printerInfo = Printer(
                    null,
                    deviceId,
                    "",
                    ipStr,
                    PrinterType.SMALL_TICKET.key,
                    PrinterBrand.SPRT.key,
                    PaperWidth.W80.key,
                    null,
                    PrinterStatus.CONNECT.key,
                    PrinterInterfaceType.NET.value,
                    ""
                )
                // onSearchFinish has an empty body, so this call and the others made before each
                // result have no effect.
                onSearchFinish()
                onResultCallback.invoke(arrayListOf(printerInfo))
            }
        } else {
            fsLogger.debug("SprtNetworkSearcher NO_DATA_FROM_PRINTER")
            onSearchFinish()
            onResultCallback.invoke(null)
        }
    }

    /**
     * 搜索结束时回调内容
     */
    private fun onSearchFinish() {

    }
}
