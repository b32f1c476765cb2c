// Stand-in for an AndroidX deferred UI action; the shared task only checks that it is there.
package ui;

public class DeferredAction {}
