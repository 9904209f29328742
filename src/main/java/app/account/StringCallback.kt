/*
 * Passes each string it receives to AccountVerifier.requestAccountVerification.
 */
package app.account

import app.xmpp.support.AccountVerifier

object StringCallback : Function1<String, Unit> {
    override fun invoke(p1: String) {
        AccountVerifier.requestAccountVerification(p1)
    }
}
