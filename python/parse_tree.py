"""Prints the tree of one Python file as the JSON that PythonParser reads.

Usage: parse_tree.py <file or package folder>. Imports are looked up from the working directory and
from the file's own directory. A syntax error goes to standard error and ends the script with a
non-zero exit.
"""
import ast
import json
import os
import sys


def node(node_type, **fields):
    fields["node_type"] = node_type
    return fields


def identifier(name):
    return node("IDENTIFIER", name=name)


def literal(value):
    if isinstance(value, bool):
        return node("LITERAL", literalType="BOOL", value=value)
    if isinstance(value, int):
        return node("LITERAL", literalType="INT", value=value)
    if isinstance(value, float):
        return node("LITERAL", literalType="FLOAT", value=value if value == value and abs(value) != float("inf") else None)
    if isinstance(value, bytes):
        return node("LITERAL", literalType="BYTES", value=value.decode("latin-1"))
    if value is None or value is Ellipsis:
        return node("LITERAL", literalType="NONE", value=None)
    return node("LITERAL", literalType="STR", value=str(value))


def location(tree):
    return {"line": tree.lineno, "column": tree.col_offset}


def call(callee, tree, args=(), keywords=()):
    return node("METHOD_INVOCATION", callee=callee, args=list(args), keywords=list(keywords), sourceInfo=location(tree))


def scope(node_type, name, tree=None, **fields):
    result = node(node_type, name=name, cfg=[], children=[], **fields)
    if tree is not None:
        result["sourceInfo"] = location(tree)
    return result


