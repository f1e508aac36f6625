// Small working replacement for the transpiler package that the Java code imports (see
// com/whitesource/transpiler): hands the work to Babel.
// Usage: node transpile.js <file> <outdir> <presets-json>
// Writes <outdir>/<file name> and <outdir>/<file name>.map (a v3 source map back to <file>).
// On failure prints Babel's error with its name ("SyntaxError: ..." when the file does not parse) to
// stderr and exits 1.
'use strict';
const fs = require('fs');
const path = require('path');
const babel = require('@babel/core');

const [file, outDir, presetsJson] = process.argv.slice(2);
try {
  const name = path.basename(file);
  // Preset names are resolved from this folder, never from the analysed project.
  const presets = JSON.parse(presetsJson).map(([preset, options]) => [require.resolve(preset), options]);
  const result = babel.transformSync(fs.readFileSync(file, 'utf8'), {
    filename: path.resolve(file),
    sourceFileName: name,
    babelrc: false,
    configFile: false,
    browserslistConfigFile: false,
    inputSourceMap: false,
    sourceType: 'module',
    highlightCode: false,
    sourceMaps: true,
    presets,
  });
  fs.writeFileSync(path.join(outDir, name), result.code + '\n');
  fs.writeFileSync(path.join(outDir, name + '.map'), JSON.stringify(result.map));
} catch (e) {
  process.stderr.write(String(e) + '\n');
  process.exit(1);
}
