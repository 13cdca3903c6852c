/*
 * Stand-in for the signage control plane: the REST API and Socket.IO server the agent's
 * core.net.ApiClient, core.service.TelemetryScheduler and core.socket.AgentSocketManager talk to.
 * It keeps devices, screens, tokens, heartbeats, command acks, APK manifests and uploads in memory,
 * and lets an operator send a device command, a private message or a screen binding to a
 * connected device and read back what the device sent.
 *
 *   node server.js [port] [host]        (or PORT / HOST; defaults 8090 and 127.0.0.1)
 *
 * Device side (paths and events as the agent uses them):
 *   POST /openrtb/v1/heartbeat              heartbeat; answers screenId, queued commands, or
 *                                           capabilityWriteRejectedReason for a bad token
 *   POST /api/v1/devices/register           {deviceIdentifier}: registers and pairs a new screen
 *   POST /api/v1/devices/resolve            {deviceIdentifier, refreshToken}: screenId, venueType,
 *                                           deviceToken (a new one unless the cached one is kept)
 *   POST /api/v1/commands/:id/ack           {status, details, screenId}
 *   GET  /api/v1/apk/:name/manifest         {version, versionCode, url, changelog}
 *   POST /api/v1/screenshots/upload-url     {fingerprint, contentType, kind}: uploadUrl, cdnUrl
 *   PUT  /uploads/:key, GET /cdn/:key       upload and read back stored bytes
 *   Socket.IO: auth {screenId, deviceToken}; server emits deviceCommand, privateMessage,
 *   screenBinding; the device emits deviceCommandAck.
 * Operator side:
 *   POST /operator/devices/:id/command      {command, payload, via?}: over the socket when the
 *                                           device is connected (unless via=heartbeat), else
 *                                           queued for its next heartbeat; answers commandId.
 *                                           A Wi-Fi configure's plain payload.wifi is sealed
 *                                           for the key of the device's latest heartbeat
 *   POST /operator/devices/:id/message      body emitted as privateMessage
 *   POST /operator/devices/:id/binding      {screenId, action, venueType} stored and emitted
 *   PUT  /operator/apk/:name                manifest to hand out
 *   GET  /operator/acks, /operator/heartbeats, /operator/devices
 */
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || process.env.PORT || 8090);
const host = process.argv[3] || process.env.HOST || '127.0.0.1';

const devices = new Map(); // deviceIdentifier -> {deviceIdentifier, screenId, venueType, token}
const pendingCommands = new Map(); // device/screen id -> [command]
const manifests = new Map();
const uploads = new Map();
const acks = [];
const heartbeats = [];
let screenCount = 0;

const newId = (prefix) => `${prefix}-${crypto.randomBytes(6).toString('hex')}`;
const bearer = (req) => (req.headers.authorization || '').replace(/^Bearer\s+/i, '') || null;
const baseUrl = (req) => `http://${req.headers.host}`;
/** The fields that have a value: the agent reads a missing field as none, a JSON null as "null". */
const present = (body) => Object.fromEntries(Object.entries(body).filter(([, v]) => v != null));

function send(res, status, body, type = 'application/json') {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
  res.end(data);
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
  });
}

/** Device record for a fingerprint or screen id. */
function findDevice(id) {
  if (devices.has(id)) return devices.get(id);
  return [...devices.values()].find((d) => d.screenId && d.screenId === id) || null;
}

/** Whether a socket is in the room of the device (joined under its fingerprint or screen id). */
function roomFor(id) {
  const device = findDevice(id);
  return [id, device && device.deviceIdentifier, device && device.screenId]
    .find((room) => room && (io.sockets.adapter.rooms.get(room) || new Set()).size > 0) || null;
}

/** The Wi-Fi credential key of the device's latest heartbeat that published one. */
function wifiCredentialKey(device) {
  const published = heartbeats.map((h) => h.payload).filter((p) => p.fingerprint === device.deviceIdentifier)
    .map((p) => ((p.deviceCapabilities || {}).amazonRemoteManagement || {}).wifiCredentialKey).filter(Boolean);
  return published[published.length - 1] || null;
}

/**
 * Seals plain Wi-Fi credentials for the device's key as the agent's WifiCredentialStore opens
 * them: a random AES-256 key wrapped with RSA-OAEP (SHA-1, MGF1 SHA-1), a 12-byte IV, and the
 * credentials JSON, valid for 4 minutes (the agent takes up to 5), in AES-GCM with the key id
 * as additional data.
 */
