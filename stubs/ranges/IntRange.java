// Stand-in for the Kotlin standard library's closed int range first..last.
package ranges;

public final class IntRange extends IntProgression {

    public IntRange(int first, int last) {
        super(first, last);
    }
}
