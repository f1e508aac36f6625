/*
 * Represents a source file as a parentless type whose name is its path.
 */
package org.whitesource.analysis.ar.nodes;

/** A source file, the outermost type, named by its path. */
public class ARFile extends ARType {

    public ARFile(String path) {
        super(null, path);
    }
}
