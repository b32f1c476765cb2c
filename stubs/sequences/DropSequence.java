// Stand-in for the Kotlin standard library's drop sequence: a source and how many leading elements it skips.
package sequences;

public final class DropSequence {

    public final Iterable<?> sequence;
    public final int count;

    public DropSequence(Iterable<?> sequence, int count) {
        this.sequence = sequence;
        this.count = count;
    }
}
