/*
 * Exercises the USB, network and driver searches of SearcherManager and the per-brand network
 * searchers. Network searches are watched from outside. udpBound reads the kernel's UDP tables to
 * tell whether a searcher holds its port: 9000 for XY, 5678 for MHT and 4567 for SPRT here.
 * announce waits for that port before making printer_device.py send a brand's announcement, and
 * the tests wait for the ports to be released to know a search has ended. Printers saved through
 * updateLocalPrinterInfo must be left out of each result, and a search that hears nothing or
 * cannot bind reports null.
 */
package com.talvilia.printer

import com.talvilia.printer.common.manager.searcher.ISearcherWithNetwork
import com.talvilia.printer.common.manager.searcher.SearcherManager
import com.talvilia.printer.facade.mht.net.MhtNetworkSearcher
import com.talvilia.printer.facade.sprt.net.SprtNetworkSearcher
import com.talvilia.printer.facade.xy.net.XYNetworkSearcher
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Whether a UDP socket of this machine is bound to the port (read from /proc, so nothing is bound here). */
fun udpBound(port: Int) = listOf("/proc/net/udp", "/proc/net/udp6").any { table ->
    File(table).takeIf { it.exists() }?.readLines()?.drop(1)
        ?.any { it.trim().split(Regex("\\s+"))[1].endsWith(":%04X".format(port)) } == true
}

/**
 * Throws IllegalStateException after 10 s. udpBound matches the port as 4 upper-case hex digits at
 * the end of the local address column, so 9000 is matched as :2328.
 */
fun awaitUdpBound(port: Int) {
    check(waitUntil { udpBound(port) }) { "nothing bound UDP $port" }
}

/**
 * A datagram sent before the searcher has bound would reach no socket, so the bind is awaited
 * first.
 */
fun announce(brand: String, port: Int, vararg options: String) {
    awaitUdpBound(port)
    val process = ProcessBuilder(listOf("python3", "${System.getProperty("stubs.dir")}/printer_device.py",
        "--announce", brand, "--to", "127.0.0.1:$port") + options).inheritIO().start()
    // Fails unless the announcer exits with status 0 within 10 s.
    check(process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0)
}

class SearchTest {
    /**
     * Referencing Library runs its registrations before the manager is fetched.
     */
    private val manager = Library.let { SearcherManager.getInstance() }

