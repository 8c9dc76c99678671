/*
 * Install state of the checked application, given to each handler.
 */
package aldetec;

@SuppressWarnings("javadoc")
public enum ApplicationState {

    INSTALLED, NOT_INSTALLED, NOT_INSTALLABLE
}
