/*
 * Declares an injection entry point that fills a PendingInvitesFragment's members.
 */
package app.invites;

public interface PendingInvitesInjector { 
    void inject(PendingInvitesFragment fragment);
}
