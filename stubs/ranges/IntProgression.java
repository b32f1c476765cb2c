// Stand-in for the Kotlin standard library's int progression: its first and last values.
package ranges;

public class IntProgression {

    public final int first;
    public final int last;

    public IntProgression(int first, int last) {
        this.first = first;
        this.last = last;
    }
}
