/*
 * Provides shared support for the tests. Library brings the library up once and wraps its
 * callback-based connect and print calls into blocking calls. StubPrinter runs printer_device.py,
 * which records the bytes it receives into a file. Blocking waits come from CompletableFuture
 * timeouts and from waitUntil, which polls a condition for up to 10 s; logOf captures stderr for
 * the same kind of wait. A test typically starts a StubPrinter, builds a Printer with
 * Library.printer, gets its output from Library.output and reads what the stub received with
 * bytes.
 */
package com.talvilia.printer

import com.talvilia.printer.common.manager.connector.ConnectStatus
import com.talvilia.printer.common.manager.connector.ConnectorManager
import com.talvilia.printer.common.manager.connector.PrinterConnectorCache
import com.talvilia.printer.common.manager.searcher.SearcherManager
import com.talvilia.printer.common.output.BasePrinterOutput
import com.talvilia.printer.common.output.IPrinterOutputResult
import com.talvilia.printer.common.output.OutputManager
import com.talvilia.printer.common.output.OutputStatus
import com.talvilia.printer.facade.mht.MhtConnector
import com.talvilia.printer.facade.mht.MhtOutput
import com.talvilia.printer.facade.mht.MhtSearcher
import com.talvilia.printer.facade.sprt.SprtConnector
import com.talvilia.printer.facade.sprt.SprtOutput
import com.talvilia.printer.facade.sprt.SprtSearcher
import com.talvilia.printer.facade.xy.XyConnector
import com.talvilia.printer.facade.xy.XyOutput
import com.talvilia.printer.facade.xy.XySearcher
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.entity.getBindKey
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterBrand
import com.talvilia.printer.migration.print.PrinterInterfaceType
import com.talvilia.printer.migration.print.PrinterStatus
import com.talvilia.printer.migration.print.PrinterType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The app's start-up, once per test run: the searcher manager and the three brands' registrations. */
object Library {
    /**
     * Runs once, the first time Library is referenced; each of the three brands registers its
     * connector, output and searcher.
     */
    init {
        SearcherManager.init()
        XyConnector.register(); XyOutput.register(); XySearcher.register()
        MhtConnector.register(); MhtOutput.register(); MhtSearcher.register()
        SprtConnector.register(); SprtOutput.register(); SprtSearcher.register()
    }

    /**
     * Needs PRINTER_USB_DIR to be set. The directory is created if missing and is passed to USB
     * stubs with --usb-dir.
     */
    val usbDir: File = File(System.getenv("PRINTER_USB_DIR")).apply { mkdirs() }

    /**
     * Builds a Printer marked as connected from the enums' keys; usb picks the USB or NET
     * interface value.
     */
    fun printer(name: String, brand: PrinterBrand, type: PrinterType, width: PaperWidth, usb: Boolean,
                deviceId: String?, ip: String? = null) =
        Printer(null, deviceId, name, ip, type.key, brand.key, width.key, null, PrinterStatus.CONNECT.key,
            (if (usb) PrinterInterfaceType.USB else PrinterInterfaceType.NET).value, "")

    /**
     * The backslashes are single in the result, so usbDeviceId("XP58", "USB101") gives
     * USBPRINT\XP58\7&1&0&USB101.
     */
    fun usbDeviceId(hardwareId: String, port: String) = "USBPRINT\\$hardwareId\\7&1&0&$port"

    /**
     * Blocks for the connector's status callback; get throws TimeoutException after 10 s if the
     * callback never comes.
     */
    fun connect(printer: Printer): ConnectStatus {
        val result = CompletableFuture<ConnectStatus>()
        ConnectorManager.getInstance().isConnected(printer) { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }

    /** Connects the printer and returns its output, as the app does before printing. */
    fun output(printer: Printer): BasePrinterOutput<*> {
        // The output lookup needs the connector cache, which exists only after a successful
        // connect. The !! fails for a printer that has no registered output.
        check(connect(printer) == ConnectStatus.CONNECT_SUCCESS)
        val cache = ConnectorManager.getInstance().getPrinterInstance(printer.getBindKey()!!) as PrinterConnectorCache
        return OutputManager.getInstance().getOutputInstance(printer.getBindKey()!!, cache)!!
    }

    /**
     * Blocks up to 30 s for the status the callback delivers.
     */
    fun print(output: BasePrinterOutput<*>, builder: PrintBuilder): OutputStatus {
        val result = CompletableFuture<OutputStatus>()
        output.print("task", builder, callback(result))
        return result.get(30, TimeUnit.SECONDS)
    }

    /**
     * Only the first status completes the future; later calls to complete are ignored.
     */
    fun callback(result: CompletableFuture<OutputStatus>) = object : IPrinterOutputResult {
        override fun onResult(message: PrintBuilder, status: OutputStatus) {
            result.complete(status)
        }
    }
}

/** Waits until [condition] holds, 10 s at most; returns whether it held. */
fun waitUntil(condition: () -> Boolean): Boolean {
    // The condition is tried before any sleep, so one that already holds returns at once;
    // otherwise it is polled every 50 ms.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() >= deadline) return false
        Thread.sleep(50)
    }
    return true
}

/** What the library logs while [block] runs and then until [until] holds for it (10 s at most). */
fun logOf(until: (String) -> Boolean = { true }, block: () -> Unit): String {
    val err = System.err
    val captured = ByteArrayOutputStream()
    // Auto-flush is on, so each write reaches the buffer at once; output from any thread during
    // this window is captured.
    System.setErr(PrintStream(captured, true, "UTF-8"))
    try {
        block()
        waitUntil { until(captured.toString("UTF-8")) }
    } finally {
        // Restored even if block throws.
        System.setErr(err)
    }
    // Read after restoring, so the result includes everything up to the moment until held or 10 s
    // passed.
    return captured.toString("UTF-8")
}

/** A printer_device.py process, the stand-in printer; its received bytes are read from [out]. */
class StubPrinter(vararg options: String) : AutoCloseable {
    /**
     * Passed to the script with --out, which writes the printer's incoming bytes to this file.
     */
    val out: File = Files.createTempFile("printer", ".bin").toFile()
    /**
     * stderr is merged into stdout, so the ready check below reads a single stream.
     */
    private val process = ProcessBuilder(
        listOf("python3", "${System.getProperty("stubs.dir")}/printer_device.py", "--out", out.path) + options
    ).redirectErrorStream(true).start()

    init {
        // Blocks until the script's first line arrives. If the script prints anything else first,
        // or exits so that the line is null, construction fails.
        check(process.inputReader().readLine() == "ready") { "printer_device.py did not start" }
    }

    /** What the printer received, once [until] holds for it (10 s at most). */
    fun bytes(until: (ByteArray) -> Boolean): ByteArray {
        // The file is read again after the wait, so the result may hold more bytes than the read
        // that satisfied until. After 10 s, whatever is there is returned.
        waitUntil { until(out.readBytes()) }
        return out.readBytes()
    }

    fun text(until: (String) -> Boolean): String = String(bytes { until(String(it, Charsets.UTF_8)) }, Charsets.UTF_8)

    override fun close() {
        // Stops the script, waits up to 5 s for it to exit, then removes the capture file.
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        out.delete()
    }
}
