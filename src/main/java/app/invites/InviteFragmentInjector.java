/*
 * Declares an injection entry point that fills a CirclesFragment's members.
 */
package app.invites;

public interface InviteFragmentInjector { 
    void inject(CirclesFragment fragment);
}
