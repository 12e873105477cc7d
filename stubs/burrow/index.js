#!/usr/bin/env node
// Stand-in for a Burrow, a plain one: the server that commands nodes is not rebuilt here. It makes
// node tokens, registers nodes, and holds their signed WebSocket links, sending the instructions
// typed on its standard input. Its Ed25519 key, TLS certificate, tokens and nodes are kept in a
// state folder, so a restart keeps them.
//
//   node stubs/burrow token [encrypted|pinned|system]   a node token for `ratel-node setup`
//   node stubs/burrow machine-code                      a code without a key (not a node token)
//   node stubs/burrow serve                             serve; then type `TYPE [JSON params]`,
//                                                       `close CODE`, `badsig TYPE` or `skip TYPE`
//
// Settings: BURROW_PORT (default 8443), BURROW_HTTP=1 (plain HTTP instead of HTTPS), BURROW_NAME,
// BURROW_APPROVE=no (new nodes wait for approval), BURROW_STATE (default stubs/burrow/state).
// A node is disabled or removed by editing nodes.json in the state folder.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');
const readline = require('readline');
const { execFileSync } = require('child_process');
const { WebSocketServer } = require('ws');

const port = Number(process.env.BURROW_PORT || 8443);
const plain = process.env.BURROW_HTTP === '1';
const burrowName = process.env.BURROW_NAME || 'Test Burrow';
const stateDir = process.env.BURROW_STATE || path.join(__dirname, 'state');
const url = `${plain ? 'http' : 'https'}://127.0.0.1:${port}`;
const file = (name) => path.join(stateDir, name);
// The prefixes each signature covers, as the node's NodeProtocol and NodeRegistrar name them.
const PREFIX = {
  register: 'ratel-node-register/1\n', registered: 'ratel-node-registered/1\n', connect: 'ratel-node-connect/1\n',
  hello: 'ratel-node-hello/1\n', instruction: 'ratel-node-instruction/1\n', answer: 'ratel-node-answer/1\n',
};
const SPKI_ED25519 = Buffer.from('302a300506032b6570032100', 'hex');

function readJson(name, fallback) {
  return fs.existsSync(file(name)) ? JSON.parse(fs.readFileSync(file(name), 'utf8')) : fallback;
}
function writeJson(name, value) {
  fs.writeFileSync(file(name), JSON.stringify(value, null, 2) + '\n');
}

function burrowKey() {
  fs.mkdirSync(stateDir, { recursive: true });
  if (!fs.existsSync(file('burrow-key.pem'))) {
    const { privateKey } = crypto.generateKeyPairSync('ed25519');
    fs.writeFileSync(file('burrow-key.pem'), privateKey.export({ type: 'pkcs8', format: 'pem' }), { mode: 0o600 });
  }
  return crypto.createPrivateKey(fs.readFileSync(file('burrow-key.pem')));
}
function rawPublicKey(privateKey) {
  return crypto.createPublicKey(privateKey).export({ type: 'spki', format: 'der' }).subarray(SPKI_ED25519.length);
}
function nodeKey(base64) {
  const raw = Buffer.from(base64, 'base64');
  if (raw.length !== 32) throw new Error('not an Ed25519 key');
  return crypto.createPublicKey({ key: Buffer.concat([SPKI_ED25519, raw]), format: 'der', type: 'spki' });
}
function sign(prefix, body) {
  return crypto.sign(null, Buffer.concat([Buffer.from(prefix), Buffer.from(body)]), burrowKey()).toString('base64');
}
function verify(prefix, body, signature, publicKey) {
  try {
    return crypto.verify(null, Buffer.concat([Buffer.from(prefix), Buffer.from(body)]), publicKey, Buffer.from(signature || '', 'base64'));
  } catch (e) {
    return false;
  }
}

