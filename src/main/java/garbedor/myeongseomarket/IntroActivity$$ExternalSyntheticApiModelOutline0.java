/*
 * Declares an empty final class with no fields or methods.
 */
package garbedor.myeongseomarket;

public final class IntroActivity$$ExternalSyntheticApiModelOutline0 {
}
