// Stand-in for AndroidX emoji2's font provider helper; the loader only checks that it is there.
package androidx.emoji2.text;

public class FontProviderHelper {}
