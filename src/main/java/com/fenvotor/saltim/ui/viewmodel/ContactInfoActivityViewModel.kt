/*
 * Holds the last-active use case and the connection holder for the contact info screen. The
 * preference service is accepted but not stored.
 */
package com.fenvotor.saltim.ui.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import preferences.PreferenceService
import usecases.RequestLastActiveUseCase
import app.xmpp.support.XmppConnectionHolder

@StabilityInferred(parameters = 0)
class ContactInfoActivityViewModel(
    val requestLastActiveUseCase: RequestLastActiveUseCase,
    val xmppConnectionService: XmppConnectionHolder,
    preferenceService: PreferenceService
) : ViewModel()