function sealWifi(wifi, key) {
  const aesKey = crypto.randomBytes(32);
  const iv = crypto.randomBytes(12);
  const cipher = crypto.createCipheriv('aes-256-gcm', aesKey, iv);
  cipher.setAAD(Buffer.from(`torlatia:wifi:v1:${key.keyId}`));
  const plain = Buffer.from(JSON.stringify({ ...wifi, expiresAt: Date.now() + 4 * 60 * 1000 }));
  const ciphertext = Buffer.concat([cipher.update(plain), cipher.final(), cipher.getAuthTag()]);
  const publicKey = crypto.createPublicKey({ key: Buffer.from(key.publicKey, 'base64'), format: 'der', type: 'spki' });
  const wrappedKey = crypto.publicEncrypt({ key: publicKey, padding: crypto.constants.RSA_PKCS1_OAEP_PADDING, oaepHash: 'sha1' }, aesKey);
  const b64 = (buffer) => buffer.toString('base64');
  return { algorithm: key.algorithm, keyId: key.keyId, wrappedKey: b64(wrappedKey), iv: b64(iv), ciphertext: b64(ciphertext) };
}

function rejection(device, token) {
  if (!token) return 'device_token_required';
  if (!device) return 'device_not_found';
  if (device.token !== token) return 'invalid_device_token';
  return null;
}

