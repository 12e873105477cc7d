#!/usr/bin/env node
// Stand-in for ratel-node's update service: a small working replacement that serves the releases
// published to it, signed with the stand-in's release key (release-key.pem beside this file, whose
// public half ships as src/main/resources/release/pubkey.b64). Node.js only, no packages.
//
//   node stubs/update-service publish JAR VERSION [PLATFORM] [SERVICE]
//   node stubs/update-service serve
//
// Settings: UPDATE_SERVICE_PORT (default 12002), UPDATE_SERVICE_DIR (where published releases are
// kept; default stubs/update-service/releases).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

const port = Number(process.env.UPDATE_SERVICE_PORT || 12002);
const dir = process.env.UPDATE_SERVICE_DIR || path.join(__dirname, 'releases');
const indexFile = path.join(dir, 'index.json');
// The platforms ratel-node ships for (update.Platform); "any" serves them all.
const platforms = ['linux-x64', 'linux-arm64', 'windows-x64', 'windows-arm64', 'macos-x64', 'macos-arm64'];

function readIndex() {
  return fs.existsSync(indexFile) ? JSON.parse(fs.readFileSync(indexFile, 'utf8')) : [];
}

function publish(jar, version, platform = 'any', service = 'ratel-node') {
  if (!jar || !version) throw new Error('usage: publish JAR VERSION [PLATFORM] [SERVICE]');
  if (platform !== 'any' && !platforms.includes(platform)) throw new Error(`unknown platform ${platform}`);
  const bytes = fs.readFileSync(jar);
  const checksum = crypto.createHash('sha256').update(bytes).digest('base64');
  const size = bytes.length;
  // The same bytes ReleaseVerifier checks: SigningPayload's service, version, checksum and size.
  const payload = Buffer.from(`${service}\n${version}\n${checksum}\n${size}`, 'utf8');
  const key = crypto.createPrivateKey(fs.readFileSync(path.join(__dirname, 'release-key.pem')));
  const signature = crypto.sign(null, payload, key).toString('base64');
  const release = { service, version, checksum, size, signature, platform };
  fs.mkdirSync(dir, { recursive: true });
  fs.writeFileSync(path.join(dir, jarName(release)), bytes);
  const index = readIndex().filter((r) => !(r.service === service && r.version === version && r.platform === platform));
  index.push(release);
  fs.writeFileSync(indexFile, JSON.stringify(index, null, 2) + '\n');
  console.log(`Published ${service} ${version} for ${platform}: ${size} bytes, checksum ${checksum}`);
}

function jarName(release) {
  return `${release.service}-${release.version}-${release.platform}.jar`.replace(/[^A-Za-z0-9._-]/g, '_');
}

// The releases of service for platform, newest published last.
function releasesFor(service, platform) {
  return readIndex().filter((r) => r.service === service && (r.platform === platform || r.platform === 'any'));
}

function answer(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

function serve() {
  http.createServer((req, res) => {
    const url = new URL(req.url, 'http://localhost');
    const platform = url.searchParams.get('platform') || '';
    const parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
    console.log(`${req.method} ${req.url}`);
    if (req.method !== 'GET' || parts[0] !== 'v1' || parts[1] !== 'releases' || parts.length < 4) {
      return answer(res, 404, { error: 'no such path' });
    }
    const service = parts[2];
    const published = readIndex().filter((r) => r.service === service);
    if (published.length === 0) return answer(res, 404, { error: `no ${service} release has been published` });
    const releases = releasesFor(service, platform);
    if (releases.length === 0) return answer(res, 422, { error: `no ${service} build for ${platform}` });
    if (parts.length === 4 && parts[3] === 'latest') return answer(res, 200, releases[releases.length - 1]);
    if (parts.length === 5 && parts[4] === 'download') {
      const release = releases.filter((r) => r.version === parts[3]).pop();
      if (!release) return answer(res, 404, { error: `no ${service} ${parts[3]} for ${platform}` });
      return answer(res, 200, fs.readFileSync(path.join(dir, jarName(release))), 'application/java-archive');
    }
    return answer(res, 404, { error: 'no such path' });
  }).listen(port, '127.0.0.1', () => console.log(`Update service stand-in on http://127.0.0.1:${port}, releases in ${dir}`));
}

const [command, ...args] = process.argv.slice(2);
try {
  if (command === 'publish') publish(...args);
  else if (command === 'serve') serve();
  else throw new Error('usage: update-service publish JAR VERSION [PLATFORM] [SERVICE] | serve');
} catch (e) {
  console.error(e.message);
  process.exit(2);
}
