package app.messaging;

import java.util.ArrayList;

import javax.inject.Inject;

import app.xmpp.support.LocalUserIdentity;
import com.fenvotor.saltim.db.Contact;
import preferences.PreferenceService;
import repositories.ContactRepository;

/**
 * MPOP, one person on several devices: whether it is on for this user, and the jids of the user's other
 * devices (the device jids the roster lists for the user, without this device's jid).
 */
public class MpopService {

    private final PreferenceService preferenceService;
    private final ContactRepository contactRepository;

    @Inject
    public MpopService(PreferenceService preferenceService, ContactRepository contactRepository) {
        this.preferenceService = preferenceService;
        this.contactRepository = contactRepository;
    }

    public boolean isMPopEnabled() {
        return preferenceService.isMPopEnabled();
    }

    /** The jids of this user's other devices; none when MPOP is off. */
    public ArrayList<String> getJids() {
        ArrayList<String> jids = new ArrayList<>();
        String me = LocalUserIdentity.getJid();
        if (!isMPopEnabled() || me == null) {
            return jids;
        }
        Contact self = contactRepository.getContact(me);
        if (self != null) {
            for (String jid : self.allJids()) {
                if (!jid.equals(me) && !jids.contains(jid)) {
                    jids.add(jid);
                }
            }
        }
        return jids;
    }
}
