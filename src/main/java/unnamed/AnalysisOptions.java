package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Plain settings holder. By default nothing is logged and the termination predicate never fires,
 * because it always returns false. loader, outputPath and fileFilter start as null.
 */
public final class AnalysisOptions {
    /** Language to analyze */
    public Language language;
    /** Root file of the project */
    public File rootFile;
    /** Language-specific configuration options */
    public Options config = new Options();
    /** Optional file parser to reuse */
    public FileParser loader;
    /** Message sink */
    public Consumer<String> logger = m -> {};
    /** Termination predicate */
    public Predicate<ProgressState> terminationPredicate = state -> false;
    /** Output path */
    public Path outputPath;
    /** Filter for files to be fully analyzed */
    public Predicate<File> fileFilter;
}
