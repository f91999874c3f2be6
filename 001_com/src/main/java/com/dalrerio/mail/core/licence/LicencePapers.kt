/*
 * Draws two PDFs with a shared SimplePdf instance per call: a one-page pro forma invoice built
 * from a ProForma, and a fixed two-page blank application form. Both work top-down with a running
 * y coordinate that grows down the page; each block draws at the current y and then advances it so
 * the next block sits below. The invoice places the bill-to and details columns side by side, then
 * starts the item table below whichever column ends lower. Nested local functions in the form
 * share and mutate the enclosing y, so the order of the calls sets the layout.
 */
package com.dalrerio.mail.core.licence

import com.dalrerio.mail.core.text.SimplePdf

/**
 * Offline paperwork: a pro forma invoice (PDF) and a printable
 * licence-application form (PDF), drawn with [SimplePdf].
 */
object LicencePapers {

    /**
     * Left and right margins shared by both documents, giving a usable width of 499 (547 − 48).
     */
    private const val L = 48f
    private const val R = 547f

    // --- Pro forma invoice ----------------------------------------------------

    fun proFormaPdf(pf: ProForma): ByteArray {
        val p = SimplePdf()
        val seller = pf.seller

        p.box(0f, 0f, p.width, 92f, shade = 0.12f)
        p.text(L, 40f, seller.name, 20f, bold = true, shade = 1f)
        // Newlines in the address become commas and blank parts are dropped, so the address and
        // state print as one line.
        val sellerAddr = listOf(seller.address.replace('\n', ',').trim(), seller.state)
            .filter { it.isNotBlank() }.joinToString(", ")
        p.text(L, 58f, sellerAddr, 9f, shade = 0.85f)
        val sellerReg = listOf(seller.email, seller.phone,
            if (seller.gstin.isNotBlank()) "GSTIN ${seller.gstin}" else "")
            .filter { it.isNotBlank() }.joinToString("   ")
        p.text(L, 72f, sellerReg, 9f, shade = 0.85f)

        val title = "PRO FORMA INVOICE"
        // The title is right-aligned by hand: its bold 14pt width is subtracted from the right
        // margin, so the width must be measured with the same size and weight as the draw.
        p.text(R - p.width(title, 14f, true), 40f, title, 14f, bold = true, shade = 1f)
        p.text(R - p.width(pf.label, 11f), 58f, pf.label, 11f, shade = 1f)

        var y = 124f
        p.text(L, y, "BILL TO", 8f, bold = true, shade = 0.45f)
        p.text(330f, y, "DETAILS", 8f, bold = true, shade = 0.45f)
        y += 16f
        p.text(L, y, pf.buyerName, 11f, bold = true)
        // The bill-to column keeps its own cursor, yb, so it can grow independently of the details
        // column, which uses yd from the same starting y.
        var yb = y + 14f
        val billTo = buildList {
            // Splits on both newlines and commas and keeps at most four non-empty pieces, e.g. "1
            // Quay St,\nDock, , Area, Zone, Extra" gives "1 Quay St", "Dock", "Area", "Zone".
            addAll(pf.buyerAddress.split('\n', ',').map { it.trim() }.filter { it.isNotEmpty() }.take(4))
            add(listOf(pf.buyerState, pf.buyerCountry).filter { it.isNotBlank() }.joinToString(", "))
            if (pf.buyerGstin.isNotBlank()) add("GSTIN ${pf.buyerGstin}")
            if (pf.buyerEmail.isNotBlank()) add(pf.buyerEmail)
        }.filter { it.isNotBlank() }
        for (line in billTo) {
            p.text(L, yb, line, 9.5f)
            yb += 13f
        }

        // Details column: label left, value right.
        var yd = y
        // Rows whose value is blank are omitted, so an empty PO number leaves no label behind.
        val details = listOf(
            "Date" to Quote.day(pf.issued),
            "Valid until" to Quote.day(pf.validUntil),
            "Currency" to pf.currency,
            "Your application" to pf.clientRef,
            "Your order no." to pf.poNumber,
        ).filter { it.second.isNotBlank() }
        for ((k, v) in details) {
            p.text(330f, yd, k, 9.5f, shade = 0.4f)
            p.textRight(R, yd, v, 9.5f)
            yd += 14f
        }

        // The table starts below the taller column: with three bill-to lines yb = 154 + 39 = 193
        // and four details yd = 140 + 56 = 196, so y = 214.
        y = maxOf(yb, yd) + 18f
        p.box(L, y - 13f, R - L, 20f, shade = 0.92f)
        p.text(L + 6f, y, "Description", 9f, bold = true)
        p.textRight(370f, y, "Qty", 9f, bold = true)
        p.textRight(450f, y, "Per year", 9f, bold = true)
        p.textRight(R - 6f, y, "Amount", 9f, bold = true)
        y += 20f

        for (line in pf.lines) {
            // paragraph wraps the description at 260 wide and returns where it ended; that end,
            // not the row start, sets the next row, so long descriptions push later rows down.
            val end = p.paragraph(L + 6f, y, line.text, 260f, 9.5f)
            p.textRight(370f, y, line.quantity.toString(), 9.5f)
            // substringAfter(' ') keeps what follows the first space of the formatted money; if
            // there is no space the whole string is kept.
            p.textRight(450f, y, ProForma.money(pf.currency, line.unitMinor).substringAfter(' '), 9.5f)
            p.textRight(R - 6f, y, ProForma.money(pf.currency, line.amountMinor).substringAfter(' '), 9.5f)
            y = end + 2f
            p.line(L, y - 9f, R, y - 9f, width = 0.4f, shade = 0.85f)
            y += 4f
        }

        y += 6f
        // Totals, right-hand block.
        fun totalLine(label: String, value: String, bold: Boolean = false) {
            p.text(340f, y, label, if (bold) 11f else 9.5f, bold)
            p.textRight(R - 6f, y, value, if (bold) 11f else 9.5f, bold)
            y += if (bold) 18f else 15f
        }
        totalLine("Subtotal", ProForma.money(pf.currency, pf.subtotalMinor))
        for (tax in pf.taxes) {
            totalLine("${tax.label} ${tax.ratePercent}%", ProForma.money(pf.currency, tax.amountMinor))
        }
        // With no tax lines the invoice still shows an explicit "GST Nil" row.
        if (pf.taxes.isEmpty()) totalLine("GST", "Nil")
        // The rule is drawn just above the current y, separating the tax rows from the Total row
        // that follows.
        p.line(340f, y - 11f, R, y - 11f, width = 0.8f, shade = 0.3f)
        y += 2f
        totalLine("Total", pf.totalText, bold = true)

        // Amount in words.
        y = p.paragraph(L, y + 2f, Quote.words(pf.currency, pf.totalMinor), R - L, 9.5f, bold = true) + 10f

        // Pay-to panel.
        val bank = Quote.bankFor(pf)
        // The pay-to panel appears only when bankFor returns non-blank text.
        if (bank.isNotBlank()) {
            val rows = bank.split('\n').filter { it.isNotBlank() }
            // Height grows with the bank rows, e.g. three rows give 22 + 39 = 61.
            val boxH = 22f + rows.size * 13f
            p.box(L, y - 4f, R - L, boxH, shade = 0.96f, stroke = true)
            // The heading depends on the currency being exactly "INR".
            p.text(L + 10f, y + 10f,
                if (pf.currency == "INR") "PAY TO (INDIA)" else "PAY TO (CLIENTS ABROAD)",
                8f, bold = true, shade = 0.45f)
            var by = y + 24f
            for (row in rows) {
                p.text(L + 10f, by, row.trim(), 9.5f)
                by += 13f
            }
            y += boxH + 14f
        }

        for (note in pf.notes) {
            y = p.paragraph(L, y, note, R - L, 8.5f) + 2f
        }
        // The footer sits at a fixed position near the page bottom, independent of y.
        p.line(L, 800f, R, 800f, width = 0.4f, shade = 0.8f)
        p.text(L, 814f, "${seller.name} · ${seller.email}", 8f, shade = 0.45f)
        p.textRight(R, 814f, "Made with Eagle Mail", 8f)
        return p.bytes()
    }

