/*
 * Checked exception raised when the launcher cannot show a badge.
 */
package garbedor.myeongseomarket;

public class BadgesNotSupportedException extends Exception {
    BadgesNotSupportedException() {
        super("Current home launcher is not supported by Badges library");
    }

    /**
     * Puts the given launcher package name into the message, unlike the no-argument form.
     */
    public BadgesNotSupportedException(String homeLauncher) {
        super(String.format(
                "The home launcher with package '%s' is not supported by Badges library",
                homeLauncher));
    }
}
