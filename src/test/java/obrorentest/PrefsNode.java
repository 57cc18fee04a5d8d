package obrorentest;

/**
 * Names the tests' own preference node: WTPreferences keeps a class's preferences in the node
 * of its package, and this package is /obrorentest.
 */
public class PrefsNode {
}