    // --- Printable application form --------------------------------------------

    fun applicationFormPdf(): ByteArray {
        val p = SimplePdf()
        var y = 0f

        // Draws the page banner and resets y to 96, so it must follow newPage for page 2.
        fun header(page: Int) {
            p.box(0f, 0f, p.width, 70f, shade = 0.12f)
            p.text(L, 34f, "Eagle Mail licence application", 18f, bold = true, shade = 1f)
            p.text(L, 52f, "Harbourline Traders · info@harbourline.example · page $page of 2",
                9f, shade = 0.85f)
            y = 96f
        }

        fun section(title: String) {
            y += 8f
            p.box(L, y - 12f, R - L, 18f, shade = 0.92f)
            p.text(L + 6f, y, title, 9.5f, bold = true)
            y += 20f
        }

        // With sameRow the label and underline are drawn but y is not advanced, letting the next
        // field share the row.
        fun field(label: String, width: Float = R - L, x: Float = L, sameRow: Boolean = false) {
            p.text(x, y, label, 8f, shade = 0.4f)
            p.line(x, y + 16f, x + width, y + 16f, width = 0.5f, shade = 0.55f)
            if (!sameRow) y += 28f
        }

        fun pair(a: String, b: String) {
            // Two columns with a 16 gap: (499 − 16) / 2 = 241.5 each.
            val w = (R - L - 16f) / 2f
            field(a, width = w, x = L, sameRow = true)
            field(b, width = w, x = L + w + 16f)
        }

        fun ticks(label: String, options: List<String>) {
            p.text(L, y, label, 8f, shade = 0.4f)
            y += 14f
            var x = L
            for (opt in options) {
                p.box(x, y - 8f, 9f, 9f, shade = 1f, stroke = true)
                p.text(x + 13f, y, opt, 9f)
                // The next checkbox starts after box spacing, the option's 9pt width and an 18
                // gap.
                x += 14f + p.width(opt, 9f) + 18f
            }
            y += 20f
        }

        // Page 1
        header(1)
        // The intro paragraph's end plus 4 becomes the start for section A.
        y = p.paragraph(L, y,
            "Fill in every field marked *. Easier: use Apply for a licence in the Eagle Mail app, " +
            "or the Apply page on harbourline.example; both check your answers as you type. " +
            "Never write a password on this form.", R - L, 9f) + 4f

        section("A. Applicant")
        field("Legal name of the company or person *")
        pair("Trading name, if different", "Company registration number")
        pair("Country *", "State")
        field("Billing address *")
        pair("GSTIN (India; the India price needs a valid GSTIN)", "VAT or tax number (other countries)")

        section("B. Contact person (receives the licence and every renewal)")
        pair("Full name *", "Position *")
        pair("Email *", "Phone or WhatsApp")

        section("C. Who will use it *")
        ticks("Keep one", listOf("Personal", "Office", "Several offices under one Director",
            "Fleet", "Single vessel"))

        section("D. Plan")
        ticks("Plan *", listOf("Pro", "Business", "Enterprise (10 or more mailboxes)", "Vessel package"))
        ticks("Add-on", listOf("Network add-on (ship or office network)"))

        section("E. Mailboxes and devices")
        pair("Number of mailboxes *", "Number of devices (PCs and tablets, the Master included) *")
        field("Device codes of devices that will never reach the Master (optional)")

        section("F. What the licence is tied to")
        field("Company mail domain(s), e.g. yourcompany.com")
        field("Or exact addresses for Gmail, Yahoo or Hotmail users")

        // Page 2
        p.newPage()
        // Page 2 restarts the layout, since header resets y.
        header(2)
        section("G. Offices (several offices under one Director): one line each")
        p.text(L, y, "Office name | city | mail domain | mailboxes | devices | Director's office (yes/no)",
            8f, shade = 0.4f)
        y += 8f
        // Four blank ruled lines at 22 spacing for office rows; section H below repeats this with
        // five.
        repeat(4) {
            p.line(L, y + 14f, R, y + 14f, width = 0.5f, shade = 0.55f)
            y += 22f
        }
        y += 4f

        section("H. Vessels (fleet or vessel): one line each")
        p.text(L, y, "Vessel name | IMO number | flag | ship's mail domain or addresses | devices on board",
            8f, shade = 0.4f)
        y += 8f
        repeat(5) {
            p.line(L, y + 14f, R, y + 14f, width = 0.5f, shade = 0.55f)
            y += 22f
        }
        y += 4f

        section("I. Period and billing")
        ticks("Period *", listOf("1 year", "2 years"))
        pair("Wanted start date", "Purchase order number")
        ticks("Payment method", listOf("Bank transfer", "UPI (India)", "International wire"))

        section("J. Declarations (tick each) *")
        listOf(
            "The details on this form are correct.",
            "I may sign for the company named above.",
            "I accept the Eagle Mail licence terms.",
            "I understand mail keeps working after the end date, but admin features stop until renewal.",
        ).forEach { decl ->
            p.box(L, y - 8f, 9f, 9f, shade = 1f, stroke = true)
            p.text(L + 14f, y, decl, 9f)
            y += 16f
        }

        y += 6f
        field("Anything else we should know")
        // The signature and date fields share one row through pair.
        pair("Name and signature *", "Date *")

        y += 6f
        // The return value of this last paragraph is not needed, since nothing is drawn after it.
        p.paragraph(L, y, "Send the filled form to info@harbourline.example. We reply with a pro " +
            "forma invoice; the licence file follows once the payment has reached our bank.", R - L, 8.5f)

        return p.bytes()
    }
}
