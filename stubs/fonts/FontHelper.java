// Stand-in for AndroidX emoji2's font provider helper; the loader only checks that it is there.
package fonts;

public class FontHelper {}
