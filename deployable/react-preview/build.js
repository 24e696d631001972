'use strict';
// Builds the React preview compiler into the folder given as the first argument: compiler.cjs,
// react-globals.js (React and ReactDOM for the preview page) and the esbuild-wasm package it runs on,
// which works the same on every processor. Maven zips that folder into /react-preview.zip.
const fs = require('fs');
const path = require('path');
const { execSync } = require('child_process');

const here = __dirname;
const out = path.resolve(process.argv[2]);
if (!fs.existsSync(path.join(here, 'node_modules'))) execSync('npm ci --no-audit --no-fund', { cwd: here, stdio: 'inherit' });
const esbuild = require('./node_modules/esbuild-wasm');

fs.rmSync(out, { recursive: true, force: true });
const wasm = path.join(out, 'node_modules', 'esbuild-wasm');
fs.mkdirSync(wasm, { recursive: true });
for (const name of ['package.json', 'esbuild.wasm', 'wasm_exec.js', 'wasm_exec_node.js', 'lib', 'bin']) {
    fs.cpSync(path.join(here, 'node_modules', 'esbuild-wasm', name), path.join(wasm, name), { recursive: true });
}
fs.copyFileSync(path.join(here, 'compiler.cjs'), path.join(out, 'compiler.cjs'));
esbuild.build({
    stdin: {
        contents: "globalThis.React = require('react'); globalThis.ReactDOM = Object.assign({}, require('react-dom'), require('react-dom/client')); globalThis.ReactJSXRuntime = require('react/jsx-runtime');",
        resolveDir: here,
    },
    bundle: true, minify: true, format: 'iife', outfile: path.join(out, 'react-globals.js'),
    define: { 'process.env.NODE_ENV': '"production"' },
}).then(() => esbuild.stop(), (e) => { console.error(e); process.exit(1); });
