// Stand-in for an AndroidX activity internal: a holder of one pending Runnable.
package androidx.activity;

public final class j_2 {

    public Runnable b;

    public j_2(Runnable b) {
        this.b = b;
    }
}
