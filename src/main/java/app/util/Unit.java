/*
 * Singleton marker value whose text form is kotlin.Unit.
 */
package app.util;

public final class Unit {

    public static final Unit INSTANCE = new Unit();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
