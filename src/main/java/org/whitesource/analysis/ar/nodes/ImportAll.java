/*
 * Differs from Import only in its type, which callers can test for to treat it apart.
 */
package org.whitesource.analysis.ar.nodes;

/** An import of every name a file defines; the file is always resolved directly. */
public final class ImportAll extends Import {

    public ImportAll(ARType parent, String importedFilepath) {
        super(parent, importedFilepath);
    }
}
