/*
 * Declares an injection entry point that fills a MessagesFragment's members.
 */
package app.invites;

public interface MessageFragmentInjector { 
    void inject(MessagesFragment fragment);
}
