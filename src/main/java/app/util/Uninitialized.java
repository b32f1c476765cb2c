package app.util;

/** Marks a lazy value that has not been computed yet. */
public final class Uninitialized {

    public static final Uninitialized VALUE = new Uninitialized();

    private Uninitialized() {}
}