const routes = [
  ['POST', /^\/openrtb\/v1\/heartbeat$/, (req, res, m, body) => {
    const device = findDevice(body.fingerprint || '') || findDevice(req.headers['x-screen-id'] || '');
    heartbeats.push({ at: Date.now(), screenIdHeader: req.headers['x-screen-id'] || null, payload: body });
    const reason = rejection(device, bearer(req));
    if (reason) return send(res, 200, { status: 'ok', capabilityWriteRejectedReason: reason });
    const commands = pendingCommands.get(device.deviceIdentifier) || [];
    pendingCommands.delete(device.deviceIdentifier);
    send(res, 200, present({ status: 'ok', screenId: device.screenId, commands }));
  }],
  ['POST', /^\/api\/v1\/devices\/register$/, (req, res, m, body) => {
    const id = body.deviceIdentifier;
    if (!id) return send(res, 400, { error: 'deviceIdentifier_required' });
    if (!devices.has(id)) {
      devices.set(id, { deviceIdentifier: id, screenId: `screen-${++screenCount}`, venueType: null, token: null });
    }
    send(res, 201, { deviceIdentifier: id, screenId: devices.get(id).screenId });
  }],
  ['POST', /^\/api\/v1\/devices\/resolve$/, (req, res, m, body) => {
    const device = devices.get(body.deviceIdentifier || '');
    if (!device) return send(res, 404, { error: 'device_not_found' });
    if (!device.screenId) return send(res, 404, { error: 'device_not_bound_to_screen' });
    if (body.refreshToken || !device.token) device.token = newId('tok');
    send(res, 200, present({ screenId: device.screenId, venueType: device.venueType, deviceToken: device.token }));
  }],
  ['POST', /^\/api\/v1\/commands\/([^/]+)\/ack$/, (req, res, m, body) => {
    acks.push({ via: 'rest', commandId: decodeURIComponent(m[1]), status: body.status, details: body.details,
      screenId: body.screenId || null, at: Date.now() });
    send(res, 200, { ok: true });
  }],
  ['GET', /^\/api\/v1\/apk\/([^/]+)\/manifest$/, (req, res, m) => {
    const manifest = manifests.get(decodeURIComponent(m[1]));
    return manifest ? send(res, 200, manifest) : send(res, 404, { error: 'manifest_not_found' });
  }],
  ['POST', /^\/api\/v1\/screenshots\/upload-url$/, (req, res, m, body) => {
    if (!body.fingerprint) return send(res, 400, { error: 'fingerprint_required' });
    const key = newId(body.kind || 'screenshot');
    uploads.set(key, { contentType: body.contentType || 'image/png', bytes: null, fingerprint: body.fingerprint });
    send(res, 200, { uploadUrl: `${baseUrl(req)}/uploads/${key}`, cdnUrl: `${baseUrl(req)}/cdn/${key}` });
  }],
  ['PUT', /^\/uploads\/([^/]+)$/, (req, res, m, body, raw) => {
    const upload = uploads.get(m[1]);
    if (!upload) return send(res, 404, { error: 'unknown_upload' });
    upload.bytes = raw;
    upload.contentType = req.headers['content-type'] || upload.contentType;
    send(res, 200, { ok: true, size: raw.length });
  }],
  ['GET', /^\/cdn\/([^/]+)$/, (req, res, m) => {
    const upload = uploads.get(m[1]);
    if (!upload || !upload.bytes) return send(res, 404, { error: 'not_found' });
    send(res, 200, upload.bytes, upload.contentType);
  }],
  ['POST', /^\/operator\/devices\/([^/]+)\/command$/, (req, res, m, body) => {
    const id = decodeURIComponent(m[1]);
    const command = { commandId: body.commandId || newId('cmd'), command: body.command, payload: body.payload || {} };
    if (/^device(\.amazon)?\.wifi\.configure$/.test(command.command) && command.payload.wifi) {
      const device = findDevice(id);
      const key = device && wifiCredentialKey(device);
      if (!key) return send(res, 409, { error: 'wifi_credential_key_unavailable' });
      const { wifi, ...rest } = command.payload;
      command.payload = { ...rest, encryptedWifi: sealWifi(wifi, key) };
    }
    const room = body.via === 'heartbeat' ? null : roomFor(id);
    if (room) {
      io.to(room).emit('deviceCommand', command);
    } else {
      const device = findDevice(id);
      if (!device) return send(res, 404, { error: 'device_not_connected' });
      pendingCommands.set(device.deviceIdentifier, [...(pendingCommands.get(device.deviceIdentifier) || []), command]);
    }
    send(res, 200, { commandId: command.commandId, via: room ? 'socket' : 'heartbeat' });
  }],
  ['POST', /^\/operator\/devices\/([^/]+)\/message$/, (req, res, m, body) => {
    const room = roomFor(decodeURIComponent(m[1]));
    if (!room) return send(res, 404, { error: 'device_not_connected' });
    io.to(room).emit('privateMessage', body);
    send(res, 200, { ok: true });
  }],
  ['POST', /^\/operator\/devices\/([^/]+)\/binding$/, (req, res, m, body) => {
    const id = decodeURIComponent(m[1]);
    const device = findDevice(id);
    const room = roomFor(id);
    if (device) {
      device.screenId = (body.action || 'paired') === 'deleted' ? null : body.screenId || device.screenId;
      if (body.venueType !== undefined) device.venueType = body.venueType;
    }
    if (room) io.to(room).emit('screenBinding', present(body));
    if (!device && !room) return send(res, 404, { error: 'device_not_found' });
    send(res, 200, { ok: true, emitted: !!room });
  }],
  ['PUT', /^\/operator\/apk\/([^/]+)$/, (req, res, m, body) => {
    manifests.set(decodeURIComponent(m[1]), body);
    send(res, 200, { ok: true });
  }],
  ['GET', /^\/operator\/acks$/, (req, res) => send(res, 200, acks)],
  ['GET', /^\/operator\/heartbeats$/, (req, res) => send(res, 200, heartbeats)],
  ['GET', /^\/operator\/devices$/, (req, res) => send(res, 200, [...devices.values()])],
];

const server = http.createServer(async (req, res) => {
  const raw = await readBody(req);
  const path = req.url.split('?')[0];
  for (const [method, pattern, handler] of routes) {
    const m = method === req.method && pattern.exec(path);
    if (!m) continue;
    let body = {};
    if (raw.length && !path.startsWith('/uploads/')) {
      try { body = JSON.parse(raw.toString('utf8')); } catch (e) { return send(res, 400, { error: 'invalid_json' }); }
    }
    return handler(req, res, m, body, raw);
  }
  send(res, 404, { error: 'not_found' });
});

const io = new Server(server);
io.on('connection', (socket) => {
  const { screenId, deviceToken } = socket.handshake.auth || {};
  if (screenId) socket.join(screenId);
  console.log(`socket ${socket.id} connected as ${screenId || '?'}${deviceToken ? ' with token' : ''}`);
  socket.on('deviceCommandAck', (ack) => {
    acks.push({ via: 'socket', device: screenId || null, ...ack, at: Date.now() });
  });
  socket.on('disconnect', () => console.log(`socket ${socket.id} disconnected`));
});

server.listen(port, host, () => console.log(`control-plane stand-in listening on http://${host}:${port}`));
