/*
 * Empty abstract subclass of CollectionsSupport that adds no members of its own.
 */
package app.collections;

public abstract class AbstractCollectionBase extends CollectionsSupport {}
