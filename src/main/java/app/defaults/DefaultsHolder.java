/*
 * Declares a constant, implicitly public static final, holding Handler.INSTANCE.
 */
package app.defaults;

public interface DefaultsHolder {
    Handler fallback = Handler.INSTANCE;
}
