package l9

import com.fenvotor.saltim.SaltIMApplication

/** The config broker (meta.json of the signed-in profile): keeps PortalConfig up to date. */
class BrokerService {

    /** Fetches the broker's details for the current profile again, in the background. */
    fun refresh() {
        SaltIMApplication.instance.fetchBrokerConfig()
    }
}
