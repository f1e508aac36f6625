/*
 * Runs the whole analysis from the command line. parseArguments checks the arguments and builds
 * the options, and run sets up the file source for the language, builds an Analyzer and solves
 * from the root module. edgesFrom then walks the call sites recorded on the reached scopes and
 * produces edge lines, de-duplicated and sorted by node id within each scope. Bad arguments end
 * the program with exit status 2.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The start: analyses a project from its root file and writes one line per resolved call edge,
 * "caller-file:line caller-scope -> callee-file callee-scope", to the output path or standard output.
 */
public final class Main {
    private static final String USAGE = "usage: Main <python|javascript> <root file> [output path]";

    private Main() {
    }

    public static void main(final String[] args) throws IOException {
        final AnalysisOptions options = parseArguments(args);
        // System.exit stops the program here, so options is never null below this point.
        if (options == null) {
            System.err.println(USAGE);
            System.exit(2);
        }
        final List<String> edges = run(options);
        // Without an output path the edges go to standard output; with one, Files.write creates or
        // truncates the file and writes one line per edge.
        if (options.outputPath == null) {
            edges.forEach(System.out::println);
        } else {
            Files.write(options.outputPath, edges);
        }
    }

    /** The options the arguments give, or null when they are wrong. */
    static AnalysisOptions parseArguments(final String[] args) {
        // Requires two or three arguments and an existing regular root file; for example, a
        // directory given as the root is rejected.
        if (args.length < 2 || args.length > 3 || !new File(args[1]).isFile()) {
            return null;
        }
        final AnalysisOptions options = new AnalysisOptions();
        // Case-insensitive, so "PYTHON" and "python" both select Python; an unknown language makes
        // the whole result null.
        options.language = Stream.of(Language.values())
                .filter(l -> l.name().equalsIgnoreCase(args[0])).findFirst().orElse(null);
        // Absolute and normalised, so getParentFile in run has a directory to return.
        options.rootFile = new File(args[1]).toPath().toAbsolutePath().normalize().toFile();
        options.outputPath = args.length == 3 ? Path.of(args[2]) : null;
        // Log messages go to standard error, which keeps standard output for the edge lines.
        options.logger = System.err::println;
        return options.language == null ? null : options;
    }

    /** Analyses the project of the options' root file and returns its call edges. */
    static List<String> run(final AnalysisOptions options) throws IOException {
        // The project root is the root file's directory; edge paths are written relative to it.
        final Path root = options.rootFile.getParentFile().toPath();
        if (options.language == Language.Python) {
            final List<File> files;
            // Files.walk keeps directories open, so the stream is closed by try-with-resources
            // after the matching files are collected.
            try (Stream<Path> paths = Files.walk(root)) {
                files = paths.filter(p -> p.toString().endsWith(".py")).map(Path::toFile).collect(Collectors.toList());
            }
            // The relative File is resolved by getAbsoluteFile against the working directory, not
            // against the project root.
            files.add(new File("python", "WSCollection.py").getAbsoluteFile());
            // The file list is published through a static supplier, so it stays set for the rest
            // of the JVM's life.
            SourceFiles.files = () -> files;
        } else if (options.loader == null) {
            options.loader = FileParser.getInstance(options.language);
            options.loader.sourceRoot = root;
        }
        final Analyzer analyzer = new Analyzer(options.language, root.toString(), options.config, options.logger,
                options.loader, options.terminationPredicate, options.fileFilter);
        final BlockNode module = analyzer.analysis.getModule(options.rootFile.getPath());
        // Only the root file's module is passed to solve.
        analyzer.solve(List.of(module));
        return edgesFrom(module, root);
    }

    /** The call edges recorded on the scopes reached from the root, breadth first. */
    private static List<String> edgesFrom(final ScopeNode rootScope, final Path root) {
        // A LinkedHashSet drops duplicate edge lines while keeping the order in which they were
        // first seen.
        final Set<String> edges = new LinkedHashSet<>();
        final Set<ScopeNode> seen = new LinkedHashSet<>();
        final Deque<ScopeNode> pending = new ArrayDeque<>(List.of(rootScope));
        while (!pending.isEmpty()) {
            final ScopeNode caller = pending.poll();
            // The seen check stops revisits, so recursion and shared callees do not loop forever.
            if (!seen.add(caller)) {
                continue;
            }
            final List<Map.Entry<CallKey, Set<ScopeNode>>> sites = new ArrayList<>(caller.getCallSites().sites.entrySet());
            // Sorting by node id makes the output independent of hash order, since ids follow the
            // order of creation.
            sites.sort(Comparator.comparingInt(e -> e.getKey().getId()));
            for (final Map.Entry<CallKey, Set<ScopeNode>> site : sites) {
                final List<ScopeNode> callees = new ArrayList<>(site.getValue());
                callees.sort(Comparator.comparingInt(CfgNode::getId));
                for (final ScopeNode callee : callees) {
                    edges.add(fileOf(caller, root) + ":" + lineOf(site.getKey()) + " " + caller.getPath() + " -> "
                            + fileOf(callee, root) + " " + callee.getPath());
                    // Callees are queued even when they were already visited, and the seen check
                    // filters them out when they are polled.
                    pending.add(callee);
                }
            }
        }
        return new ArrayList<>(edges);
    }

    private static String fileOf(final ScopeNode scope, final Path root) {
        // The scope's describe text is taken as a path and made relative to root; for example,
        // root /p and /p/pkg/m.py give pkg/m.py.
        return root.relativize(Path.of(scope.describe()).toAbsolutePath().normalize()).toString();
    }

    /** The call's line, or that of the statement it is part of. */
    private static String lineOf(final CfgNode call) {
        for (CfgNode node = call; node != null; node = node.ownerStatement == node ? null : node.ownerStatement) {
            if (node.getSourceInfo() != null) {
                return String.valueOf(node.getSourceInfo().line);
            }
        }
        // When no node on the chain has a position, the line is "?".
        return "?";
    }
}
