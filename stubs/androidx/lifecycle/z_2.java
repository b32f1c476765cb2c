// Stand-in for AndroidX's process lifecycle owner: started and resumed counts, whether ON_PAUSE
// and ON_STOP were sent, and a real LifecycleRegistry.
package androidx.lifecycle;

public final class z_2 implements LifecycleOwner {

    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return f;
    }
}
