/*
 * Models an import as an invocation with no in-ports whose target is a file path, and renders it
 * as an import statement.
 */
package org.whitesource.analysis.ar.nodes;

/** An import of the file at a path; the file's result is the import's result. */
public class Import extends ARInvocation {
    private final String importedFilepath;

    public Import(ARType parent, String importedFilepath) {
        super(parent);
        this.importedFilepath = importedFilepath;
    }

    public final String getImportedFilepath() {
        return importedFilepath;
    }

    @Override
    public final String toCode() {
        return "import " + importedFilepath;
    }
}