// A self-signed certificate for 127.0.0.1 and localhost, made once with openssl.
function certificate() {
  fs.mkdirSync(stateDir, { recursive: true });
  if (!fs.existsSync(file('cert.pem'))) {
    execFileSync('openssl', ['req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1', '-nodes',
      '-keyout', file('tls-key.pem'), '-out', file('cert.pem'), '-days', '3650', '-subj', '/CN=127.0.0.1',
      '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost'], { stdio: 'ignore' });
  }
  return { cert: fs.readFileSync(file('cert.pem')), key: fs.readFileSync(file('tls-key.pem')) };
}
// The pin PinnedHttps computes: the SHA-256 of the certificate's public key, in hex.
function pin() {
  const spki = new crypto.X509Certificate(certificate().cert).publicKey.export({ type: 'spki', format: 'der' });
  return crypto.createHash('sha256').update(spki).digest('hex');
}

function encodeCode(code) {
  return Buffer.from(JSON.stringify(code)).toString('base64url');
}
function newToken() {
  const token = crypto.randomBytes(24).toString('base64url');
  fs.mkdirSync(stateDir, { recursive: true });
  writeJson('tokens.json', { ...readJson('tokens.json', {}), [token]: { used: false, createdAt: Date.now() } });
  return token;
}

function token(mode = 'pinned') {
  if (!['encrypted', 'pinned', 'system'].includes(mode)) throw new Error('usage: token [encrypted|pinned|system]');
  const code = { u: url, t: newToken(), m: mode };
  if (mode === 'pinned') code.p = pin();
  code.k = rawPublicKey(burrowKey()).toString('base64');
  console.log(encodeCode(code));
}

function register(req, res, raw) {
  const reply = (status, body, headers = {}) => {
    res.writeHead(status, { 'Content-Type': 'application/json', ...headers });
    res.end(body);
  };
  let registration;
  try {
    registration = JSON.parse(raw);
    if (!verify(PREFIX.register, raw, req.headers['x-ratel-node-signature'], nodeKey(registration.publicKey))) throw new Error();
  } catch (e) {
    return reply(400, JSON.stringify({ error: "the registration isn't signed by the key it carries" }));
  }
  const tokens = readJson('tokens.json', {});
  const entry = tokens[registration.invitation];
  if (!entry || entry.used) {
    console.log(`refused a registration from ${registration.hostname}: unknown or used token`);
    return reply(401, JSON.stringify({ error: 'this token is expired, used or revoked' }));
  }
  entry.used = true;
  writeJson('tokens.json', tokens);
  const node = {
    nodeId: crypto.randomUUID(), name: registration.hostname, slug: registration.hostname.toLowerCase().replace(/[^a-z0-9]+/g, '-'),
    publicKey: registration.publicKey, approved: process.env.BURROW_APPROVE !== 'no', disabled: false,
    os: registration.os, arch: registration.arch, version: registration.version,
  };
  writeJson('nodes.json', { ...readJson('nodes.json', {}), [node.nodeId]: node });
  console.log(`registered ${node.name} as ${node.nodeId} (${node.os}-${node.arch}, ratel-node ${node.version})`);
  const body = JSON.stringify({
    nodeId: node.nodeId, name: node.name, burrowName, slug: node.slug, approved: node.approved, publicKey: node.publicKey,
  });
  reply(200, body, { 'X-Ratel-Node-Signature': sign(PREFIX.registered, body) });
}

// The live links, by node id.
const links = new Map();

