/*
 * Runs the library end to end from an app's side: it registers each brand's connector, output and
 * searcher, then searches USB and the network. It names and types the printers found and connects
 * them, then prints a receipt and a label list, prints test pages and opens the cash drawer before
 * it exits. Each callback is turned into a blocking wait on a CompletableFuture, so the steps run
 * in order on the main thread. The helpers connect and print share the printer's bind key, under
 * which ConnectorManager keeps the connection cache and OutputManager the output.
 */
package com.talvilia.printer.example

import com.talvilia.printer.common.manager.connector.ConnectorManager
import com.talvilia.printer.common.manager.connector.PrinterConnectorCache
import com.talvilia.printer.common.manager.searcher.SearcherManager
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
import com.talvilia.printer.migration.Align
import com.talvilia.printer.migration.Bold
import com.talvilia.printer.migration.Fontsize
import com.talvilia.printer.migration.PrintBuilder
import com.talvilia.printer.migration.PrintItem
import com.talvilia.printer.migration.PrintTag
import com.talvilia.printer.migration.entity.Printer
import com.talvilia.printer.migration.entity.getBindKey
import com.talvilia.printer.migration.print.PaperWidth
import com.talvilia.printer.migration.print.PrinterType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Bitmap
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/** The app's side of the library: register, search, connect, print, open the drawer. */
fun main() {
    SearcherManager.init()
    // Each brand registers all three parts. A brand left out here has no connector to connect
    // through, and ConnectTest expects such a printer to give ERROR.
    XyConnector.register(); XyOutput.register(); XySearcher.register()
    MhtConnector.register(); MhtOutput.register(); MhtSearcher.register()
    SprtConnector.register(); SprtOutput.register(); SprtSearcher.register()

    val searcher = SearcherManager.getInstance()
    searcher.updateLocalPrinterInfo(emptyList())
    val usb = searcher.doSearchByUsb()
    println("USB search: ${usb.map { "${it.brandName} ${it.productName} ${it.deviceId}" }}")
    var network: List<Printer> = emptyList()
    // The network search reports through a callback on the IO scope. The main thread sleeps three
    // seconds and then reads whatever list the callback last stored.
    searcher.doSearchByNetwork(CoroutineScope(Dispatchers.IO)) { network = it.toList() }
    Thread.sleep(3_000)
    println("Network search: ${network.map { "${it.brandName} ${it.deviceId} ${it.productName}" }}")

    // The user names each printer found and sets its type and paper width.
    val receipt = usb.first { !it.productName!!.contains("LABEL") }.apply {
        deviceName = "Front desk"; typeCode = PrinterType.SMALL_TICKET.key; paperWidth = PaperWidth.W58.key
    }
    // first throws NoSuchElementException when no product name contains LABEL, and the !! throws
    // on a USB printer with no product name. The receipt lookup above works the same way.
    val label = usb.first { it.productName!!.contains("LABEL") }.apply {
        deviceName = "Kitchen labels"; typeCode = PrinterType.LABEL.key; paperWidth = PaperWidth.W40_30.key
    }
    // connect blocks up to ten seconds per printer and returns the output that the later prints go
    // through.
    val receiptOutput = connect(receipt)
    val labelOutput = connect(label)

    // The logo is a blank 64 by 16 BMP that is removed when the JVM exits. It is passed to the
    // builder together with a Skia bitmap of the same size.
    val logo = File.createTempFile("logo", ".bmp").apply { deleteOnExit() }
    ImageIO.write(BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB), "bmp", logo)
    // The builder keeps its items in call order, and end closes the message. The print helper
    // passes the builder's messageId along with it.
    val ticket = PrintBuilder.newInstance("order-1")
        .bitmap(Bitmap().apply { allocN32Pixels(64, 16) }, logo, true)
        .text("Order 1", Align.center, Fontsize.large, Bold.bold)
        .line()
        .table(listOf(arrayOf<String?>("Item", "Qty", "Price"), arrayOf<String?>("Milk tea", "2", "18.00")))
        .keyValue("Total", "18.00")
        .emptyLine()
        .qrCode("https://example.com/order/1")
        .oneCode("ORDER-1")
        .end()
    // Blocks until the output reports a status. get throws TimeoutException if no status comes
    // within 30 seconds.
    println("Receipt: ${print(receiptOutput, ticket)}")
    // A label job is a list of tags, and each tag is printed as one label with its items in order.
    val tags = PrintBuilder.newInstance("labels-1").blockTagList {
        listOf(PrintTag().apply {
            printItems.add(PrintItem.text("Milk tea", Align.center, Fontsize.large))
            printItems.add(PrintItem.text("No sugar"))
        })
    }
    println("Label: ${print(labelOutput, tags)}")
    // The test page reports through the same callback adapter as print, so its status can be
    // awaited in the same way.
    val testPage = CompletableFuture<OutputStatus>()
    receiptOutput.printTest(result(testPage))
    println("Test page: ${testPage.get(30, TimeUnit.SECONDS)}")
    // openCashBox takes no callback, so only a log line follows it.
    receiptOutput.openCashBox()
    println("Cash drawer: opening")
    // No callback: a failure is shown to the user as a toast.
    labelOutput.printTest()
    // exitProcess ends the JVM together with any work still running, so the sleep gives the label
    // test page time first.
    Thread.sleep(3_000)
    exitProcess(0)
}

/**
 * isConnected reports its status only through the callback, and the future carries it to this
 * thread. get throws TimeoutException after ten seconds without a callback.
 */
private fun connect(printer: Printer) = CompletableFuture<Any>().let { connected ->
    ConnectorManager.getInstance().isConnected(printer) { connected.complete(it) }
    println("Connect ${printer.deviceName}: ${connected.get(10, TimeUnit.SECONDS)}")
    // The cast and both !! throw when the manager holds no cache or no output under this printer's
    // bind key.
    val cache = ConnectorManager.getInstance().getPrinterInstance(printer.getBindKey()!!) as PrinterConnectorCache
    OutputManager.getInstance().getOutputInstance(printer.getBindKey()!!, cache)!!
}

/**
 * Wraps the callback-based print in a blocking call. It returns the first status reported, or
 * throws after 30 seconds.
 */
private fun print(output: com.talvilia.printer.common.output.BasePrinterOutput<*>, builder: PrintBuilder) =
    CompletableFuture<OutputStatus>().also { output.print(builder.messageId, builder, result(it)) }.get(30, TimeUnit.SECONDS)

/**
 * complete keeps only the first value, so later callbacks on the same future leave the status
 * unchanged.
 */
private fun result(future: CompletableFuture<OutputStatus>) = object : IPrinterOutputResult {
    override fun onResult(message: PrintBuilder, status: OutputStatus) {
        future.complete(status)
    }
}
