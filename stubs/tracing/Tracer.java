// Stand-in for AndroidX tracing: hands each section on to android.os.Trace and counts the open ones.
package tracing;

import android.os.Trace;

public final class Tracer {

    private Tracer() {}

    public static void beginSection(String name) {
        Trace.beginSection(name);
        TraceState.level++;
    }

    public static void endSection() {
        TraceState.level--;
        Trace.endSection();
    }
}
