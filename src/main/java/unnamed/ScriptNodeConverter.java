/*
 * Turns a Closure Compiler AST of one transpiled script into this program's CfgNode graph. convert
 * maps each supported token to a node kind, stamps start and end positions mapped back through the
 * transpile mapping, and caches the result in nodeValues. For scripts and functions, buildScope
 * first converts nested functions as child scopes, then follows the Closure control flow graph
 * from the entry's single successor and chains converted statements with connect. nodeValues lets
 * loops link back to nodes already placed instead of recursing. currentModule is set by SCRIPT and
 * read by EXPORT, so exports can be added only after their script has started converting.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.graph.LinkedDirectedGraph;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;
import com.whitesource.transpiler.Position;
import com.whitesource.transpiler.TranspileMapping;
import com.whitesource.transpiler.Transpiler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class ScriptNodeConverter {

  /**
   * Supplies the control flow graph of each scope node; nested functions come from
   * ClosureCompiler's static getFunctions.
   */
  private final ClosureCompiler flowProvider;
  /**
   * Lets linkFlow detect a node already placed in the graph; a node converted twice keeps only its
   * latest value.
   */
  private final Map<Node, CfgNode> nodeValues = new HashMap<>();
  private final Path sourcePath;
  /**
   * May be null, in which case toSourceLocation keeps transpiled positions.
   */
  private final TranspileMapping sourceMapping;
  /**
   * Transpiled text, indexed by AST source offsets in endLocation to count newlines.
   */
  private char[] sourceChars;
  private BlockNode currentModule;
  /**
   * Consulted only after both on-disk lookups next to the source file fail.
   */
  public ModuleResolver resolver;

  /**
   * An IO failure reading the transpiled UTF-8 file escapes unchecked through SneakyThrows;
   * sourcePath, not that file, names the module and anchors relative imports.
   */
  @SneakyThrows
  public ScriptNodeConverter(ClosureCompiler flowProvider, Path sourcePath, Transpiler.Result result) {
    this.flowProvider = flowProvider;
    this.sourcePath = sourcePath;
    this.sourceMapping = result.getMapping();

    var sourceString = FileUtils.readFileToString(result.getTranspiledFile().toFile(), StandardCharsets.UTF_8);
    sourceChars = sourceString.toCharArray();
  }
  

  /**
   * The result may head a chain linked through single outputs, as imports and declarations
   * produce; any token without a case throws UnsupportedOperationException.
   */
  public CfgNode convert(Node node) {
    var value = switch (node.getToken()) {
      case SCRIPT -> {
        var module = new BlockNode(sourcePath.toString());
        currentModule = module;
        yield buildScope(node, module);
      }
      case FUNCTION -> {
        // Parameters are read with getString, so each must be a plain name node.
        var name = node.getFirstChild().getString();
        var parameters = childrenFrom(node.getSecondChild(), 0).stream().map(Node::getString).collect(Collectors.toList());
        var function = new FunctionDecl(name, parameters);
        yield buildScope(node, function);
      }
      case NAME -> new Identifier(node.getString());
      case STRING_KEY -> new Identifier(node.getString());
      case IMPORT -> {
        var moduleName = node.getChildAtIndex(2).getString();
        var moduleExports = importModule(moduleName);
        var importName = node.getFirstChild();
        // Named and star imports build a chain; an import with neither only binds its default name
        // or yields the exports node.
        if (node.getChildAtIndex(1).getToken() == Token.IMPORT_SPECS || node.getChildAtIndex(1).getToken() == Token.IMPORT_STAR) {
          var specs = node.getChildAtIndex(1);
          CfgNode importNode;
          if (specs.getToken() == Token.IMPORT_SPECS) {
            CfgNode first = null;
            BinaryNode parent = null;
            // For import {a, b as c} from 'm' this gives a = m.a followed by c = m.b, each new
            // link joined to the previous one.
            for (var subNode : childrenFrom(specs, 0)) {
              var subExports = importModule(moduleName);
              var subImportName = subNode.getFirstChild().getString();
              var subSecond = subNode.getSecondChild();
              var subName = subSecond != null ? subSecond.getString() : subImportName;
              var subEdge = new BinaryNode(new Identifier(subName), new PropertyAccess(subExports, subImportName));
              if (first == null) first = subEdge;
              if (parent != null) {
                parent.setOutputs(Lists.newArrayList(subEdge));
                subEdge.setInputs(Lists.newArrayList(parent));
              }
              parent = subEdge;
            }
            importNode = first;
          } else {
            // A star import becomes a BranchNode for the module, wrapped in an assignment when the
            // namespace has a name.
            importNode = new BranchNode(moduleName, resolvePath(moduleName));
            var name = specs.getString();
            if (name != null) {
              importNode = new BinaryNode(new Identifier(name), importNode);
            }
          }
          // A default name imported alongside goes in front of the chain, so its binding comes
          // first.
          if (importName.isName()) {
            var edge = bindName(moduleExports, importName);
            importNode.getInputs().add(edge);
            edge.getOutputs().add(importNode);
            importNode = edge;
          }
          yield importNode;
        }
        if (importName.isName()) {
          yield bindName(moduleExports, importName);
        } else {
          yield moduleExports;
        }
      }
      case ASSIGN -> {
        var target = convert(node.getFirstChild());
        var assigned = convert(node.getSecondChild());
        yield new BinaryNode(target, assigned);
      }
      case GETPROP -> {
        var propName = node.getString();
        var subNode = convert(node.getOnlyChild());
        yield new PropertyAccess(subNode, propName);
      }
      case RETURN -> {
        // A bare return gives no value, as Python's parser gives None for one.
        var valueNode = node.hasChildren() ? convert(node.getOnlyChild()) : new NoneLiteral();
        yield new WrapperNode(valueNode);
      }
      case CALL -> {
        var functionNode = convert(node.getFirstChild());
        // A require call becomes the module node itself, taking its specifier from the first
        // argument as a string.
        var synthRequire = functionNode instanceof Identifier && ((Identifier) functionNode).name.equals("require");
        if (synthRequire) {
          yield importModule(node.getChildAtIndex(1).getString());
        }
        var args = childrenFrom(node, 1).stream().map(this::convert).collect(Collectors.toList());
        yield new Call(functionNode, args);
      }
      case LET, VAR, CONST -> {
        // Each binding becomes an assignment, chained in order as import specs are; one without an
        // initializer is given no value.
        CfgNode first = null, last = null;
        for (var binding : childrenFrom(node, 0)) {
          var edge = new BinaryNode(convert(binding), binding.hasChildren() ? convert(binding.getOnlyChild()) : new NoneLiteral());
          if (first == null) first = edge; else connect(last, edge);
          last = edge;
        }
        yield first;
      }
      // The double is narrowed to float, so 16777217 is stored as 16777216.
      case NUMBER -> new NumberLiteral((float) node.getDouble());
      case FALSE -> new BooleanLiteral(false);
      case TRUE -> new BooleanLiteral(true);
      case STRINGLIT -> new StringValue(node.getString());
      // Loops and branches convert to their condition only; their bodies are reached separately
      // when linkFlow follows CFG successors.
      case FOR -> convert(node.getChildAtIndex(1));
      case IF -> convert(node.getFirstChild());
      case WHILE -> convert(node.getFirstChild());
      case TEMPLATELIT_SUB -> convert(node.getFirstChild());
      case EXPR_RESULT -> convert(node.getOnlyChild());
      // Operators become calls to functions named JavaScriptParser.syntheticPrefix plus a name, so
      // x < y calls prefix + "composite_expression" with x and y.
      case INC -> synthesizeCall("inc", node.getOnlyChild());
      case LT, GT, EQ, OR -> synthesizeCall("composite_expression", childrenFrom(node, 0).toArray(new Node[0]));
      case OBJECTLIT -> {
        var object = new ChoiceNode();
        // Each key must convert to an Identifier (a NAME or STRING_KEY); its value is the key's
        // first child.
        for (var keyNode : childrenFrom(node, 0)) {
          var valueNode = keyNode.getFirstChild();
          var key = convert(keyNode);
          if (!(key instanceof Identifier)) {
            throw new UnsupportedOperationException("Object literal key must be of type Identifier, got " + key.getClass());
          }
          var entryValue = convert(valueNode);
          object.options.put((Identifier) key, entryValue);
        }
        yield object;
      }
      // The token's enum name is used, so a + b calls prefix + "ADD".
      case AND, ADD, SUB -> synthesizeCall(node.getToken().name(), node.getFirstChild(), node.getSecondChild());
      case NEG, NOT -> synthesizeCall(node.getToken().name(), node.getOnlyChild());
      case TEMPLATELIT -> convertTemplate(node);
      case TEMPLATELIT_STRING -> new StringValue(node.getRawString());
      case EXPORT -> {
        var exportValue = convert(node.getOnlyChild());
        // Only scope results, such as exported functions, join the module's children; other
        // exports are returned unchanged.
        if (exportValue instanceof ScopeNode) {
          currentModule.getChildren().add((ScopeNode) exportValue);
        }
        yield exportValue;
      }
      default -> throw new UnsupportedOperationException("Unsupported node token " + node.getToken());
    };
    var location = toSourceLocation(node.getLineno(), node.getCharno());
    // Every link of a chain, as the nodes of one import are, is on the statement's line.
    for (var link = value; link != null; link = link.getOutputs().isEmpty() ? null : link.getSuccessor()) {
      link.setSourceInfo(location);
    }
    // The end is kept only when it lies strictly after the start, comparing line first, then
    // column.
    var endSourceLocation = endLocation(node);
    var endLocation = toSourceLocation(endSourceLocation.line, endSourceLocation.column);
    if (location.line < endLocation.line || (location.line <= endLocation.line && location.column < endLocation.column)) {
      value.endLocation = endLocation;
    }
    nodeValues.put(node, value);
    return value;
  }

  private SourceLocation endLocation(Node node) {
    var line = node.getLineno();
    var column = node.getCharno();
    var start = node.getSourceOffset();
    for (var i = 0; i < node.getLength(); i++) {
      var offset = start + i;
      column++;
      // Offsets past the end of the text count as ordinary characters.
      if (offset < sourceChars.length && sourceChars[offset] == '\n') {
        line++;
        column = 0;
      }
    }
    var token = node.getToken();
    // Brace-closed nodes move back one column from the position past their last character.
    if (token == Token.BLOCK || token == Token.FUNCTION || token == Token.OBJECTLIT) {
      column--;
    }
    return new SourceLocation(line, column);
  }

  /**
   * The mapping is given column + 1 and its answer reduced by one, so it sees 1-based columns
   * while SourceLocation keeps 0-based ones; any failure yields line and column -1.
   */
  private SourceLocation toSourceLocation(int line, int column) {
    if (sourceMapping != null) {
      try {
        var source = sourceMapping.getSourcePosition(new Position(line, column + 1));
        line = source.getLine();
        column = source.getColumn() - 1;
      } catch (Exception e) {
        line = -1;
        column = -1;
      }
    }
    return new SourceLocation(line, column);
  }

  /**
   * Template parts are converted in order, so strings and substitutions keep their sequence in the
   * list.
   */
  private CfgNode convertTemplate(Node node) {
    var list = new NodeList();
    for (var child : childrenFrom(node, 0)) {
      var converted = convert(child);
      list.children.add(converted);
    }
    return list;
  }

  /**
   * Returns children from index i onward in order; empty when i is at or past the child count.
   */
  private static List<Node> childrenFrom(Node node, int i) {
    List<Node> list = new ArrayList<>();
    while(i < node.getChildCount()) list.add(node.getChildAtIndex(i++));
    return list;
  }

  private CfgNode synthesizeCall(String name, Node ... args) {
    var list = Arrays.stream(args).map(this::convert).collect(Collectors.toList());
    return new Call(new Identifier(JavaScriptParser.syntheticPrefix + name), list);
  }

  private static BinaryNode bindName(ExprNode moduleExports, Node nameNode) {
    var name = nameNode.getString();
    return new BinaryNode(new Identifier(name), moduleExports);
  }

  /**
   * Each call makes a new ExprNode, whose path is null when the specifier cannot be resolved.
   */
  private ExprNode importModule(String moduleName) {
    var resolvedPath = resolvePath(moduleName);
    return new ExprNode(moduleName, resolvedPath);
  }

  private String resolvePath(String moduleName) {
    var modulePath = findModulePath(moduleName);
    if (modulePath == null) {
      return null;
    }
    return modulePath.toString();
  }

  /**
   * Tries, in order: the name as an absolute path; the path relative to the source file's
   * directory; a file in that directory whose name without extension matches, so './util' finds
   * util.js; then the resolver.
   */
  private Path findModulePath(String moduleName) {
    var path = Paths.get(moduleName);
    if (path.isAbsolute()) {
      return Paths.get(moduleName);
    }

    var relPath = Paths.get(sourcePath.getParent().toString(), path.toString());
    if (relPath.toFile().exists()) {
      return relPath;
    }

    var parent = relPath.getParent().toFile();
    var name = relPath.toFile().getName();
    if (parent.exists()) {
      // listFiles gives no fixed order, so with both util.js and util.ts present either may be
      // chosen.
      for (var file : parent.listFiles()) {
        if (Files.getNameWithoutExtension(file.toString()).equals(name)) {
          return Paths.get(file.getAbsolutePath());
        }
      }
    }
    return resolveFallbackPath(moduleName);
  }

  /**
   * Gives null when no resolver is set or it cannot resolve the name. Otherwise the resolved
   * identifier is joined onto the resolver root.
   */
  private Path resolveFallbackPath(String moduleName) {
    if (resolver == null) {
      return null;
    }
    var moduleIdentifier = resolver.resolve(moduleName, sourcePath.toAbsolutePath());
    if (moduleIdentifier == null) {
      return null;
    }
    return Paths.get(resolver.root.toString(), moduleIdentifier.toString());
  }

  /**
   * Asserts the CFG entry is the node itself with exactly one successor, from which the scope's
   * statements are linked under its CFG root.
   */
  private ScopeNode buildScope(Node node, ScopeNode scope) {
    attachFunctions(node, scope);
    var cfg = flowProvider.getCfg(node);
    var entry = cfg.getEntry().getValue();
    assert entry.equals(node);

    var successors = successorValues(cfg, entry);
    assert successors.size() == 1;

    var first = successors.get(0);
    linkFlow(scope.getCfgRoot(), cfg, first);
    return scope;
  }

  /**
   * Connects rootNode to the converted statement, then recurses from the end of its chain for each
   * CFG successor.
   */
  private void linkFlow(CfgNode rootNode, ControlFlowGraph<Node> cfg, Node node) {
    // Closure marks the implicit return with a null node; it links to the scope's entryNode.
    if (node == null) {
      connect(rootNode, rootNode.getScope().entryNode);
      return;
    }

    // Node was already converted (e.g. a loop back edge): just link to it
    if (nodeValues.containsKey(node)) {
      connect(rootNode, nodeValues.get(node));
      return;
    }

    // Blocks and module bodies make no node of their own; flow passes through to their single
    // successor.
    if (node.getToken() == Token.BLOCK || node.getToken() == Token.MODULE_BODY) {
      var successors = successorValues(cfg, node);
      if (successors.size() != 1) {
        throw new IllegalStateException("Block nodes cannot have more than one successor " + node);
      }
      linkFlow(rootNode, cfg, successors.get(0));
      return;
    }

    // Explore the branches
    var currentNode = convert(node);
    // Every link of a multi-node statement gets the enclosing scope, not only its head.
    assignScope(currentNode, rootNode.getScope());
    // Successors hang from the last link, so a chained statement runs fully before what follows
    // it.
    var cursor = findChainEnd(currentNode);
    connect(rootNode, currentNode);
    var successors = successorValues(cfg, node);
    // Branches such as an if's two successors are all linked from the same cursor, giving it
    // several outputs.
    for (var successor : successors) {
      linkFlow(cursor, cfg, successor);
    }
  }

  private static void assignScope(CfgNode node, ScopeNode scope) {
    node.setScope(scope);
    var cursor = node;
    while(!cursor.getOutputs().isEmpty()) {
      assert cursor.getOutputs().size() == 1;
      cursor = cursor.getSuccessor();
      cursor.setScope(scope);
    }
  }

  private static CfgNode findChainEnd(CfgNode node) {
    while(!node.getOutputs().isEmpty()) {
      assert node.getOutputs().size() == 1;
      node = node.getSuccessor();
    }
    return node;
  }

  /**
   * Links both ways without checking for duplicates, so reaching a node twice adds a second edge.
   */
  private static void connect(CfgNode a, CfgNode b) {
    a.getOutputs().add(b);
    b.getInputs().add(a);
  }

  private static List<Node> successorValues(ControlFlowGraph<Node> cfg, Node node) {
    return cfg.getDirectedSuccNodes(node).stream()
        .map(LinkedDirectedGraph.LinkedDiGraphNode::getValue)
        .collect(Collectors.toList());
  }

  /**
   * The cast holds because a FUNCTION token converts to a FunctionDecl through buildScope; each
   * result is given scope as its parent before being listed as a child.
   */
  private void attachFunctions(Node node, ScopeNode scope) {
    // Scan sub-functions and create scope
    var scopes = ClosureCompiler.getFunctions(node).stream()
        .map(this::convert)
        .map(it -> (ScopeNode) it)
        .peek(it -> it.setScope(scope))
        .collect(Collectors.toList());
    scope.getChildren().addAll(scopes);
  }

}
