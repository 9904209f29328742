/*
 * Declares an injection entry point that fills a SettingsFragment's members.
 */
package app.invites;

public interface InviteDialogInjector { 
    void inject(SettingsFragment fragment);
}
