package app.collections;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Function object shared by two mappings: kind 0 renders a collection element,
 * any other kind cuts the substring covered by a range.
 */
public final class MappedFunction extends Lambda implements Function1 {

    public final int kind;
    public final Object receiver;

    public MappedFunction(int kind, Object receiver) {
        super(1);
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0:
                // This is an identity check, so a collection that contains itself prints a
                // placeholder instead of recursing.
                if (obj == ((BaseList) this.receiver)) {
                    return "(this Collection)";
                }
                return String.valueOf(obj);
            default:
                {
                    IntProgression range = (IntRange) obj;
                    Intrinsics.checkNotNullParameter(range, "it");
                    String text = (String) this.receiver;
                    Intrinsics.checkNotNullParameter(text, "<this>");
                    // The range's last index is inclusive but subSequence's end is exclusive,
                    // hence the +1. For example, 2..4 of "abcdef" gives "cde".
                    int end = range.getLast() + 1;
                    return text.subSequence(range.getFirst(), end).toString();
                }
        }
    }

    public MappedFunction(Object receiver, int kind, boolean twoArguments) {
        // Passes arity 2 to Lambda; the flag only selects this overload.
        super(2);
        this.kind = kind;
        this.receiver = receiver;
    }
}
