// Stand-in for the Kotlin runtime's marker of a Kotlin collection type mapped to a Java one.
package markers;

public interface MappedMarker {}
