package com.dalrerio.mail.desktop

/**
 * Asks for the mail's notes automatically when [auto] is set, the notes can be
 * asked for, automatic notes are on, the AI cap isn't reached and the robot
 * isn't quiet.
 */
suspend fun askMailNotesIfAuto(auto: Boolean, n: MailNotes) {
    // Every condition must hold; [auto] alone never triggers a request.
    if (auto && n.claude && Ai.autoNotesOn && !Ai.capReached && !Robot.quiet) {
        n.ask()
    }
}
