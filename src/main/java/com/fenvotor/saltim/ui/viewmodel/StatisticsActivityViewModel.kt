/*
 * ViewModel with no state; it accepts a connection holder but keeps no reference to it.
 */
package com.fenvotor.saltim.ui.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import app.xmpp.support.XmppConnectionHolder

@StabilityInferred(parameters = 0)
class StatisticsActivityViewModel(
    xmppConnectionService: XmppConnectionHolder
) :ViewModel()