function connect(ws, req) {
  const h = (name) => req.headers[name.toLowerCase()] || '';
  const nodeId = h('X-Ratel-Node');
  const node = readJson('nodes.json', {})[nodeId];
  if (!node) return ws.close(4404, 'unknown node');
  const payload = `${nodeId}\n${h('X-Ratel-Node-Timestamp')}\n${h('X-Ratel-Node-Nonce')}\n${h('X-Ratel-Node-Client')}`;
  const fresh = Math.abs(Date.now() - Number(h('X-Ratel-Node-Timestamp'))) < 5 * 60 * 1000;
  if (!fresh || !verify(PREFIX.connect, payload, h('X-Ratel-Node-Signature'), nodeKey(node.publicKey))) {
    return ws.close(4401, 'bad signature or stale timestamp');
  }
  if (node.disabled) return ws.close(4403, 'node disabled');
  const older = links.get(nodeId);
  if (older) older.ws.close(4409, 'another connection took over');
  const link = { ws, node, nonce: h('X-Ratel-Node-Nonce'), seq: 0 };
  links.set(nodeId, link);
  console.log(`${node.name} connected (${h('X-Ratel-Node-Client')})`);
  const hello = JSON.stringify({ nodeId, connection: link.nonce, burrowName, approved: node.approved });
  ws.send(JSON.stringify({ body: hello, sig: sign(PREFIX.hello, hello) }));
  ws.on('message', (data) => {
    try {
      const frame = JSON.parse(data.toString());
      const ok = verify(PREFIX.answer, frame.body, frame.sig, nodeKey(node.publicKey));
      console.log(`answer from ${node.name}${ok ? '' : ' (BAD SIGNATURE)'}: ${frame.body}`);
    } catch (e) {
      console.log(`unreadable frame from ${node.name}: ${data}`);
    }
  });
  ws.on('close', (code) => {
    if (links.get(nodeId) === link) links.delete(nodeId);
    console.log(`${node.name} disconnected (${code})`);
  });
}

function send(line) {
  const words = line.trim().split(/\s+/);
  if (!words[0]) return;
  if (links.size === 0) return console.log('no node is connected');
  if (words[0] === 'close') {
    for (const { ws } of links.values()) ws.close(Number(words[1] || 1000), 'closed from the stand-in');
    return;
  }
  // `badsig TYPE` signs with another key, `skip TYPE` leaves a gap in the numbering.
  const mode = ['badsig', 'skip'].includes(words[0]) ? words.shift() : null;
  const type = words.shift();
  const rest = line.trim().split(/\s+/).slice(mode ? 2 : 1).join(' ');
  let data;
  try {
    data = rest ? JSON.parse(rest) : undefined;
  } catch (e) {
    return console.log(`not JSON: ${rest}`);
  }
  for (const link of links.values()) {
    link.seq += mode === 'skip' ? 2 : 1;
    const body = JSON.stringify({ connection: link.nonce, seq: link.seq, id: crypto.randomUUID(), type, data });
    const sig = mode === 'badsig'
      ? crypto.sign(null, Buffer.from(PREFIX.instruction + body), crypto.generateKeyPairSync('ed25519').privateKey).toString('base64')
      : sign(PREFIX.instruction, body);
    link.ws.send(JSON.stringify({ body, sig }));
    console.log(`sent #${link.seq} ${type} to ${link.node.name}`);
  }
}

function serve() {
  burrowKey();
  const handler = (req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      if (req.method === 'POST' && req.url === '/v1/nodes/register') return register(req, res, Buffer.concat(chunks).toString());
      res.writeHead(404, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ error: 'no such path' }));
    });
  };
  // The node's link offers its own ALPN protocol, ratel-machine/1, which a Burrow takes.
  const tls = { ...certificate(), ALPNProtocols: ['http/1.1', 'ratel-machine/1'] };
  const server = plain ? http.createServer(handler) : https.createServer(tls, handler);
  new WebSocketServer({ server, path: '/v1/nodes/connect' }).on('connection', connect);
  server.listen(port, '127.0.0.1', () => console.log(`${burrowName} stand-in on ${url}, state in ${stateDir}`));
  readline.createInterface({ input: process.stdin }).on('line', send);
}

const [command, ...args] = process.argv.slice(2);
try {
  if (command === 'token') token(...args);
  else if (command === 'machine-code') console.log(encodeCode({ u: url, t: newToken() }));
  else if (command === 'serve') serve();
  else throw new Error('usage: burrow token [encrypted|pinned|system] | machine-code | serve');
} catch (e) {
  console.error(e.message);
  process.exit(2);
}