    @Test
    fun usbSearchFindsNewPrintersAndLeavesOutSavedOnes() {
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "NEW1", "--port", "USB401").use {
            StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "OLD1", "--port", "USB402").use {
                val saved = Library.printer("saved-usb", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W58, true,
                    Library.usbDeviceId("OLD1", "USB402"), "OLD1")
                manager.updateLocalPrinterInfo(listOf(saved))
                // Other tests' stubs may share the USB directory, so only ports starting with
                // USB40 are kept.
                val found = manager.doSearchByUsb().filter { it.deviceId!!.contains("USB40") }
                // The saved printer's device id equals the OLD1 stub's, so only NEW1 may be found.
                assertEquals(listOf(Library.usbDeviceId("NEW1", "USB401")), found.map { it.deviceId })
                // The stub's hardware id becomes the product name.
                assertEquals("NEW1", found[0].productName)
                assertEquals(PrinterBrand.XY.key, found[0].brandName)
                assertTrue(found[0].isUsbPrinter)
            }
        }
    }

    @Test
    fun networkSearchFindsEachBrandsPrinterAndLeavesOutSavedOnes() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // This stub answers the SPRT discovery, whereas the XY and MHT printers announce
        // themselves below.
        StubPrinter("--discover", "sprt", "--mac", "0a:0b:0c:0d:0e:0f").use {
            // Saves an MHT printer with device id MHT0002, so the MHT0002 announcement below must
            // be dropped.
            val saved = Printer(null, "MHT0002", "", "127.0.0.1", 1, PrinterBrand.MHT.key, "80mm", null, 1,
                PrinterInterfaceType.NET.value, "")
            manager.updateLocalPrinterInfo(listOf(saved))
            val latest = AtomicReference<List<Printer>>(emptyList())
            // The callback may fire more than once; only the latest list is kept.
            manager.doSearchByNetwork(scope) { latest.set(it.toList()) }
            announce("xy", 9000, "--ip", "127.0.0.6", "--mac", "00:1a:2b:3c:4d:ae")
            announce("mht", 5678, "--device-id", "MHT0002")
            // A datagram from another address that is not a printer's reply must neither add a
            // printer nor end the MHT search, since MHT0003 is announced after it.
            DatagramSocket(0, InetAddress.getByName("127.0.0.8")).use { // another device, no printer's reply
                it.send(DatagramPacket("HELLO".toByteArray(), 5, InetAddress.getByName("127.0.0.1"), 5678))
            }
            announce("mht", 5678, "--device-id", "MHT0003", "--ip", "127.0.0.7")
            // Network results carry the MAC in deviceId as lower-case hex bytes, each followed by
            // a space, and the IP in productName.
            val expected = setOf(
                Triple(PrinterBrand.XY.key, "00 1a 2b 3c 4d ae ", "127.0.0.6"),
                Triple(PrinterBrand.MHT.key, "MHT0003", "127.0.0.7"),
                Triple(PrinterBrand.SPRT.key, "0a 0b 0c 0d 0e 0f ", "127.0.0.1"))
            val found = { latest.get().map { Triple(it.brandName, it.deviceId, it.productName) }.toSet() }
            // Waits for the expected set and for all three ports to be free, which means every
            // searcher has ended. A timeout here is left for the assertions below to report.
            waitUntil { found() == expected && listOf(9000, 5678, 4567).none { udpBound(it) } }
            // Cancelled before asserting, so a failure does not leave searches running in the
            // scope.
            scope.cancel()
            assertEquals(expected, found())
            assertTrue(latest.get().all { it.isNetPrinter && it.isConnectStatus && it.isPaperWidth80 && it.isSmallTicket })
        }
    }

    @Test
    fun aSearcherThatCannotBindItsPortReportsNull() {
        // Holding port 9000 here keeps the XY searcher from binding it.
        DatagramSocket(9000).use {
            val result = CompletableFuture<List<Printer>?>()
            XYNetworkSearcher().onSearch(null) { result.complete(it) }
            assertNull(result.get(10, TimeUnit.SECONDS))
        }
    }

    @Test
    fun aSearchThatHearsNothingEndsWithNullAndASecondOneLeavesItRunning() {
        val searcher = SprtNetworkSearcher()
        val results = CopyOnWriteArrayList<List<Printer>?>()
        searcher.onSearch(null) { results.add(it) }
        awaitUdpBound(4567)
        // Starts a second search on the same searcher while the first still holds 4567.
        searcher.onSearch(null) { results.add(it) } // can't bind 4567 while the first search holds it
        // The first null comes from the second search, while the first search still holds the
        // port.
        assertTrue(waitUntil { results.size == 1 } && udpBound(4567))
        // Then the first search ends without replies, reports null and frees 4567.
        assertTrue(waitUntil { results.size == 2 && !udpBound(4567) })
        assertEquals(listOf(null, null), results.toList())
        // The XY and MHT searchers, with no printer around, also end with null and release their
        // ports.
        for ((other, port) in listOf<Pair<ISearcherWithNetwork, Int>>(XYNetworkSearcher() to 9000, MhtNetworkSearcher() to 5678)) {
            val result = CompletableFuture<List<Printer>?>()
            other.onSearch(null) { result.complete(it) }
            assertTrue(waitUntil { result.isDone && !udpBound(port) })
            assertNull(result.get())
        }
    }

    @Test
    fun driverSearchReportsOneDriverPrinterPerCupsQueue() {
        // lpstat -e prints one CUPS destination name per line, and the test needs at least one.
        val lpstat = ProcessBuilder("lpstat", "-e").start()
        val queues = lpstat.inputReader().readLines().filter { it.isNotBlank() }
        assertTrue(lpstat.waitFor() == 0 && queues.isNotEmpty(), "CUPS has no queue")
        var latest: List<Printer> = emptyList()
        manager.doSearchByDriver { latest = it.toList() }
        // Each queue name becomes the device id of one driver printer.
        assertEquals(queues.toSet(), latest.map { it.deviceId }.toSet())
        assertTrue(latest.all { it.isDriverPrinter })
        // a system whose CUPS can't be reached has no print service: the search ends empty
        val child = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp",
            System.getProperty("java.class.path"), NoDriverSearch::class.java.name).redirectErrorStream(true)
        // CUPS_SERVER has to be set before the JVM starts, so the search runs in a child JVM
        // pointed at localhost port 1.
        child.environment()["CUPS_SERVER"] = "localhost:1"
        val process = child.start()
        val out = process.inputReader().readText()
        // Waits up to 30 s for the child and checks the count it printed; the child's output is
        // shown on failure.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS) && out.contains("driver printers: 0"), out)
    }
}

/** The driver search in a JVM of its own, started by the test above. */
object NoDriverSearch {
    /**
     * Prints the size of the list handed to the callback, so the parent test can read it from
     * stdout.
     */
    @JvmStatic
    fun main(args: Array<String>) = Library.let { SearcherManager.getInstance() }.doSearchByDriver {
        println("driver printers: ${it.size}")
    }
}
