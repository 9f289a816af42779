/*
 * Tests ConnectorManager, taken from getInstance and shared by all tests. They cover connecting
 * USB and network printers through the connector registered for each brand and type, and the
 * status each kind of fault gives. They also cover the cache kept per bind key, which follows a
 * rename and is removed on delete. Printers come from Library.printer and connect through
 * Library.connect. The devices are stub printers: USB ones under Library.usbDir with a hardware ID
 * and port, and network ones on loopback addresses. Each test uses its own names, ports and
 * addresses.
 */
package com.talvilia.printer

import com.talvilia.printer.common.manager.connector.ConnectStatus
import com.talvilia.printer.common.manager.connector.ConnectorManager
import com.talvilia.printer.common.manager.connector.PrinterConnectorCache
import com.talvilia.printer.facade.comm.PosNetConnector
import com.talvilia.printer.facade.comm.PosUsbConnector
import com.talvilia.printer.facade.comm.TsplUsbConnector
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectTest {
    private val manager = ConnectorManager.getInstance()

    /**
     * Returns null when no cache is kept under the name. The tests pass the device name, which the
     * rename test shows is the bind key.
     */
    private fun cache(name: String) = manager.getPrinterInstance(name) as PrinterConnectorCache?

    @Test
    fun usbAndNetworkPrintersConnectThroughTheirRegisteredConnectors() {
        // The stubs are nested so that all three devices stay up while the three printers connect.
        StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "XP80", "--port", "USB201").use {
            StubPrinter("--usb-dir", Library.usbDir.path, "--hardware-id", "XPL", "--port", "USB202").use {
                StubPrinter("--net", "127.0.0.2").use {
                    val receipt = Library.printer("c-usb", PrinterBrand.SPRT, PrinterType.SMALL_TICKET, PaperWidth.W80,
                        true, Library.usbDeviceId("XP80", "USB201"))
                    val label = Library.printer("c-label", PrinterBrand.MHT, PrinterType.LABEL, PaperWidth.W40_30,
                        true, Library.usbDeviceId("XPL", "USB202"))
                    val net = Library.printer("c-net", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W80,
                        false, "00 11 22 33 44 55 ", "127.0.0.2")
                    assertEquals(ConnectStatus.CONNECT_SUCCESS, Library.connect(receipt))
                    assertEquals(ConnectStatus.CONNECT_SUCCESS, Library.connect(label))
                    assertEquals(ConnectStatus.CONNECT_SUCCESS, Library.connect(net))
                    // The connector class follows type and link. A USB ticket printer gets
                    // PosUsbConnector, a USB label printer gets TsplUsbConnector, and a network
                    // printer gets PosNetConnector, across three brands.
                    assertTrue(cache("c-usb")!!.connector is PosUsbConnector)
                    assertTrue(cache("c-label")!!.connector is TsplUsbConnector)
                    assertTrue(cache("c-net")!!.connector is PosNetConnector)
                }
            }
        }
    }

    @Test
    fun faultsOfThePrinterInfoAndTheDeviceGiveTheirStatus() {
        // A printer of a brand with no registered connector gives ERROR.
        val unregistered = Library.printer("c-gb", PrinterBrand.GB, PrinterType.SMALL_TICKET, PaperWidth.W80, true, "x")
        assertEquals(ConnectStatus.ERROR, Library.connect(unregistered))
        val noBindKey = Library.printer("x", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W80, true, "x")
            .apply { deviceName = null }
        assertEquals(ConnectStatus.ERROR_PRINTER_INFO, Library.connect(noBindKey))
        // No stub serves hardware ID NONE on USB299, so the USB device is not found.
        val absent = Library.printer("c-absent", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W58, true,
            Library.usbDeviceId("NONE", "USB299"))
        assertEquals(ConnectStatus.ERROR_NOT_FOUND_USB_DEVICE, Library.connect(absent))
        val silent = Library.printer("c-silent", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W80, false,
            "mac", "127.0.0.9")
        assertEquals(ConnectStatus.CONNECT_FAILED, Library.connect(silent))
        val noIp = Library.printer("c-noip", PrinterBrand.XY, PrinterType.SMALL_TICKET, PaperWidth.W80, false, "mac")
        assertEquals(ConnectStatus.ERROR_PRINTER_INFO, Library.connect(noIp))
    }

    @Test
    fun theCacheFollowsTheBindKeyAndIsDeleted() {
        StubPrinter("--net", "127.0.0.3").use {
            val printer = Library.printer("c-old", PrinterBrand.SPRT, PrinterType.LABEL, PaperWidth.W40_30, false,
                "sprt-net", "127.0.0.3")
            assertEquals(ConnectStatus.CONNECT_SUCCESS, Library.connect(printer))
            val connector = cache("c-old")!!.connector
            // updatePrinterInfo with a new device name moves the cache. The old key then gives
            // null, and the new key holds the same connector with the updated printer.
            manager.updatePrinterInfo(printer.copy(deviceName = "c-new"))
            assertNull(cache("c-old"))
            assertEquals(connector, cache("c-new")!!.connector)
            assertEquals("c-new", cache("c-new")!!.printer.deviceName)
            // disconnect keeps the cache entry but releases the connector's printer instance. Only
            // deleteCache removes the entry.
            manager.disconnect(printer.copy(deviceName = "c-new"))
            assertNull(connector.getPrinterInstance())
            manager.deleteCache(printer.copy(deviceName = "c-new"))
            assertNull(cache("c-new"))
        }
    }
}
