/*
 * Declares an empty abstract base class with no members or behavior.
 */
package jukebox;

public abstract class Component {
}
