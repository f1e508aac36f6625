/*
 * Supplies the project's file list, and because it is a functional interface it can be given as a
 * lambda.
 */
package unnamed;

import java.io.File;
import java.util.List;

/**
 * Supplies the source files of the analysed project.
 */
@FunctionalInterface
public interface FileSupplier {
    List<File> get();
}
