package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.LowData
import com.dalrerio.mail.core.mail.OutgoingAttachment
import com.dalrerio.mail.core.plan.Feature
import com.dalrerio.mail.core.plan.PlanGate
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * Low-data mode on the desktop:
 *  - [network]/[onThisNetwork] remember which networks it is turned on for;
 *  - [shrink] recompresses photo attachments while it is active.
 */
object LowDataDesk {

    /** Whether the current plan allows low-data; false if that cannot be determined. */
    fun on(): Boolean = runCatching {
        PlanGate.allows(AppData.tier(), AppData.profile, Feature.LOW_DATA)
    }.getOrDefault(false)

    /**
     * The local network we are on, as the first three octets of the first site-local IPv4
     * address on an up, non-loopback, non-virtual interface. Empty when there is none, in
     * which case no per-network setting ever applies.
     */
    fun network(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress?.substringBeforeLast('.') ?: ""
    }.getOrDefault("")

    fun onThisNetwork(): Boolean {
        val net = network()
        return net.isNotEmpty() && MailPrefs.state.lowDataNets.contains(net)
    }

    fun setForThisNetwork(on: Boolean) {
        val n = network()
        // Off any site-local network there is nothing to key on, so the toggle is ignored.
        if (n.isEmpty()) return
        // Removing n before adding it means turning it on twice never stores the network twice.
        MailPrefs.update {
            it.copy(
                lowDataNets = if (on) it.lowDataNets - n + n else it.lowDataNets - n,
            )
        }
    }

    /** Is low-data actually in effect right now? */
    fun active(): Boolean = on() && (MailPrefs.state.lowData || onThisNetwork())

    /**
     * Shrink an attachment if low-data is active for it, photo-shaped, and the
     * re-encode actually lands smaller. Anything that fails to decode or
     * recompress is returned untouched.
     */
    fun shrink(a: OutgoingAttachment): OutgoingAttachment {
        if (!active() || !LowData.isPhoto(a.name, a.mime, a.bytes.size.toLong())) {
            return a
        }
        return runCatching {
            // ImageIO returns null for formats it cannot decode, which leaves the attachment as
            // is.
            val img = ImageIO.read(ByteArrayInputStream(a.bytes))
                ?: return@runCatching a
            // A null target means no resize; the image is still re-encoded as JPEG.
            val (w, h) = LowData.target(img.width, img.height) ?: (img.width to img.height)
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC,
            )
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // JPEG has no alpha: paint white first or transparency turns black.
            g.drawImage(img, 0, 0, w, h, Color.WHITE, null)
            g.dispose()
            val bo = ByteArrayOutputStream()
            // With no JPEG writer, next() throws and the untouched attachment comes back.
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            ImageIO.createImageOutputStream(bo).use { ios ->
                writer.output = ios
                writer.write(
                    null,
                    IIOImage(out, null, null),
                    writer.defaultWriteParam.apply {
                        // The quality setting below only takes effect in explicit mode; without it
                        // the writer rejects the call.
                        compressionMode = ImageWriteParam.MODE_EXPLICIT
                        compressionQuality = 0.8f
                    },
                )
            }
            // Release the writer's native resources once the stream is closed.
            writer.dispose()
            val bytes = bo.toByteArray()
            // Keep the original unless the re-encode is strictly smaller, even after scaling.
            if (bytes.size >= a.bytes.size) a
            else OutgoingAttachment(LowData.jpegName(a.name), "image/jpeg", bytes)
        }.getOrElse { a }
    }
}
