/*
 * Finds XY printers on the local network by sending a UDP broadcast query and turning each reply
 * into a Printer. onSearch resets the listener list to this instance and stores the result
 * callback. It then runs one send-and-receive routine, either in a coroutine on the IO dispatcher
 * when a scope is given or on a new thread otherwise. Each reply longer than 33 bytes is parsed by
 * convertData and handed to every listener, and onXYPrinterInf here turns it into a one-element
 * result list. Both paths read the stored callback field, so a newer search redirects the results
 * of one still running.
 */
package com.talvilia.printer.facade.xy.net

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

class XYNetworkSearcher: ISearcherWithNetwork, XYPrinterInfCallback {
    /**
     * Set on each onSearch and read by both worker paths and by onXYPrinterInf. Only the outer
     * catch resets it to null.
     */
    private var onResultCallback : ((List<Printer>?) -> Unit)? = null

    /**
     * onSearch clears this list and adds this instance again, so any entries added before the call
     * are dropped.
     */
    val printerInfCallbacks: ArrayList<XYPrinterInfCallback> = ArrayList()
    override fun onSearch(launchScope: CoroutineScope?, onResult: (List<Printer>?) -> Unit) {
        try
        {
            printerInfCallbacks.clear();
            printerInfCallbacks.add(this);
            onResultCallback = onResult
            // Neither branch runs the search on the caller's thread, so onSearch returns at once
            // and results arrive only through the callback.
            if (launchScope != null){
                launchScope?.launch {
                    withContext(Dispatchers.IO) {
                        fsLogger.debug("XYNetworkSearcher scope launch")
                        var socket: DatagramSocket? = null
                        var replied = false
                        try {
                            // The socket binds the same port the query goes to, so it can receive
                            // its own broadcast; the UDP_FIND comparison below drops that echo. If
                            // the port is already bound, for example by a search still running,
                            // the catch below reports null.
                            socket = DatagramSocket(Conts.LISTEN_PORT)
                            // 设置接收超时时间1.5秒
                            socket?.soTimeout = 1500
                            val ip = InetAddress.getByName(Conts.BROADCAST_IP)
                            val data: ByteArray = Conts.UDP_FIND.toByteArray()
                            val packet = DatagramPacket(data, data.size, ip, Conts.LISTEN_PORT)
                            socket?.let {
                                // Broadcast is switched on before send so the datagram can go to a
                                // broadcast address.
                                it.broadcast = true
                            }
                            //发送UDP广播包
                            socket?.send(packet)
                            // convertData gets this whole 1024-byte array rather than a copy sized
                            // to the datagram. The length check below makes sure every offset it
                            // reads, up to 33, lies in the current reply.
                            val dataReceive = ByteArray(1024)
                            val packetReceive = DatagramPacket(dataReceive, dataReceive.size)
                            try {
                                //接收UDP广播返回的包（可能更换广播返回的包不同）
                                var tryTimes = 10
                                // The post-decrement tests the old value, so the body runs 10
                                // times (10 down to 1). Each receive waits up to 1.5 s, so a quiet
                                // network ends the search after 1.5 s through the timeout.
                                while (tryTimes-- >0){
                                    socket?.receive(packetReceive)
                                    // The parsing below reads fixed offsets up to 33, so shorter
                                    // datagrams are no reply and are skipped.
                                    val str = String(packetReceive.data, packetReceive.offset, packetReceive.length)
                                    if (str != Conts.UDP_FIND && packetReceive.length > 33){
                                        // Records that a printer answered, so a later timeout does
                                        // not also report a null result.
                                        replied = true
                                        // Each reply reaches every listener, and this instance's
                                        // handler invokes the callback once per reply. Three
                                        // printers therefore produce three one-element lists, not
                                        // one list of three.
                                        for (printerInfCallback in printerInfCallbacks) {
                                            printerInfCallback?.onXYPrinterInf(XYNetworkSearcher.convertData(packetReceive.data))
                                        }
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                fsLogger.debug("SocketTimeoutException:" + e.printStackTrace())
                                // Reports no printer only if nothing valid arrived; after replies,
                                // the timeout just ends the search.
                                if (!replied) onXYPrinterInf(null)
                            }
                        } catch (e:Exception) {
                            e.printStackTrace()
                            fsLogger.debug("XYNetworkSearcher ip error")
                            onSearchFinish()
                            // Any other failure, such as bind, address lookup or send, reports
                            // null to whichever callback is stored now.
                            onResultCallback?.invoke(null)
                        } finally {
                            fsLogger.debug("socket?.close()")
                            if (socket != null) {
                                // Closing the socket frees LISTEN_PORT for the next search.
                                socket?.close()
                            }
                            this.cancel()
                        }
                    }

                }
            }else{
                // The thread path allows 30 receives, against 10 in the coroutine path. A timeout
                // ends it, with a null result when no printer replied.
                thread(start = true, isDaemon = false, contextClassLoader = null, name = null, priority = -1) {
                    fsLogger.debug("XYNetworkSearcher thread start")
                    var socket: DatagramSocket? = null
                    var replied = false
                    try {
                        socket = DatagramSocket(Conts.LISTEN_PORT)
                        // 设置接收超时时间1.5秒
                        socket?.soTimeout = 1500
                        val ip = InetAddress.getByName(Conts.BROADCAST_IP)
                        val data: ByteArray = Conts.UDP_FIND.toByteArray()
                        val packet = DatagramPacket(data, data.size, ip, Conts.LISTEN_PORT)
                        socket?.let {
                            it.broadcast = true
                        }
                        //发送UDP广播包
                        socket?.send(packet)
                        val dataReceive = ByteArray(1024)
                        val packetReceive = DatagramPacket(dataReceive, dataReceive.size)
                        try {
                            //接收UDP广播返回的包（可能更换广播返回的包不同）
                            var tryTimes = 30
                            while (tryTimes-- >0){
                                socket?.receive(packetReceive)
                                val str = String(packetReceive.data, packetReceive.offset, packetReceive.length)
                                if (str != Conts.UDP_FIND && packetReceive.length > 33){
                                    replied = true
                                    // Same delivery as the coroutine path: one callback invocation
                                    // per valid reply.
                                    printerInfCallbacks.forEach {printerInfCallback->
                                        printerInfCallback?.onXYPrinterInf(XYNetworkSearcher.convertData(packetReceive.data))
                                    }
                                }
                            }
                        } catch (e: SocketTimeoutException) {
                            // 接收超时，结束本次搜索
                            if (!replied) onXYPrinterInf(null)
                        }
                    } catch (e:Exception) {
                        e.printStackTrace()
                        fsLogger.debug("XYNetworkSearcher ip error")
                        onSearchFinish()
                        onResultCallback?.invoke(null)
                    } finally {
                        if (socket != null) {
                            socket?.close()
                        }
                    }
                }
            }
        }catch (ex:Exception){
            // Catches only failures while starting the worker, since errors inside the worker are
            // handled there. Only this path clears the stored callback.
            ex.printStackTrace()
            onSearchFinish()
            onResultCallback?.invoke(null)
            onResultCallback = null
        }
    }

    companion object{
        /**
         * Reads fixed offsets from a reply: MAC at 11 to 16, IP at 19 to 22, and three 4-byte
         * fields at 23 and 27. The single byte at 33 goes to dHCPByet.
         */
        fun convertData(data: ByteArray): XYPrinterInf {
            // The caller has already checked that the datagram is longer than 33 bytes, so each
            // field below holds reply data.
            var p = XYPrinterInf()

            // macStr and macByte hold the same six bytes, first as hex text and then raw.
            p.macStr = toHexString(subBytes(data, 11, 6))
            p.macByte = subBytes(data, 11, 6)
            p.ipByte = subBytes(data, 19, 4)
            p.ymByte = subBytes(data, 23, 4)
            p.maskByte = subBytes(data, 27, 4)
            p.dHCPByet = subBytes(data, 33, 1)
            return p
        }


        /**
         * System.arraycopy throws if begin + count exceeds src.size. With the 1024-byte receive
         * buffer, the highest index read, 33, is always in range.
         */
        private fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray {
            val bs = ByteArray(count)
            System.arraycopy(src, begin, bs, 0, count)
            return bs
        }


        /**
         * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
         * digits followed by a space, for example bytes 0x00, 0x1B give "00 1b " with a trailing
         * space, and six MAC bytes give 18 characters.
         */
        private fun toHexString(byteArray: ByteArray?): String? {
            val hexString = StringBuilder("")
            if (byteArray == null || byteArray.isEmpty()) {
                return null
            }
            for (i in 0 until byteArray.size) {
                // Masking turns the signed byte into the range 0..255, so -1 becomes 255 and
                // prints "ff" rather than "ffffffff".
                val v: Int = byteArray[i].toInt() and 0xFF
                val hv = Integer.toHexString(v)
                // Single-digit values are padded, so 0x0A gives "a" and is written as "0a".
                if (hv.length < 2) {
                    hexString.append(0)
                }
                hexString.append(hv)
                hexString.append(" ")
            }

            return hexString.toString().lowercase(Locale.getDefault())
        }
    }

    internal fun onSearchFinish() {
    }

    /**
     * A null argument means no printer answered, and an empty ipString also gives a null result.
     * Any other reply becomes a connected NET printer of type SMALL_TICKET with width W80,
     * identified by the MAC text, which matches the NET entries in XyConnector and XyOutput.
     */
    override fun onXYPrinterInf(printer: XYPrinterInf?) {
        if (printer != null){
            var deviceId = printer.macStr
            var ipAddress = printer.ipString
            if (ipAddress.isEmpty()){
                onResultCallback?.invoke(null)
            }else{
                val printerInfo = Printer(null, deviceId , "", ipAddress, PrinterType.SMALL_TICKET.key, PrinterBrand.XY.key, PaperWidth.W80.key, null,
                    PrinterStatus.CONNECT.key, PrinterInterfaceType.NET.value, "")
                onSearchFinish()
                onResultCallback?.invoke(arrayListOf(printerInfo))
            }
        }else{
            fsLogger.debug("XYNetworkSearcher NO_DATA_FROM_PRINTER")
            onSearchFinish()
            onResultCallback?.invoke(null)
        }
    }

}
