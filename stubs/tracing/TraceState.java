// Stand-in for AndroidX tracing's state: how many trace sections are open now.
package tracing;

public final class TraceState {

    public static int level;

    private TraceState() {}
}
