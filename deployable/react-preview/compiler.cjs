'use strict';
// The React preview compiler: reads {path, buffers} on stdin, bundles the component at path (relative
// to the folder given as the first argument) with esbuild, and prints a ReactPreviewBundle as JSON.
// React itself is not bundled: react-globals.js (built with this file) puts it on globalThis, and
// the preview page runs globals before script.
const fs = require('fs');
const path = require('path');
const esbuild = require('./node_modules/esbuild-wasm');

const GLOBALS = {
    'react': 'React', 'react-dom': 'ReactDOM', 'react-dom/client': 'ReactDOM',
    'react/jsx-runtime': 'ReactJSXRuntime', 'react/jsx-dev-runtime': 'ReactJSXRuntime',
};
const LOADERS = { '.js': 'jsx', '.jsx': 'jsx', '.ts': 'ts', '.tsx': 'tsx', '.mjs': 'js', '.cjs': 'js', '.css': 'css', '.json': 'json' };

function reply(bundle) {
    process.stdout.write(JSON.stringify(bundle));
}

async function main() {
    const root = path.resolve(process.argv[2]);
    const input = JSON.parse(fs.readFileSync(0, 'utf8'));
    const entry = path.resolve(root, input.path || '');
    if (!entry.startsWith(root + path.sep)) return reply({ error: 'The component is not in the open folder.' });
    // Unsaved editor text wins over the file on disk.
    const buffers = new Map(Object.entries(input.buffers || {}).map(([p, text]) => [path.resolve(root, p), text]));
    const preview = {
        name: 'preview',
        setup(build) {
            build.onResolve({ filter: /^react(-dom)?(\/.*)?$/ }, (args) => ({ path: args.path, namespace: 'globals' }));
            build.onLoad({ filter: /.*/, namespace: 'globals' }, (args) => ({
                contents: `module.exports = globalThis.${GLOBALS[args.path] || 'React'};`, loader: 'js',
            }));
            build.onLoad({ filter: /.*/ }, (args) => buffers.has(args.path)
                ? { contents: buffers.get(args.path), loader: LOADERS[path.extname(args.path)] || 'jsx', resolveDir: path.dirname(args.path) }
                : undefined);
        },
    };
    const started = Date.now();
    // The page mounts the module's default export, else its first exported function.
    const main = `import * as Preview from ${JSON.stringify(entry)};
import { createRoot } from 'react-dom/client';
import { createElement } from 'react';
const Component = Preview.default || Object.values(Preview).find((v) => typeof v === 'function');
createRoot(document.getElementById('root')).render(createElement(Component, globalThis.__PREVIEW_PROPS__ || {}));`;
    let result;
    try {
        result = await esbuild.build({
            stdin: { contents: main, resolveDir: root, sourcefile: 'preview-main.jsx', loader: 'jsx' },
            absWorkingDir: root, bundle: true, write: false, outdir: 'out', format: 'iife', jsx: 'automatic',
            loader: { '.png': 'dataurl', '.jpg': 'dataurl', '.gif': 'dataurl', '.svg': 'dataurl', '.woff2': 'dataurl' },
            define: { 'process.env.NODE_ENV': '"development"' }, plugins: [preview], logLevel: 'silent',
        });
    } catch (e) {
        return reply({ error: (e.errors || []).map((m) => text(m)).join('\n') || String(e), timings: { build: Date.now() - started } });
    }
    const out = (ext) => result.outputFiles.filter((f) => f.path.endsWith(ext)).map((f) => f.text).join('\n');
    reply({
        script: out('.js'),
        css: out('.css'),
        globals: fs.readFileSync(path.join(__dirname, 'react-globals.js'), 'utf8'),
        warnings: result.warnings.map(text),
        timings: { build: Date.now() - started },
    });
}

function text(message) {
    const at = message.location ? `${message.location.file}:${message.location.line}: ` : '';
    return at + message.text;
}

main().then(() => esbuild.stop(), (e) => {
    process.stderr.write(String(e && e.stack || e));
    process.exit(1);
});
