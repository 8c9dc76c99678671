/*
 * Outcome recorded by logResult; getUpdateCheckResult is null before one.
 */
package aldetec;

@SuppressWarnings("javadoc")
public enum UpdateCheckResult {

    NEW_VERSION_FOUND, NO_NEW_VERSION_FOUND, FAILED
}
