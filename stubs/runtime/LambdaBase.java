// Stand-in for the Kotlin runtime's lambda base class: a function object that knows its arity.
package runtime;

public abstract class LambdaBase {

    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }
}
