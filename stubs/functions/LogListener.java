// Stand-in for the Kotlin runtime's one-argument function type.
package functions;

public interface LogListener {
    Object invoke(Object argument);
}