class Converter:
    def __init__(self, path):
        self.path = os.path.abspath(path)
        self.roots = [os.getcwd(), os.path.dirname(self.path)]
        self.temps = 0

    # ---- modules

    def find_module(self, dotted, level=0):
        """The file of a module, or None when it is not in the project."""
        if level:
            base = os.path.dirname(self.path)
            for _ in range(level - 1):
                base = os.path.dirname(base)
            roots = [base]
        else:
            roots = self.roots
        parts = dotted.split(".") if dotted else []
        for root in roots:
            stem = os.path.join(root, *parts)
            for candidate in (stem + ".py", os.path.join(stem, "__init__.py")):
                if parts and os.path.isfile(candidate) or not parts and candidate.endswith("__init__.py") and os.path.isfile(candidate):
                    return os.path.abspath(candidate)
            if parts and os.path.isdir(stem):  # a package folder without __init__.py
                return os.path.abspath(stem)
        return None

    def module(self, tree):
        block = scope("FILE", os.path.splitext(os.path.basename(self.path))[0], path=self.path)
        self.body(tree.body, block)
        return block

    def imported(self, tree, dotted, level=0, node_type="IMPORT"):
        path = self.find_module(dotted, level)
        return node(node_type, moduleName="." * level + (dotted or ""), path=path, sourceInfo=location(tree))

    # ---- statements

    def body(self, statements, owner):
        for statement in statements:
            self.statement(statement, owner)

    def emit(self, owner, tree):
        owner["cfg"].append(tree)

    def assign(self, owner, target, value):
        if isinstance(target, ast.Name):
            self.emit(owner, node("ASSIGNMENT", left=identifier(target.id), right=value))
        elif isinstance(target, ast.Attribute):
            left = node("MEMBER_EXPRESSION", object=self.expression(target.value), property=target.attr)
            self.emit(owner, node("ASSIGNMENT", left=left, right=value))
        elif isinstance(target, (ast.Tuple, ast.List)):
            temp = self.temp(owner, value)
            for element in target.elts:
                self.assign(owner, element.value if isinstance(element, ast.Starred) else element, identifier(temp))
        else:
            # a subscript: only the calls in it matter
            self.emit(owner, call(identifier("SYNTHETIC store"), target, [self.expression(target), value]))

    def temp(self, owner, value):
        self.temps += 1
        name = "_ws_py_%d" % self.temps
        self.emit(owner, node("ASSIGNMENT", left=identifier(name), right=value))
        return name

    def function(self, tree, owner):
        arguments = tree.args
        positional = arguments.posonlyargs + arguments.args
        function = scope("METHOD", tree.name, tree,
                         params=[a.arg for a in positional + arguments.kwonlyargs],
                         varargsName=arguments.vararg.arg if arguments.vararg else None,
                         kwargsName=arguments.kwarg.arg if arguments.kwarg else None)
        defaults = list(zip(positional[len(positional) - len(arguments.defaults):], arguments.defaults))
        defaults += [(a, d) for a, d in zip(arguments.kwonlyargs, arguments.kw_defaults) if d is not None]
        for argument, default in defaults:
            self.emit(function, node("DEFAULT_ASSIGNMENT", left=identifier(argument.arg), right=self.expression(default)))
        # *args and **kwargs default to empty, which also declares them in the function
        for starred in (arguments.vararg, arguments.kwarg):
            if starred is not None:
                self.emit(function, node("DEFAULT_ASSIGNMENT", left=identifier(starred.arg), right=literal(None)))
        self.body(tree.body, function)
        return function

    def statement(self, tree, owner):
        if isinstance(tree, (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)):
            for decorator in tree.decorator_list:
                self.emit(owner, self.expression(decorator))
            if isinstance(tree, ast.ClassDef):
                child = scope("CLASS", tree.name, tree, bases=[self.expression(b) for b in tree.bases])
                self.body(tree.body, child)
                if not any(member["name"] == "__init__" for member in child["children"]):
                    # a class that defines none gets an empty one, with no source position (see ClassScope)
                    child["children"].append(scope("METHOD", "__init__", params=["self"]))
            else:
                child = self.function(tree, owner)
            owner["children"].append(child)
        elif isinstance(tree, ast.Return):
            value = self.expression(tree.value) if tree.value is not None else literal(None)
            self.emit(owner, node("RETURN", child=value))
        elif isinstance(tree, ast.Assign):
            value = self.expression(tree.value)
            if len(tree.targets) == 1:
                self.assign(owner, tree.targets[0], value)
            else:
                temp = self.temp(owner, value)
                for target in tree.targets:
                    self.assign(owner, target, identifier(temp))
        elif isinstance(tree, ast.AnnAssign):
            if tree.value is not None:
                self.assign(owner, tree.target, self.expression(tree.value))
        elif isinstance(tree, ast.AugAssign):
            self.emit(owner, self.expression(tree.value))
        elif isinstance(tree, ast.Import):
            for alias in tree.names:
                if alias.asname:
                    self.emit(owner, node("ASSIGNMENT", left=identifier(alias.asname), right=self.imported(tree, alias.name)))
                    continue
                # "import a.b" binds a to the package a, and a.b to its submodule
                parts = alias.name.split(".")
                for end in range(1, len(parts) + 1):
                    dotted = ".".join(parts[:end])
                    self.assign(owner, ast.parse(dotted, mode="eval").body, self.imported(tree, dotted))
        elif isinstance(tree, ast.ImportFrom):
            self.import_from(tree, owner)
        elif isinstance(tree, (ast.For, ast.AsyncFor)):
            self.assign(owner, tree.target, call(identifier("SYNTHETIC iterate"), tree, [self.expression(tree.iter)]))
            self.body(tree.body + tree.orelse, owner)
        elif isinstance(tree, (ast.With, ast.AsyncWith)):
            for item in tree.items:
                if item.optional_vars is not None:
                    self.assign(owner, item.optional_vars, self.expression(item.context_expr))
                else:
                    self.emit(owner, self.expression(item.context_expr))
            self.body(tree.body, owner)
        elif isinstance(tree, (ast.If, ast.While)):
            self.emit(owner, self.expression(tree.test))
            self.body(tree.body + tree.orelse, owner)
        elif isinstance(tree, ast.Try) or type(tree).__name__ == "TryStar":
            self.body(tree.body, owner)
            for handler in tree.handlers:
                self.body(handler.body, owner)
            self.body(tree.orelse + tree.finalbody, owner)
        elif type(tree).__name__ == "Match":
            self.emit(owner, self.expression(tree.subject))
            for case in tree.cases:
                self.body(case.body, owner)
        elif isinstance(tree, ast.Expr):
            if not isinstance(tree.value, ast.Constant):
                self.emit(owner, self.expression(tree.value))
        elif isinstance(tree, (ast.Raise, ast.Assert)):
            for child in ast.iter_child_nodes(tree):
                self.emit(owner, self.expression(child))
        # pass, break, continue, global, nonlocal and del bind nothing and call nothing

    def import_from(self, tree, owner):
        if any(alias.name == "*" for alias in tree.names):
            self.emit(owner, self.imported(tree, tree.module, tree.level, "IMPORT_ALL"))
            return
        for alias in tree.names:
            name = alias.asname or alias.name
            submodule = ".".join(p for p in (tree.module, alias.name) if p)
            if self.find_module(submodule, tree.level):
                value = self.imported(tree, submodule, tree.level)
            else:
                value = node("MEMBER_EXPRESSION", object=self.imported(tree, tree.module, tree.level), property=alias.name)
            self.emit(owner, node("ASSIGNMENT", left=identifier(name), right=value))

    # ---- expressions

    def expression(self, tree):
        if isinstance(tree, ast.Name):
            return identifier(tree.id)
        if isinstance(tree, ast.Constant):
            return literal(tree.value)
        if isinstance(tree, ast.Attribute):
            return node("MEMBER_EXPRESSION", object=self.expression(tree.value), property=tree.attr)
        if isinstance(tree, ast.Await):
            return self.expression(tree.value)
        if isinstance(tree, ast.Call):
            args = [self.unpacked(a.value) if isinstance(a, ast.Starred) else self.expression(a) for a in tree.args]
            args += [self.unpacked(k.value) for k in tree.keywords if k.arg is None]
            named = [k for k in tree.keywords if k.arg is not None]
            args += [self.expression(k.value) for k in named]
            return call(self.expression(tree.func), tree, args, [k.arg for k in named])
        # any other expression: a call of nothing known, so that the calls inside it still count
        parts = [self.expression(child) for child in sub_expressions(tree)]
        return call(identifier("SYNTHETIC " + type(tree).__name__), tree, parts)

    def unpacked(self, tree):
        value = self.expression(tree)
        return node("UNPACK_ARG", exp=value) if value["node_type"] == "IDENTIFIER" else value


def sub_expressions(tree):
    """The expressions right below a node, also through comprehensions, keywords and the like."""
    for child in ast.iter_child_nodes(tree):
        if isinstance(child, ast.expr):
            yield child
        elif not isinstance(child, (ast.stmt, ast.expr_context, ast.arguments)):
            yield from sub_expressions(child)


def main():
    path = sys.argv[1]
    source = b""
    if not os.path.isdir(path):  # a package folder without __init__.py is a module with nothing in it
        with open(path, "rb") as file:
            source = file.read()
    tree = ast.parse(source, filename=path)
    json.dump(Converter(path).module(tree), sys.stdout)


if __name__ == "__main__":
    main()
