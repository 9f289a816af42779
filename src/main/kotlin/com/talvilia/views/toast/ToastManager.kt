package com.talvilia.views.toast

import com.talvilia.logging.fsLogger
import java.awt.Color
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JWindow
import javax.swing.Timer

/**
 * Shows a short message to the user in a small window near the bottom of the screen, for a short
 * while; call it on the Swing main thread. Without a display the message is only logged.
 */
object ToastManager {
    private const val SHOW_MILLIS = 2500

    fun showToast(text: String) {
        fsLogger.debug("[toast] $text")
        // A JWindow cannot be created without a display, so headless runs stop here with only the
        // log line.
        if (GraphicsEnvironment.isHeadless()) return
        val window = JWindow()
        window.contentPane.add(JLabel(text).apply {
            isOpaque = true
            background = Color(0x33, 0x33, 0x33)
            foreground = Color.WHITE
            border = BorderFactory.createEmptyBorder(10, 16, 10, 16)
        })
        // pack() must run first so that width and height are known when the window is placed.
        window.pack()
        val screen = Toolkit.getDefaultToolkit().screenSize
        // Centred horizontally and placed 80 px above the bottom edge of the screen.
        window.setLocation((screen.width - window.width) / 2, screen.height - window.height - 80)
        window.isAlwaysOnTop = true
        window.isVisible = true
        // A one-shot timer disposes the window once, after 2.5 s.
        Timer(SHOW_MILLIS) { window.dispose() }.apply { isRepeats = false }.start()
    }
}
