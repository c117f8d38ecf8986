/*
 * Declares an empty public final class with no members or behaviour.
 */
package app.cylanex;

public final class TgWebEngine$$ExternalSyntheticBackportWithForwarding0 {
}
