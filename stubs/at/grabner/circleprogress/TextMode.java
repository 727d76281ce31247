/*
 * Stand-in for at.grabner.circleprogress.TextMode (the CircleProgressView library is served by no
 * registry): what CircleProgressView shows in its centre. Written from the app's calls.
 */
package at.grabner.circleprogress;

/**
 * The library's TextMode also has PERCENT and VALUE. This stub has only TEXT.
 */
public enum TextMode {
    /** The text given with setText. */
    TEXT
}
