/*
 * Holds a fixed, read-only catalogue of email templates and hands them out by pack. Each entry in
 * ALL is built through t, which joins the pack's name and a short suffix into the template's id.
 * forPacks walks the requested packs in their given order and, for each one, keeps the entries of
 * ALL whose pack matches, in the order they are written in ALL. A pack listed twice yields its
 * templates twice, an empty list yields an empty result, and a pack with no entries adds nothing.
 * Brace placeholders and square-bracket fields are stored as plain text inside subjects and
 * bodies.
 */
package com.dalrerio.mail.core.templates

/**
 * Preset template library, grouped by [TemplatePack]. Users fill in the
 * bracketed fields.
 *
 * Bodies and subjects may use the placeholders {name} {me} {company} {ref}
 * {date} {vessel} {port} {ETA}.
 */
object TemplateLibrary {

    private const val SIGN = "\n\nBest regards,\n{me}\n{company}"
    /**
     * Closing block joined with + onto the end of a body. Its leading "\n\n" supplies the blank
     * line, so the body before it ends on its last sentence: "Thank you for considering my
     * request." + SIGN_KR gives "...request.\n\nKind regards,\n{me}\n{company}". In ALL it is
     * appended only to the EVERYDAY leave, thanks and apology bodies, while every other body
     * writes its closing inline, so editing this constant changes those three templates alone. Its
     * {me} and {company} stay as literal text, like the other placeholders.
     */
    private const val SIGN_KR = "\n\nKind regards,\n{me}\n{company}"

    // Templates grouped in the order of the requested packs.
    fun forPacks(packs: List<TemplatePack>): List<Template> =
        packs.flatMap { p -> ALL.filter { it.pack == p } }

    /**
     * Builds one library entry and derives its id as "lib-", then the pack's name in lower case,
     * then "-", then the suffix. If the pack's name is "SHIPPING_AGENCY" and the suffix is "pda",
     * the id is "lib-shipping_agency-pda". Suffixes repeat across packs: "cancel" appears under
     * EVERYDAY and BUNKER_TRADING, and "arrival" under three packs. The pack part therefore keeps
     * those ids apart, as long as pack names differ. Within each pack in ALL the suffixes are all
     * different. Kotlin's lowercase() uses the invariant locale, so the id does not change with
     * device language. Arguments reach Template by position as id, name, subject, body, pack, so a
     * swapped subject and body would still compile.
     */
    private fun t(pack: TemplatePack, id: String, name: String, subject: String, body: String) =
        Template("lib-${pack.name.lowercase()}-$id", name, subject, body, pack)

