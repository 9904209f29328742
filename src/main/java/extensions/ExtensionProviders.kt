/*
 * Registers the Provider of each of the app's stanza extensions with Smack's ProviderManager,
 * keyed by element name and namespace. Until register() runs, incoming elements of these kinds are
 * not parsed into these classes.
 */
package extensions

import com.fenvotor.saltim.attachments.AttachmentEx
import org.jivesoftware.smack.provider.ProviderManager

/** Registers the parsers of the app's stanza extensions with Smack; done where the connection is built. */
object ExtensionProviders {

    /**
     * JvmStatic lets Java callers write ExtensionProviders.register() without going through
     * INSTANCE.
     */
    @JvmStatic
    fun register() {
        // Most of these elements share the saltspace namespace, so the element name is what tells
        // them apart. Registering under a name and namespace pair that is already in use replaces
        // the earlier provider.
        ProviderManager.addExtensionProvider(BurnExtension.ELEMENT, BurnExtension.NAMESPACE, BurnExtension.Provider())
        ProviderManager.addExtensionProvider(GroupExtension.ELEMENT, GroupExtension.NAMESPACE, GroupExtension.Provider())
        ProviderManager.addExtensionProvider(ChatEventExtension.ELEMENT, ChatEventExtension.NAMESPACE, ChatEventExtension.Provider())
        // SettingsEvent is matched as event in its own saltim:event namespace, not as a saltspace
        // element.
        ProviderManager.addExtensionProvider(SettingsEvent.ELEMENT, SettingsEvent.NAMESPACE, SettingsEvent.Provider())
        ProviderManager.addExtensionProvider(CallLogExtension.ELEMENT, CallLogExtension.NAMESPACE, CallLogExtension.Provider())
        ProviderManager.addExtensionProvider(CallStatusExtension.ELEMENT, CallStatusExtension.NAMESPACE, CallStatusExtension.Provider())
        ProviderManager.addExtensionProvider(ComposedTimeExtension.ELEMENT, ComposedTimeExtension.NAMESPACE, ComposedTimeExtension.Provider())
        ProviderManager.addExtensionProvider(OlmSessionIdExtension.ELEMENT, OlmSessionIdExtension.NAMESPACE, OlmSessionIdExtension.Provider())
        ProviderManager.addExtensionProvider(CountExtension.ELEMENT, CountExtension.NAMESPACE, CountExtension.Provider())
        ProviderManager.addExtensionProvider(ForwardedExtension.ELEMENT, ForwardedExtension.NAMESPACE, ForwardedExtension.Provider())
        ProviderManager.addExtensionProvider(AttachmentEx.ELEMENT, AttachmentEx.NAMESPACE, AttachmentEx.Provider())
    }
}
