/*
 * Holds one read-only string label.
 */
package app.tunnel

class Label(val label: String)