    /**
     * The headings only group entries for reading, because forPacks matches on each entry's pack
     * argument. An entry written under the wrong heading still lands in the pack it names, and its
     * place among same-pack entries sets its place in the list forPacks returns. A subject may be
     * empty, as the OFFICE "ack" entry shows. The VESSEL entries use {port} and {ETA} for the
     * current port and its ETA, whereas the other packs that name a port write "[port]" as a field
     * to fill by hand. Every VESSEL entry signs off as "Master, {vessel}" rather than with {me}
     * and {company}.
     */
    val ALL: List<Template> = listOf(
        // ==========================================================
        // EVERYDAY ADMIN
        // ==========================================================
        t(TemplatePack.EVERYDAY, "complaint", "Complaint about a product or service",
            "Complaint: [order or account number]",
            "Dear Sir/Madam,\n\n" +
            "I am writing to complain about [product or service], [order/account number], bought on [date].\n\n" +
            "The problem is: [describe briefly].\n\n" +
            "I would like you to [repair / replace / refund / explain] by [date]. I have attached [receipt, photos].\n\n" +
            "Please confirm receipt of this complaint and its reference number.\n\n" +
            "Yours faithfully,\n{me}"),
        t(TemplatePack.EVERYDAY, "refund", "Request a refund", "Refund request: [order number]",
            "Dear Sir/Madam,\n\n" +
            "Please refund [amount] for [order number], dated [date]. The reason is " +
            "[not delivered / faulty / cancelled within the allowed period].\n\n" +
            "Kindly credit the refund to the original payment method and confirm when it has been processed.\n\n" +
            "Yours faithfully,\n{me}"),
        t(TemplatePack.EVERYDAY, "cancel", "Cancel a subscription or service", "Cancellation: [account number]",
            "Dear Sir/Madam,\n\n" +
            "Please cancel my [subscription / service], account [number], with effect from [date], " +
            "and stop all further charges.\n\n" +
            "Kindly send written confirmation of the cancellation and any final amount due.\n\n" +
            "Yours faithfully,\n{me}"),
        t(TemplatePack.EVERYDAY, "leave", "Leave application", "Leave application: [dates]",
            "Dear {name},\n\n" +
            "I would like to apply for [number] days of [annual / sick / personal] leave from " +
            "[start date] to [end date], returning on [date].\n\n" +
            "[Colleague] has agreed to cover my urgent work, and I will hand over pending " +
            "items before I leave.\n\n" +
            "Thank you for considering my request." + SIGN_KR),
        t(TemplatePack.EVERYDAY, "thanks", "Thank you", "Thank you",
            "Dear {name},\n\n" +
            "Thank you very much for [your help / your time / the meeting]. I appreciate it.\n\n" +
            "Looking forward to staying in touch." + SIGN_KR),
        t(TemplatePack.EVERYDAY, "apology", "Apology", "Apologies",
            "Dear {name},\n\n" +
            "Please accept my apologies for [what happened]. [Brief explanation, without excuses.]\n\n" +
            "To put it right, I will [action] by [date].\n\n" +
            "Thank you for your understanding." + SIGN_KR),
        t(TemplatePack.EVERYDAY, "info", "Request information", "Request for information",
            "Dear Sir/Madam,\n\n" +
            "Could you please send me information about [subject], in particular:\n\n" +
            "1. [question]\n2. [question]\n\n" +
            "Thank you in advance.\n\n" +
            "Yours faithfully,\n{me}"),
        t(TemplatePack.EVERYDAY, "resign", "Resignation", "Resignation",
            "Dear {name},\n\n" +
            "Please accept this email as formal notice of my resignation from the position of " +
            "[position]. In line with my notice period, my last working day will be [date].\n\n" +
            "I will do everything I can to hand over my work smoothly. Thank you for the " +
            "opportunities I have had here.\n\n" +
            "Kind regards,\n{me}\n{company}"),

        // ==========================================================
        // OFFICE & GENERAL BUSINESS
        // ==========================================================
        t(TemplatePack.OFFICE, "ack", "Acknowledge receipt", "",
            "Dear {name},\n\nThank you for your email. We have received it and will revert shortly.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "meeting", "Request a meeting", "Meeting request: [topic]",
            "Dear {name},\n\nI would like to arrange a meeting to discuss [topic]. Would any of these times suit you?\n\n" +
            "- [day, date, time]\n- [day, date, time]\n\n" +
            "The meeting can be [in person at / by video call]. It should take about [30] minutes.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "followup", "Follow up", "Following up: [topic]",
            "Dear {name},\n\nI am following up on my email of [date] regarding [topic]. Could you please let us have your reply by [date]?\n\n" +
            "If you need anything further from our side, please let me know.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "rfq", "Request a quotation", "Request for quotation: [item]",
            "Dear {name},\n\nPlease quote your best price and terms for:\n\n" +
            "Item / service: [description]\nQuantity: [quantity]\nDelivery: [place, by date]\n\n" +
            "Kindly include price validity, payment terms, delivery time and any taxes or charges.\n\n" +
            "We look forward to your offer by [date].\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "quote", "Send a quotation", "Quotation {ref}",
            "Dear {name},\n\nThank you for your enquiry. Please find our quotation {ref} attached.\n\n" +
            "Price: [amount and currency]\nValidity: [days]\nPayment terms: [terms]\nDelivery: [time and place]\n\n" +
            "We would be glad to answer any questions.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "po", "Place an order", "Purchase order {ref}",
            "Dear {name},\n\nPlease find our purchase order {ref} attached for [items], as per your " +
            "quotation [number].\n\nKindly confirm acceptance, delivery date and your invoice details.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "delay", "Notify a delay", "Delay: {ref}",
            "Dear {name},\n\nWe regret to inform you that [item / work] for {ref} is delayed because of " +
            "[reason]. The new expected date is [date].\n\nWe apologise for the inconvenience and " +
            "will keep you updated.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "intro", "Introduce your company", "Introduction: {company}",
            "Dear {name},\n\nI am [position] at {company}. We provide [services] to [type of clients] in [region].\n\n" +
            "I would welcome the chance to discuss how we could support you. Could we arrange a " +
            "short call next week?\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "aftermeeting", "After a meeting: summary",
            "Summary of our meeting on [date]",
            "Dear {name},\n\nThank you for your time today. To summarise what we agreed:\n\n" +
            "1. [point] (owner: [name], by [date])\n2. [point] (owner: [name], by [date])\n\n" +
            "Please let me know if I have missed anything.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "ooo", "Out of office", "Out of office",
            "Dear Sender,\n\nThank you for your email. I am out of the office until [date] with " +
            "limited access to email.\n\nFor urgent matters please contact [name] at [email / phone].\n\n" +
            "I will reply on my return.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.OFFICE, "bankchange", "Confirm a bank change by phone",
            "Bank details change: verification",
            "Dear {name},\n\nFor security, we do not act on changes to bank details received by email. " +
            "We will call you on the number we already hold on record to confirm before any payment is made to the new account.\n\n" +
            "Thank you for your understanding.\n\nBest regards,\n{me}\n{company}"),

        // ==========================================================
        // ACCOUNTS & FINANCE - general, not shipping-specific
        // ==========================================================
        t(TemplatePack.ACCOUNTS, "invsent", "Send an invoice", "Invoice {ref}",
            "Dear {name},\n\nPlease find attached our invoice {ref} dated {date} for " +
            "[amount and currency], covering [description].\n\n" +
            "Payment is due by [date] to our account as shown on the invoice.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "invrcvd", "Invoice received", "Re: Invoice {ref}",
            "Dear {name},\n\nWe acknowledge receipt of your invoice {ref}. It is under process and " +
            "payment will be made as per the agreed terms.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "paid", "Payment made", "Payment advice: {ref}",
            "Dear {name},\n\nPayment of [amount and currency] against {ref} has been released today. " +
            "Please find the remittance advice attached.\n\nKindly confirm receipt once credited.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "remind1", "Payment reminder (first)",
            "Payment reminder: invoice {ref}",
            "Dear {name},\n\nThis is a friendly reminder that invoice {ref} for [amount and currency], " +
            "due on [date], remains unpaid.\n\nIf payment has already been made, please send us the " +
            "remittance details. Otherwise, we would appreciate settlement at your earliest convenience.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "remind2", "Payment reminder (final)",
            "Final reminder: overdue invoice {ref}",
            "Dear {name},\n\nDespite our earlier reminders, invoice {ref} for [amount and currency], " +
            "due on [date], is now [number] days overdue.\n\nPlease arrange payment within [7] days " +
            "of this email. If we do not receive payment or hear from you, we will have to " +
            "[suspend supplies / charge interest as per terms / take further action].\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "soa", "Send a statement of account",
            "Statement of account as of {date}",
            "Dear {name},\n\nPlease find attached your statement of account as of {date}, showing an " +
            "outstanding balance of [amount and currency].\n\nKindly check it and let us know of any " +
            "differences within [7] days.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "recon", "Ask for a reconciliation", "Account reconciliation",
            "Dear {name},\n\nOur records show a balance of [amount] on your account, while your statement " +
            "shows [amount]. Could you please send your ledger for the period [from] to [to] so we can " +
            "reconcile the difference?\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.ACCOUNTS, "taxcert", "Ask for a tax certificate",
            "Request for [TDS / VAT / withholding tax] certificate",
            "Dear {name},\n\nKindly send the [TDS / VAT / withholding tax] certificate for [period] " +
            "covering the deductions made on our invoices.\n\nThis is needed to close our accounts for the period.\n\n" +
            "Best regards,\n{me}\n{company}"),

        // ==========================================================
        // SHIPPING AGENCY
        // ==========================================================
        t(TemplatePack.SHIPPING_AGENCY, "pda", "Send a proforma DA",
            "Proforma DA: {vessel} at [port]",
            "Dear {name},\n\nThank you for your enquiry. Please find attached our proforma " +
            "disbursement account for {vessel} at [port], based on:\n\n" +
            "GRT/NRT: [ ]\nLOA: [ ]\nCargo and quantity: [ ]\nEstimated stay: [days]\n\n" +
            "Kindly remit [amount and currency] as advance funds before the vessel's arrival. " +
            "The final DA will follow with supporting vouchers.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIPPING_AGENCY, "appoint", "Confirm appointment as agent",
            "Appointment confirmed: {vessel} at [port]",
            "Dear {name},\n\nThank you for appointing us as [full / husbandry / protecting] agents " +
            "for {vessel} at [port], ETA [date].\n\n" +
            "Please send the vessel's pre-arrival documents (crew list, ship's particulars, last " +
            "ports, ISPS details) and advance funds as per our PDA.\n\n" +
            "We will keep you advised of the berthing prospects.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIPPING_AGENCY, "prearrival", "Ask the vessel for pre-arrival information",
            "{vessel}: pre-arrival information required",
            "Dear Captain,\n\nGood day. We are your agents at [port]. To arrange your arrival please send:\n\n" +
            "1. ETA, arrival drafts fore and aft\n" +
            "2. Crew list and passenger list\n" +
            "3. Last 10 ports of call and ISPS security level\n" +
            "4. Ship's particulars and certificates due to expire\n" +
            "5. Requirements: fresh water, provisions, crew change, spares, medical\n\n" +
            "Best regards,\n{me}\n{company}, as agents"),
        t(TemplatePack.SHIPPING_AGENCY, "arrival", "Vessel arrival notice",
            "{vessel}: arrival at [port]",
            "Dear {name},\n\nPlease note {vessel} arrived at [port] as follows:\n\n" +
            "Arrived pilot station / anchorage: [date, time LT]\n" +
            "NOR tendered: [date, time LT]\n" +
            "Arrival drafts: F [ ] A [ ]\n" +
            "ROB: IFO [ ] MGO [ ] FW [ ]\n\n" +
            "Berthing prospects: [date, time], subject to berth availability.\n\n" +
            "Best regards,\n{me}\n{company}, as agents"),
        t(TemplatePack.SHIPPING_AGENCY, "nor", "Notice of readiness",
            "{vessel}: Notice of Readiness",
            "To: [Charterers / Shippers / Receivers]\n\n" +
            "This is to notify you that {vessel} arrived at [port] on [date] at [time LT] " +
            "and is in all respects ready to [load / discharge] her cargo of [cargo] in " +
            "accordance with the terms of the charter party dated [date].\n\n" +
            "NOR tendered: [date, time LT]\n\n" +
            "Best regards,\n{me}\n{company}, as agents for the Master"),
        t(TemplatePack.SHIPPING_AGENCY, "lineup", "Daily position report",
            "{vessel}: daily report [date]",
            "Dear {name},\n\nPosition of {vessel} at [port] as of [time LT]:\n\n" +
            "Status: [at anchor / alongside berth / working cargo]\n" +
            "Cargo handled last 24 hours: [ ] MT\n" +
            "Total handled: [ ] MT, balance [ ] MT\n" +
            "Expected completion: [date, time]\n" +
            "Remarks / delays: [weather, shore stoppages, etc.]\n\nBest regards,\n{me}\n{company}, as agents"),
        t(TemplatePack.SHIPPING_AGENCY, "sailing", "Sailing report",
            "{vessel}: sailed from [port]",
            "Dear {name},\n\n{vessel} completed [loading / discharging] and sailed from [port] as follows:\n\n" +
            "Cargo completed: [date, time LT]\nDocuments on board: [date, time LT]\n" +
            "Pilot on board / all fast off: [date, time LT]\n" +
            "Sailing drafts: F [ ] A [ ]\nROB: IFO [ ] MGO [ ] FW [ ]\n" +
            "Next port: [port], ETA [date]\n\n" +
            "The statement of facts and final DA will follow.\n\nBest regards,\n{me}\n{company}, as agents"),
        t(TemplatePack.SHIPPING_AGENCY, "sof", "Send the statement of facts",
            "{vessel}: statement of facts at [port]",
            "Dear {name},\n\nPlease find attached the statement of facts for {vessel} at [port], signed by " +
            "the Master and [shippers / receivers], for your laytime calculation.\n\n" +
            "Kindly advise if you need any further documents.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIPPING_AGENCY, "fda", "Send the final DA",
            "{vessel}: final disbursement account at [port]",
            "Dear {name},\n\nPlease find attached our final disbursement account for {vessel} at [port] " +
            "with supporting vouchers.\n\nTotal expenses: [amount]\nAdvance received: [amount]\n" +
            "Balance [due to us / refundable to you]: [amount]\n\n" +
            "Kindly arrange settlement of the balance within [days].\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIPPING_AGENCY, "crew", "Crew change arrangements",
            "{vessel}: crew change at [port]",
            "Dear {name},\n\nWe confirm the crew change on {vessel} at [port] on [date]:\n\n" +
            "Joining: [names, ranks, nationality, flight details]\n" +
            "Signing off: [names, ranks, flight details]\n\n" +
            "Required before arrival: passport copies, seaman's books, visas or OK-to-board " +
            "letters, and travel tickets. Immigration, transport and hotel will be arranged by us.\n\n" +
            "Best regards,\n{me}\n{company}, as agents"),
        t(TemplatePack.SHIPPING_AGENCY, "husbandry", "Owners' matters (husbandry)",
            "{vessel}: owners' matters at [port]",
            "Dear {name},\n\nFor {vessel} at [port] we can arrange the following owners' items:\n\n" +
            "- Spares delivery: [details]\n- Provisions / fresh water: [quantity]\n" +
            "- Medical attendance: [crew member]\n- Cash to master: [amount]\n" +
            "- Garbage / sludge disposal: [quantity]\n\n" +
            "Please confirm which items to proceed with and send funds of [amount] in advance.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.SHIPPING_AGENCY, "eta", "Vessel ETA update",
            "{vessel}: revised ETA [port]",
            "Dear {name},\n\nPlease note the revised ETA of {vessel} at [port]: [date, time LT] " +
            "(previously [date, time]). Reason: [weather / speed / previous port delay].\n\n" +
            "We will keep you advised of any further change.\n\nBest regards,\n{me}\n{company}"),

        // ==========================================================
        // BUNKER TRADING - sales/trading side
        // ==========================================================
        t(TemplatePack.BUNKER_TRADING, "enquiry", "Enquiry to a supplier",
            "Bunker enquiry: {vessel} at [port]",
            "Dear {name},\n\nPlease offer your best price for:\n\n" +
            "Vessel: {vessel} (IMO [ ])\nPort / location: [port, berth or anchorage]\n" +
            "Delivery date: [dates]\nProduct and quantity: [VLSFO 0.5% / HSFO 3.5% / MGO 0.1%], [ ] MT\n" +
            "Specification: ISO 8217:[2017 / 2024], grade [RMG 380 / DMA]\n" +
            "Delivery: [barge / truck / pipeline]\nBuyer: [owners / charterers]\n\n" +
            "Kindly include delivery charges, payment terms and offer validity.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "offer", "Offer to a buyer",
            "Bunker offer: {vessel} at [port]",
            "Dear {name},\n\nThank you for your enquiry. We are pleased to offer as follows:\n\n" +
            "Vessel: {vessel} (IMO [ ])\nPort: [port]\nDelivery: [dates], by [barge / truck]\n" +
            "Product: [VLSFO 0.5%], ISO 8217:[2017] [RMG 380]\nQuantity: [ ] MT (+/- [5]% in buyer's option)\n" +
            "Price: USD [ ] per MT, delivered\n" +
            "Barging / other charges: [included / USD ]\n" +
            "Payment: [30] days from delivery, against invoice\nSupplier: [name]\n" +
            "Validity: [time] subject to reconfirmation\n\n" +
            "Our general terms and conditions apply.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "stem", "Order confirmation (stem)",
            "Bunker confirmation: {vessel} at [port]",
            "Dear {name},\n\nWe are pleased to confirm the following bunker stem:\n\n" +
            "Vessel: {vessel} (IMO [ ]), flag [ ]\nPort: [port]\nDelivery window: [dates]\n" +
            "Product and quantity: [ ] MT [VLSFO 0.5%], ISO 8217:[2017] [RMG 380]\n" +
            "Price: USD [ ] per MT delivered\n" +
            "Payment: [30] days from date of delivery\n" +
            "Buyer: [owners / operators / charterers], for account of the vessel and her owners\n" +
            "Supplier: [name]; local agent: [name, contact]\n\n" +
            "Please have the Master send the vessel's requirements and the agent's details 48 hours before arrival. " +
            "Our general terms and conditions apply.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "tomaster", "Delivery notice to the Master",
            "{vessel}: bunker delivery at [port]",
            "Dear Captain,\n\nPlease note the following bunker delivery has been arranged for your vessel:\n\n" +
            "Port: [port], delivery [date, time]\n" +
            "Product and quantity: [ ] MT [grade]\n" +
            "Barge / supplier: [name]\n\n" +
            "Please ensure:\n" +
            "1. A pre-delivery safety checklist is completed with the barge.\n" +
            "2. Representative samples are drawn by continuous drip at the vessel's manifold, " +
            "sealed and signed by both sides.\n" +
            "3. Tanks are sounded before and after delivery; any shortfall is noted on the BDN " +
            "or by letter of protest.\n" +
            "4. A copy of the BDN and the sample seal numbers are emailed to us after delivery.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "bdn", "Ask for the BDN and samples",
            "{vessel}: BDN and sample details",
            "Dear {name},\n\nPlease send a copy of the signed bunker delivery note for {vessel} " +
            "at [port] on [date], with:\n\n" +
            "- Quantity delivered (MT) and density at 15°C\n" +
            "- Sulphur content as stated\n" +
            "- Sample seal numbers (MARPOL, supplier's, vessel's)\n" +
            "- Any letter of protest issued\n\n" +
            "Thank you.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "shortclaim", "Quantity claim (short delivery)",
            "{vessel}: quantity claim, delivery of [date]",
            "Dear {name},\n\nThe vessel reports a short delivery for {vessel} at [port] on [date]:\n\n" +
            "BDN quantity: [ ] MT\nQuantity measured on board: [ ] MT\nShortfall: [ ] MT\n\n" +
            "The Master issued a letter of protest at the time of delivery (attached, with sounding records). " +
            "Please treat this as formal notice of a quantity claim and advise the supplier's proposal for settlement.\n\n" +
            "All rights reserved.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "qualclaim", "Quality claim (off-specification)",
            "{vessel}: quality claim, delivery of [date]",
            "Dear {name},\n\nThe fuel delivered to {vessel} at [port] on [date] (BDN [number]) was tested " +
            "by [laboratory] and found off-specification against ISO 8217:[2017]:\n\n" +
            "Parameter: [ ] result [ ], limit [ ]\n\nThe report is attached. Please treat this as formal " +
            "notice of a quality claim within the contract's time limit. We propose a joint test of the " +
            "sealed retained sample (seal [number]) and ask the supplier to advise their position.\n\n" +
            "The vessel is [using / not using] the fuel pending advice. All rights reserved.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "invoice", "Send the bunker invoice", "Invoice {ref}: {vessel} at [port]",
            "Dear {name},\n\nPlease find attached our invoice {ref} for the bunker delivery to {vessel} " +
            "at [port] on [date]:\n\n" +
            "Quantity: [ ] MT at USD [ ] per MT\nTotal: USD [ ]\nDue date: [date]\n\n" +
            "The signed BDN is attached. Payment is to be made to the account shown on the invoice; " +
            "we will never change our bank details by email.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "kyc", "KYC and sanctions declaration request",
            "KYC and sanctions compliance: [company]",
            "Dear {name},\n\nAs part of our compliance procedure, before we can confirm business we need the following:\n\n" +
            "1. Certificate of incorporation and trade licence\n" +
            "2. Registered address and the names of directors\n" +
            "3. Ultimate beneficial owners holding 25% or more\n" +
            "4. For each vessel: name, IMO, flag, registered owner, manager and operator\n" +
            "5. A written declaration that your company, its owners, directors and the vessels are not " +
            "listed on, owned or controlled by parties listed on, the OFAC, UN, EU or UK sanctions " +
            "lists, and that no cargo or fuel of sanctioned origin is involved\n" +
            "6. Bank name and the account holder's name (verified by phone, not email)\n\n" +
            "We screen all counterparties against these lists and may ask for more information. " +
            "Thank you for your cooperation.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "credit", "Ask for credit terms",
            "Credit application: [company]",
            "Dear {name},\n\nWe would like to apply for an open credit line of USD [ ] on [30] days " +
            "payment terms.\n\nAttached are our company documents, last audited accounts and trade references. " +
            "Please let us know if you need anything further.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.BUNKER_TRADING, "cancel", "Cancel a stem",
            "{vessel}: cancellation of bunker stem at [port]",
            "Dear {name},\n\nPlease note that the bunker stem for {vessel} at [port], confirmed on [date], " +
            "is cancelled because [reason].\n\nKindly confirm the cancellation and advise any charges " +
            "under the terms.\n\nBest regards,\n{me}\n{company}"),

        // ==========================================================
        // SHIP MANAGEMENT / MANNING - operators & managers
        // ==========================================================
        t(TemplatePack.SHIP_MANAGEMENT, "spares", "Spares requisition to a supplier",
            "{vessel}: spares requisition [number]",
            "Dear {name},\n\nPlease quote for the following spares for {vessel} (IMO [ ]):\n\n" +
            "Maker / model: [ ]\nSerial number: [ ]\nItems: [part number, description, quantity]\n\n" +
            "Required on board at [port] by [date]. Kindly state price, delivery time, origin and " +
            "whether the parts are genuine or equivalent.\n\nBest regards,\n{me}\n{company}, as managers"),
        t(TemplatePack.SHIP_MANAGEMENT, "service", "Service engineer attendance",
            "{vessel}: service engineer required at [port]",
            "Dear {name},\n\nWe require a service engineer to attend {vessel} at [port] on [date] for " +
            "[equipment and fault].\n\nPlease confirm the engineer's name, attendance cost, travel expenses " +
            "and the earliest date available. Our agents at the port are [name, contact].\n\n" +
            "Best regards,\n{me}\n{company}, as managers"),
        t(TemplatePack.SHIP_MANAGEMENT, "drydock", "Dry-dock enquiry to a shipyard",
            "{vessel}: dry-docking enquiry",
            "Dear {name},\n\nPlease quote for the [special survey / intermediate] dry-docking of {vessel}:\n\n" +
            "Type / DWT / LOA / built: [ ]\nPlanned window: [dates]\nClass: [society]\n" +
            "Main items: hull blasting and painting, sea valves, propeller polishing, [others as " +
            "per attached specification]\n\nKindly include the dock period, daily rates and the yard's " +
            "availability.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "crewjoin", "Joining instructions to a seafarer",
            "Joining instructions: {vessel} at [port]",
            "Dear {name},\n\nYou are to join {vessel} as [rank] at [port] on [date].\n\n" +
            "Flight: [details]\nPort agent: [name, phone]\n" +
            "Documents to carry: passport, seaman's book, CoC and endorsements, medical certificate, " +
            "STCW certificates, yellow fever certificate, visa or OK-to-board letter\n\n" +
            "Please confirm receipt and that all your documents are valid for at least six months.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "crewrelief", "Crew relief plan to a manning agent",
            "{vessel}: crew relief [month]",
            "Dear {name},\n\nPlease propose suitable candidates for {vessel} to join at [port] around " +
            "[date]:\n\n" +
            "[Rank]: [requirements: vessel type experience, CoC, visas]\n" +
            "[Rank]: [ ]\n\n" +
            "Kindly send CVs, document copies and availability for our approval.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "psc", "Port state control inspection report",
            "{vessel}: PSC inspection at [port]",
            "Dear {name},\n\nPlease note {vessel} underwent a port state control inspection by " +
            "[MoU / authority] at [port] on [date].\n\nResult: [no deficiencies / deficiencies / detention]\n" +
            "Deficiencies: [code, description, action required]\n" +
            "Corrective actions and target dates: [ ]\n\n" +
            "The report is attached. We will confirm closure of each item.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "incident", "Incident notification",
            "URGENT: {vessel} incident report",
            "Dear {name},\n\nWe regret to report an incident on {vessel}:\n\n" +
            "Date / time (UTC): [ ]\nPosition: [ ]\nNature: [ ]\n" +
            "Injuries / pollution / damage: [ ]\nCurrent status and actions taken: [ ]\n\n" +
            "Flag, class and P&I have been [notified / will be notified]. We will send updates as the " +
            "situation develops.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "owners", "Monthly report to owners",
            "{vessel}: monthly management report [month]",
            "Dear {name},\n\nPlease find attached the monthly report for {vessel} for [month]:\n\n" +
            "- Operations and employment: [ ]\n- Technical condition and defects: [ ]\n" +
            "- Crew matters: [ ]\n- HSEQ, inspections and audits: [ ]\n" +
            "- Running costs against budget: [ ]\n\nWe remain at your disposal for any questions.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "funds", "Request for running-cost funds",
            "{vessel}: funds request for [month]",
            "Dear {name},\n\nPlease remit USD [ ] as running-cost funds for {vessel} for [month], " +
            "as per the attached budget breakdown (crew wages, stores, spares, lubes, insurance, " +
            "management fee).\n\nKindly remit by [date] to our account as per the management agreement; " +
            "we never change bank details by email.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.SHIP_MANAGEMENT, "class", "Class survey request",
            "{vessel}: class survey at [port]",
            "Dear {name},\n\nPlease arrange a surveyor to attend {vessel} (IMO [ ], class no. [ ]) " +
            "at [port] on [date] for [annual / intermediate / occasional survey, condition of class].\n\n" +
            "Our agents are [name, contact]. Please confirm attendance and the surveyor's name.\n\n" +
            "Best regards,\n{me}\n{company}"),

        // ==========================================================
        // CHARTERING / VESSEL OPERATIONS
        // ==========================================================
        t(TemplatePack.CHARTERING, "cargo", "Cargo enquiry to brokers",
            "Cargo: [quantity] [cargo] [load port] / [discharge port]",
            "Dear {name},\n\nWe have the following cargo for your best tonnage:\n\n" +
            "Cargo: [ ] MT [cargo] +/- [10]% in owners' option\n" +
            "Load port: [port]; discharge port: [port]\n" +
            "Laycan: [dates]\n" +
            "Load / discharge rates: [ ] / [ ] MT per day SHINC\n" +
            "Freight idea: USD [ ] per MT\nCommission: [3.75]% total\nCharterers: [name]\n\n" +
            "Please offer suitable vessels with full description.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.CHARTERING, "tonnage", "Open tonnage", "Open: {vessel} [port] [date]",
            "Dear {name},\n\nPlease note our vessel open:\n\n" +
            "{vessel} (IMO [ ]), [DWT] DWT, built [year], flag [ ]\n" +
            "Open: [port], [date]\n" +
            "Gear: [ ]\n" +
            "Intentions: [area / cargo]\n\nPlease propose suitable cargoes.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.CHARTERING, "recap", "Fixture recap",
            "Recap: {vessel} / [charterers] C/P [date]",
            "Dear {name},\n\nWe are pleased to recap the fixture concluded today:\n\n" +
            "Vessel: {vessel} (IMO [ ])\nCharterers: [ ]\nCargo: [ ]\n" +
            "Load / discharge: [ ]\nLaycan: [ ]\nFreight / hire: [ ]\n" +
            "Laytime / demurrage: [ ]\nCommission: [ ]\n" +
            "Other terms: as per [pro forma C/P], with logical amendments\n\n" +
            "Please confirm the recap is in order.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.CHARTERING, "voyinstr", "Voyage instructions to the Master",
            "{vessel}: voyage instructions",
            "Dear Captain,\n\nPlease find below your voyage instructions under the charter party dated [date]:\n\n" +
            "Load port: [port], agents [name, contact]\nCargo: [ ] MT [cargo]\n" +
            "Discharge port: [port], agents [name, contact]\n" +
            "Speed / consumption: [as per C/P]\n" +
            "NOR: to be tendered on arrival as per C/P\n" +
            "Reports: daily noon report to [email]\n\n" +
            "Please acknowledge receipt.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.CHARTERING, "hire", "Hire payment advice", "{vessel}: hire payment [number]",
            "Dear {name},\n\nWe have today remitted hire payment no. [ ] for {vessel}, period [from] to [to]:\n\n" +
            "Gross hire: USD [ ]\nLess commission / off-hire / owners' expenses: USD [ ]\n" +
            "Net remitted: USD [ ]\n\nThe hire statement is attached.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.CHARTERING, "offhire", "Off-hire notice", "{vessel}: off-hire notice",
            "Dear {name},\n\nPlease note {vessel} has been off-hire from [date, time UTC] because of " +
            "[breakdown / deficiency], as reported by the Master. We will advise when she is back on hire, and the time and bunkers consumed will be deducted from hire.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.CHARTERING, "demurrage", "Demurrage claim", "{vessel}: demurrage claim at [port]",
            "Dear {name},\n\nPlease find attached our laytime calculation for {vessel} at [port], " +
            "with the NOR and statement of facts.\n\n" +
            "Laytime allowed: [ ]\nTime used: [ ]\nTime on demurrage: [ ] at USD [ ] per day\n" +
            "Demurrage due: USD [ ]\n\nKindly arrange payment within [30] days.\n\n" +
            "Best regards,\n{me}\n{company}"),

        // ==========================================================
        // TRADING / EXPORT-IMPORT
        // ==========================================================
        t(TemplatePack.TRADING, "pi", "Send a proforma invoice", "Proforma invoice {ref}",
            "Dear {name},\n\nPlease find attached our proforma invoice {ref}:\n\n" +
            "Goods: [description, HS code]\nQuantity: [ ]\nPrice: [amount] [Incoterm 2020, place]\n" +
            "Payment: [advance / LC at sight / CAD]\nShipment: [date] from [port] to [port]\n" +
            "Validity: [date]\n\nPlease confirm the order and send your purchase order.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.TRADING, "lc", "Letter of credit request",
            "Letter of credit for {ref}",
            "Dear {name},\n\nPlease arrange an irrevocable letter of credit for {ref} with these details:\n\n" +
            "Beneficiary: {company}, [address]\n" +
            "Advising bank: [bank, SWIFT]\nAmount: [ ] [currency]\n" +
            "Latest shipment: [date]; expiry: [date] at [place]\n" +
            "Partial shipment / transhipment: [allowed / not allowed]\n" +
            "Documents: commercial invoice, packing list, bill of lading, certificate of origin, [others]\n\n" +
            "Kindly send us the draft for checking before issue.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.TRADING, "si", "Shipping instructions", "Shipping instructions: {ref}",
            "Dear {name},\n\nPlease find our shipping instructions for {ref}:\n\n" +
            "Shipper: [ ]\nConsignee: [ ]\nNotify party: [ ]\n" +
            "Port of loading / discharge: [ ] / [ ]\n" +
            "Goods and marks: [ ]\n" +
            "Freight: [prepaid / collect]\nB/L: [original / telex release / sea waybill]\n\n" +
            "Please send the draft B/L for approval before issue.\n\n" +
            "Best regards,\n{me}\n{company}"),
        t(TemplatePack.TRADING, "docs", "Shipping documents sent", "Shipping documents: {ref}",
            "Dear {name},\n\nThe goods under {ref} were shipped on [date] on [vessel], B/L [number], " +
            "ETA [port] [date].\n\n" +
            "Copies of the invoice, packing list, B/L and certificate of origin are attached. The originals were " +
            "sent [through the bank / by courier, tracking number].\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.TRADING, "arrival", "Goods arrival and clearance", "Arrival of goods: {ref}",
            "Dear {name},\n\nWe confirm the goods under {ref} arrived at [port] on [date]. Customs " +
            "clearance is [in progress / completed], and delivery to [place] is planned for [date].\n\n" +
            "Please let us know of any special delivery instructions.\n\nBest regards,\n{me}\n{company}"),
        t(TemplatePack.TRADING, "kyc", "KYC request for a new buyer or supplier",
            "Company documents for our records",
            "Dear {name},\n\nBefore starting business, please send:\n\n" +
            "1. Certificate of incorporation and trade licence\n" +
            "2. Registered address and directors' names\n" +
            "3. Ultimate beneficial owners holding 25% or more\n" +
            "4. A declaration that your company and its owners are not on the OFAC, UN, EU or UK " +
            "sanctions lists and the goods are not of sanctioned origin or destination\n\n" +
            "Thank you for your cooperation.\n\nBest regards,\n{me}\n{company}"),

        // ==========================================================
        // VESSEL OPERATIONS / MASTER & BRIDGE - for seafarers
        // ==========================================================
        t(TemplatePack.VESSEL, "noon", "Noon report", "{vessel}: noon report {date}",
            "Good day,\n\nNoon report for {vessel}, voyage [ ], {date}:\n\n" +
            "Position: [lat] / [long]\nCourse / speed: [ ] / [ ] kn\n" +
            "Distance run since last noon: [ ] nm\nDistance to go: [ ] nm\n" +
            "ETA {port}: {ETA}\nWeather / sea: [ ]\n" +
            "ROB fuel / diesel / fresh water: [ ] / [ ] / [ ] MT\n" +
            "Consumption last 24 h: [ ] MT\n\n" +
            "Remarks: nil\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "arrival", "Arrival report", "{vessel}: arrival {port}",
            "Good day,\n\n{vessel} arrived {port}:\n\n" +
            "End of sea passage: [date, time LT]\nAnchored / all fast: [date, time LT]\n" +
            "NOR tendered: [date, time LT]\nROB fuel / diesel / fresh water: [ ] / [ ] / [ ] MT\n" +
            "Draft fwd / aft: [ ] / [ ] m\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "departure", "Departure report", "{vessel}: departure {port}",
            "Good day,\n\n{vessel} departed {port}:\n\n" +
            "All cast off: [date, time LT]\nCommenced sea passage: [date, time LT]\n" +
            "Cargo on board: [ ] MT [cargo]\nDraft fwd / aft: [ ] / [ ] m\n" +
            "ROB fuel / diesel / fresh water: [ ] / [ ] / [ ] MT\n" +
            "Next port: [port], ETA {ETA}\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "eta", "ETA notice", "{vessel}: ETA {port} {ETA}",
            "Dear {name},\n\nPlease note {vessel} ETA {port} {ETA}, weather and current permitting.\n\n" +
            "Requirements on arrival: [pilot / berth / fresh water / provisions / none].\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "nor", "Notice of readiness", "{vessel}: notice of readiness {port}",
            "To: [charterers / shippers / receivers]\n\n" +
            "This is to notify you that {vessel}, under my command, arrived at {port} on [date, " +
            "time LT] and is in all respects ready to [load / discharge] her cargo of [cargo] in " +
            "accordance with the terms of the charter party dated [date].\n\n" +
            "Master, {vessel}\n\nAccepted on: [date, time]   By: [ ]"),
        t(TemplatePack.VESSEL, "defect", "Defect report", "{vessel}: defect report [equipment]",
            "Dear {name},\n\nPlease note the following defect on {vessel}:\n\n" +
            "Equipment: [ ]\nFound on: [date]\nDescription: [ ]\n" +
            "Effect on operation / safety: [ ]\nTemporary measures taken: [ ]\n" +
            "Spares or service needed: [ ]\n\nKindly advise.\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "stores", "Stores and provisions requisition", "{vessel}: requisition for {port}",
            "Dear {name},\n\nPlease arrange supply of the attached requisition [number] to {vessel} at " +
            "{port}, ETA {ETA}.\n\nUrgent items: [ ]\n\nKindly confirm supplier, delivery time " +
            "and cost before delivery.\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "crewchange", "Crew change request", "{vessel}: crew change at {port}",
            "Dear {name},\n\nPlease arrange crew change at {port}, ETA {ETA}:\n\n" +
            "Signing off: [rank, name, reason]\nSigning on: [rank, name]\n\n" +
            "Kindly confirm travel, visas and agent's arrangements in good time.\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "bunkers", "Bunker ROB and requirement", "{vessel}: bunker ROB and requirement",
            "Dear {name},\n\nROB on {date}: fuel [ ] MT, diesel [ ] MT, lubes [ ] L.\n\n" +
            "Requirement at {port}: fuel [ ] MT, diesel [ ] MT, lubes [ ] L, to keep a safe margin " +
            "for the next voyage.\n\nPlease confirm supplier and delivery time.\n\nMaster, {vessel}"),
        t(TemplatePack.VESSEL, "masterack", "Master's acknowledgement of instructions",
            "Re: {ref} acknowledged",
            "Dear {name},\n\nI acknowledge receipt of your instructions {ref} and will comply. " +
            "[Any remark.]\n\nMaster, {vessel}")
    )
}
