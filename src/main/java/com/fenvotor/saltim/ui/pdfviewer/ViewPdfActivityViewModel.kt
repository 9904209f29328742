/*
 * Holds the services the PDF viewer uses, plus the PDF password, across activity recreation.
 */
package com.fenvotor.saltim.ui.pdfviewer

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import app.attachments.FileService
import permissions.PermissionService
import services.DeviceService
import preferences.PreferenceService

@StabilityInferred(parameters = 0)
class ViewPdfActivityViewModel(
    val permissionService: PermissionService,
    val preferenceService: PreferenceService,
    val deviceService: DeviceService,
    val fileService: FileService
) : ViewModel() {

    /**
     * Null until loadPdf receives a password.
     */
    var password: String? = null

}
