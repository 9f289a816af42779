/*
 * Discovers MHT network printers by broadcasting a UDP query and turning each new replying address
 * into a Printer record. onSearch stores the caller's callback and registers this instance as a
 * listener. It then runs the blocking socket work on the IO dispatcher of the given scope, or on a
 * new thread. Each accepted reply goes to every listener, and this instance's onXYPrinterInf hands
 * a one-element list to the stored callback. That callback can fire once per printer found, or
 * once with null when nothing answers or setup fails.
 */
package com.talvilia.printer.facade.mht.net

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
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MhtNetworkSearcher: ISearcherWithNetwork, XYPrinterInfCallback {

    /**
     * Returns at once; results arrive later on the IO dispatcher or the search thread. A null
     * launchScope selects the plain-thread path, which repeats the same steps.
     */
    override fun onSearch(launchScope: CoroutineScope?, onResult: (List<Printer>?) -> Unit) {

        try {
            // Clearing first means each search starts fresh, so a printer seen in an earlier
            // search is reported again.
            printerInfCallbacks.clear()
            ipList.clear()
            printerInfCallbacks.add(this)
            onResultCallback = onResult
            if (launchScope != null) {
                launchScope.launch {
                    withContext(Dispatchers.IO) {
                        fsLogger.debug("MhtNetworkSearcher scope launch")
                        var socket: DatagramSocket? = null
                        try {
                            socket = DatagramSocket(Conts.LISTEN_PORT)
                            // Each receive waits at most 1500 ms. A timeout throws
                            // SocketTimeoutException, which ends the receive loop below.
                            socket?.soTimeout = 1500
                            val ip = InetAddress.getByName(Conts.BROADCAST_IP)
                            val data = Conts.UDP_FIND.toByteArray()
                            val packet = DatagramPacket(data, data.size, ip, Conts.LISTEN_PORT)
                            socket?.broadcast = true
                            socket?.send(packet)
                            Thread.sleep(50)
                            val dataReceive = ByteArray(1024)
                            val packetReceive = DatagramPacket(dataReceive, dataReceive.size)
                            try {
                                // Post-decrement tests 10 down to 1, so at most ten datagrams are
                                // read. If ten arrive before any timeout, the loop ends without
                                // reaching the timeout handler, which is the only place a null
                                // "nothing found" is sent.
                                var tryCount = 10
                                while (tryCount-- > 0) {
                                    socket?.receive(packetReceive)
                                    val result = String(
                                        packetReceive.data,
                                        packetReceive.offset,
                                        packetReceive.length
                                    )
                                    val realIp = packetReceive.address.toString().substring(1)

                                    fsLogger.debug("MhtNetworkSearcher result:$result  ip:$realIp")
                                    // Accepts each address once per search. The socket listens on
                                    // the port it broadcasts to, so it can hear its own query, and
                                    // a datagram equal to UDP_FIND is skipped.
                                    if (!ipList.contains(realIp) && result != Conts.UDP_FIND && result.contains(",")) {
                                        ipList.add(realIp)
                                        // the reply is comma-separated; its second field is the device id
                                        val split =
                                            result.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                                .toTypedArray()
                                        // For this instance the call delivers a result
                                        // immediately, before later replies are read.
                                        printerInfCallbacks.forEach {
                                            // A datagram without a comma is no printer's reply and
                                            // was skipped above.
                                            it.onXYPrinterInf(realIp, split[1])
                                        }
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                fsLogger.debug("SocketTimeoutException:${e.printStackTrace()}")
                                // Null is reported only when nothing was accepted before the
                                // timeout. If printers were already reported, the search ends
                                // silently.
                                if (ipList.isEmpty()) onXYPrinterInf(null, null)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            fsLogger.debug("MhtNetworkSearcher ip error")
                            // Failures while binding, resolving or sending land here and report
                            // null to the caller.
                            onSearchFinish()
                            onResultCallback?.invoke(null)
                        } finally {
                            fsLogger.debug("socket?.close()")
                            socket?.close()
                            cancel()
                        }
                    }
                }
            } else {
                // thread(true) starts the thread immediately. Unlike the coroutine path, it pauses
                // 100 ms after sending.
                thread(true) {
                    fsLogger.debug("MhtNetworkSearcher thread start")
                    var socket: DatagramSocket? = null
                    var ip: InetAddress? = null
                    try {
                        socket = DatagramSocket(Conts.LISTEN_PORT)
                        socket?.soTimeout = 1500
                        ip = InetAddress.getByName(Conts.BROADCAST_IP)
                        val data = Conts.UDP_FIND.toByteArray()
                        val packet = DatagramPacket(data, data.size, ip, Conts.LISTEN_PORT)
                        socket?.broadcast = true
                        socket?.send(packet)
                        Thread.sleep(100)
                        val dataReceive = ByteArray(1024)
                        val packetReceive = DatagramPacket(dataReceive, dataReceive.size)
                        try {
                            var tryCount = 10
                            while (tryCount-- > 0) {
                                socket?.receive(packetReceive)
                                val result = String(
                                    packetReceive.data,
                                    packetReceive.offset,
                                    packetReceive.length
                                )
                                val realIp = packetReceive.address.toString().substring(1)

                                fsLogger.debug("MhtNetworkSearcher result:$result  ip:$realIp")
                                if (!ipList.contains(realIp) && result != Conts.UDP_FIND && result.contains(",")) {
                                    ipList.add(realIp)
                                    // the reply is comma-separated; its second field is the device id
                                    val split =
                                        result.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                            .toTypedArray()
                                    printerInfCallbacks.forEach {
                                        it.onXYPrinterInf(realIp, split[1])
                                    }
                                }
                            }
                        } catch (_: SocketTimeoutException) {
                            if (ipList.isEmpty()) onXYPrinterInf(null, null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        fsLogger.debug("MhtNetworkSearcher ip error")
                        onSearchFinish()
                        onResultCallback?.invoke(null)
                    } finally {
                        socket?.close()
                    }
                }
            }
        } catch (e: Exception) {
            // Catches failures while launching the work. Only this path also clears the stored
            // callback.
            e.printStackTrace()
            onSearchFinish()
            onResultCallback?.invoke(null)
            onResultCallback = null
        }
    }

    /**
     * A null address means no printer replied and an empty one reports null. Any other address
     * becomes a Printer with the given deviceId and fixed values: small-ticket type, MHT brand,
     * W80 paper width, connected status and network interface.
     */
    override fun onXYPrinterInf(ipStr: String?, deviceId: String?) {

        if (ipStr != null) {
            if (ipStr.isEmpty()) {
                onResultCallback?.invoke(null)
            } else {
                val printerInfo = Printer(
                    null,
                    deviceId,
                    "",
                    ipStr,
                    PrinterType.SMALL_TICKET.key,
                    PrinterBrand.MHT.key,
                    PaperWidth.W80.key,
                    null,
                    PrinterStatus.CONNECT.key,
                    PrinterInterfaceType.NET.value,
                    ""
                )
                onSearchFinish()
                onResultCallback?.invoke(arrayListOf(printerInfo))
            }
        } else {
            fsLogger.debug("MhtNetworkSearcher NO_DATA_FROM_PRINTER")
            onSearchFinish()
            onResultCallback?.invoke(null)
        }
    }

    private fun onSearchFinish() {
    }

    /**
     * Replaced by each onSearch and read from the background work. A new search therefore
     * redirects results of a still-running one to the new callback.
     */
    private var onResultCallback: ((List<Printer>?) -> Unit)? = null

    /**
     * Public, so other listeners can be added after onSearch clears and refills it. Every entry
     * receives each accepted reply in list order.
     */
    val printerInfCallbacks: ArrayList<XYPrinterInfCallback> = arrayListOf()
    /**
     * Holds the addresses accepted in the current search. It deduplicates replies and decides
     * whether a timeout means nothing was found.
     */
    private val ipList: ArrayList<String> = arrayListOf()

}
