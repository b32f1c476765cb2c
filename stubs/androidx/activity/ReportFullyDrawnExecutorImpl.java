// Stand-in for AndroidX activity's report-fully-drawn executor: the one pending Runnable it runs.
package androidx.activity;

public final class ReportFullyDrawnExecutorImpl {

    public Runnable runnable;

    public ReportFullyDrawnExecutorImpl(Runnable runnable) {
        this.runnable = runnable;
    }
}
