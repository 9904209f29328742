/*
 * Declares an injection entry point that fills a BroadcastChannelsFragment's members.
 */
package app.invites;

public interface BroadcastFragmentInjector {
    void inject(BroadcastChannelsFragment fragment);
}
