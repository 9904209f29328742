package ui.dialogs

// Resolves a string resource through the dialog's context
fun CapabilityDialog.getContextString(resId: Int): String {
    // Throws Resources.NotFoundException if resId does not name a string resource.
    return context.getString(resId)
}
