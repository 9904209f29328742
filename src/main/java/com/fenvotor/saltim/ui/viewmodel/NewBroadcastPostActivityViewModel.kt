/*
 * Gives the new broadcast post screen its resource service and holds no state.
 */
package com.fenvotor.saltim.ui.viewmodel

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import resources.ResourceService

@StabilityInferred(parameters = 0)
class NewBroadcastPostActivityViewModel (
    val resourceService: ResourceService
): ViewModel()
