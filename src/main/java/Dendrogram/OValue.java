/*
 * Declares OValue as a package-private class that has no members.
 */
package Dendrogram;

class OValue {
}
