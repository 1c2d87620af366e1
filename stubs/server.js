// RLGram server replacement (stand-in): the app's own backend is not part of this repository, so this
// small server does its work in memory, from the app's callers (network/ApiService.kt, SocketManager.kt):
// accounts and JWT (claim userId) with refresh, profiles, dialogs, messages, media blobs, groups, E2EE key
// store, PINs, decoy data, config and the call signalling relay. REST and socket.io on 127.0.0.1:3000.
// Billing is not rebuilt: no payment, promo code or trial activates a plan. Only the route
// POST /test/premium/:userId, present when RLGRAM_TEST_ROUTES=1, sets a subscription active.
'use strict';
const crypto = require('crypto');
const http = require('http');
const express = require('express');
const multer = require('multer');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const SECRET = process.env.JWT_SECRET || crypto.randomBytes(32).toString('hex');
const ACCESS_TTL_S = Number(process.env.ACCESS_TTL_S || 3600);
const now = () => new Date().toISOString();

// ---- state ----
const users = new Map();          // id -> user
const refreshTokens = new Map();  // token -> userId
const conversations = new Map();  // id -> conversation
const messages = [];              // every message, ids ascending
const blobs = new Map();          // fileId -> { data, owner }
const publicKeys = new Map();     // userId -> { public_key, algorithm, updated_at }
const groupWraps = new Map();     // conversationId -> Map(userId -> wrap)
const payments = new Map();       // id -> payment
let nextUserId = 1, nextConvId = 1, nextMessageId = 1, nextPaymentId = 1;
const PLANS = [
  { id: 'month', title: 'Premium на месяц', days: 30, priceRub: 199 },
  { id: 'year', title: 'Premium на год', days: 365, priceRub: 1490 },
];
const PAYMENT_METHODS = [{ id: 'card', title: 'Банковская карта', label: 'Банковская карта' }];
const BADGE_STYLES = ['star', 'flame', 'crown'].map((id) => ({ id, title: id, label: id }));

// ---- tokens ----
const b64url = (buf) => Buffer.from(buf).toString('base64url');
function signJwt(userId, ttlS = ACCESS_TTL_S) {
  const head = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const body = b64url(JSON.stringify({ userId, exp: Math.floor(Date.now() / 1000) + ttlS }));
  const sig = crypto.createHmac('sha256', SECRET).update(`${head}.${body}`).digest('base64url');
  return `${head}.${body}.${sig}`;
}
function verifyJwt(token) {
  const [head, body, sig] = String(token || '').split('.');
  if (!sig) return null;
  const good = crypto.createHmac('sha256', SECRET).update(`${head}.${body}`).digest('base64url');
  if (sig.length !== good.length || !crypto.timingSafeEqual(Buffer.from(sig), Buffer.from(good))) return null;
  const claims = JSON.parse(Buffer.from(body, 'base64url').toString());
  if (claims.exp < Date.now() / 1000) return null;
  const user = users.get(claims.userId);
  return user && !user.deleted ? user : null;
}
function issueTokens(user) {
  const refreshToken = crypto.randomBytes(24).toString('hex');
  refreshTokens.set(refreshToken, user.id);
  return { token: signJwt(user.id), refreshToken };
}
const hash = (s) => crypto.createHash('sha256').update(String(s)).digest('hex');
// Legacy message text, as CryptoManager.encrypt writes it with the secret that every client and the
// server share: Base64(12-byte IV + AES-256-GCM ciphertext + 16-byte tag), keyed by SHA-256 of the
// secret. E2EE payloads ("E2EE1:", "E2EEG1:") are readable by no server and give null.
const LEGACY_KEY = crypto.createHash('sha256').update('SHARED_SECRET_PLACEHOLDER').digest();
function legacyPlain(text) {
  if (/^E2EEG?1:/.test(text)) return null;
  try {
    const raw = Buffer.from(text, 'base64');
    const d = crypto.createDecipheriv('aes-256-gcm', LEGACY_KEY, raw.subarray(0, 12));
    d.setAuthTag(raw.subarray(raw.length - 16));
    return Buffer.concat([d.update(raw.subarray(12, raw.length - 16)), d.final()]).toString('utf8');
  } catch {
    return null;
  }
}

// ---- shapes ----
function userDto(u) {
  return {
    id: u.id, login: u.login, nickname: u.nickname, tag: u.tag, bio: u.bio, username: u.login,
    avatar_url: u.avatar_url, last_seen_at: u.invisible_mode ? null : u.last_seen_at,
    invisible_mode: u.invisible_mode, is_premium: isPremium(u), premium_badge_style: u.premium_badge_style,
  };
}
const online = (id) => (io.sockets.adapter.rooms.get(`user:${id}`)?.size || 0) > 0;
function profile(u, forMe) {
  const user = { ...userDto(u), created_at: u.created_at, is_admin: !!u.is_admin };
  if (forMe) user.last_seen_at = u.last_seen_at;
  return {
    login: u.login, nickname: u.nickname, tag: u.tag, bio: u.bio, username: u.login, created_at: u.created_at,
    avatar_url: u.avatar_url, user,
    presence: { online: !u.invisible_mode && online(u.id), last_seen_at: user.last_seen_at, last_seen_hidden: u.invisible_mode },
  };
}
const isPremium = (u) => !!(u.subscription && new Date(u.subscription.expires_at) > new Date());
function messageDto(m, extra = {}) {
  const sender = users.get(m.sender_id);
  const reply = m.reply_to_message_id ? messages.find((x) => x.id === m.reply_to_message_id) : null;
  const fwd = m.forward_profile_user_id ? users.get(m.forward_profile_user_id) : null;
  // Unset fields go out as JSON null, as a stored row's empty columns do.
  return Object.fromEntries(Object.entries({
    id: m.id, sender_id: m.sender_id, receiver_id: m.receiver_id, text: m.text, created_at: m.created_at,
    conversation_id: m.conversation_id, sender_nickname: sender?.nickname, sender_tag: sender?.tag,
    edited_at: m.edited_at, delivered_at: m.delivered_at, read_at: m.read_at,
    reply_to_message_id: m.reply_to_message_id, forwarded_from_message_id: m.forwarded_from_message_id,
    forward_hide_sender: m.forward_hide_sender, forward_profile_user_id: m.forward_profile_user_id,
    reply_nickname: reply ? users.get(reply.sender_id)?.nickname : null, reply_text: reply?.text,
    forward_profile_nickname: fwd?.nickname, forward_profile_tag: fwd?.tag, ...extra,
  }).map(([k, v]) => [k, v ?? null]));
}
function groupDto(c, me) {
  const members = c.members.map((id) => users.get(id)).filter(Boolean).map((u) => ({
    id: u.id, nickname: u.nickname, tag: u.tag, login: u.login, role: c.roles.get(u.id) || 'member',
    avatar_url: u.avatar_url, is_premium: isPremium(u), premium_badge_style: u.premium_badge_style,
  }));
  const myRole = c.roles.get(me) || 'member';
  return {
    conversation_id: c.id, type: 'group', title: c.title, invite_token: c.invite_token, my_role: myRole,
    members: c.hide_members && myRole !== 'admin' ? [] : members, member_count: c.members.length,
    channel_mode: c.channel_mode, hide_members: c.hide_members, public_slug: c.public_slug, avatar_url: c.avatar_url,
  };
}
const dmShape = (c, me) => ({
  conversation_id: c.id, type: 'dm', peer_id: c.members.find((id) => id !== me) ?? me,
  is_secret: c.secret, disappear_seconds: c.disappear_seconds,
});

// ---- conversation helpers ----
function state(c, userId) {
  if (!c.state.has(userId)) c.state.set(userId, { archived: false, muted: false, pinned: false, lastRead: 0, hidden: false });
  return c.state.get(userId);
}
function newConversation(fields) {
  const c = { id: nextConvId++, members: [], roles: new Map(), state: new Map(), secret: false, disappear_seconds: null,
    pinnedMessage: null, created_at: now(), ...fields };
  conversations.set(c.id, c);
  return c;
}
function ensureDm(a, b, secret, disappearSeconds) {
  let c = [...conversations.values()].find((x) => x.type === 'dm' && x.secret === secret &&
    x.members.includes(a) && x.members.includes(b) && (a !== b || x.members.length === 1));
  if (!c) c = newConversation({ type: 'dm', members: a === b ? [a] : [a, b], secret, disappear_seconds: disappearSeconds ?? null });
  state(c, a).hidden = false;
  return c;
}
const visible = (m, userId) => !m.deleted && !(m.hiddenFor && m.hiddenFor.has(userId)) &&
  !(m.expires_at && new Date(m.expires_at) < new Date());
const convMessages = (c, userId) => messages.filter((m) => m.conversation_id === c.id && visible(m, userId));
const memberOf = (c, userId) => c && c.members.includes(userId);
function blockedBetween(a, b) {
  return users.get(a)?.blocked.has(b) || users.get(b)?.blocked.has(a);
}
function createMessage(sender, c, text, opts = {}) {
  if (c.type === 'group' && c.channel_mode && c.roles.get(sender.id) !== 'admin') throw new Error('Только администратор пишет в канал');
  const peer = c.type === 'dm' ? (c.members.find((id) => id !== sender.id) ?? sender.id) : null;
  if (peer && blockedBetween(sender.id, peer)) throw new Error('Пользователь недоступен');
  const m = { id: nextMessageId++, sender_id: sender.id, receiver_id: peer, text: String(text ?? ''), created_at: now(),
    conversation_id: c.id, edited_at: null, delivered_at: null, read_at: null, ...opts };
  if (c.disappear_seconds) m.expires_at = new Date(Date.now() + c.disappear_seconds * 1000).toISOString();
  messages.push(m);
  c.members.forEach((id) => { state(c, id).hidden = false; });
  state(c, sender.id).lastRead = m.id;
  return m;
}
function toMembers(c, event, payload, exceptId) {
  c.members.filter((id) => id !== exceptId).forEach((id) => io.to(`user:${id}`).emit(event, payload));
}

// ---- app ----
const app = express();
app.use(express.json({ limit: '2mb' }));
const upload = multer({ storage: multer.memoryStorage(), limits: { fileSize: 64 * 1024 * 1024 } });
const auth = (req, res, next) => {
  const raw = String(req.get('Authorization') || '').replace(/^Bearer\s+/i, '');
  const user = verifyJwt(raw);
  if (!user) return res.status(401).json({ message: 'Unauthorized' });
  req.user = user;
  next();
};
const fail = (res, code, message) => res.status(code).json({ message });
const intParam = (v) => Number.parseInt(v, 10);
const groupFor = (req, res) => {
  const c = conversations.get(intParam(req.params.cid));
  if (!c || c.type !== 'group' || !memberOf(c, req.user.id)) { fail(res, 404, 'Группа не найдена'); return null; }
  return c;
};
const adminOf = (c, req, res) => {
  if (c.roles.get(req.user.id) === 'admin') return true;
  fail(res, 403, 'Нужны права администратора');
  return false;
};

// auth and account
app.post('/auth/register', (req, res) => {
  const { login, nickname, password } = req.body || {};
  if (!/^[A-Za-z0-9_.]{3,32}$/.test(login || '')) return res.status(400).type('text').send('Логин: 3-32 латинских символа');
  if (String(password || '').length < 6) return res.status(400).type('text').send('Пароль не короче 6 символов');
  if ([...users.values()].some((u) => !u.deleted && u.login.toLowerCase() === login.toLowerCase())) {
    return res.status(409).type('text').send('Логин занят');
  }
  const u = { id: nextUserId++, login, nickname: String(nickname || login), tag: login.toLowerCase(), bio: '',
    password: hash(password), avatar_url: null, created_at: now(), last_seen_at: now(), invisible_mode: false,
    premium_badge_style: null, subscription: null, blocked: new Set(), reports: [], fcm: new Set(),
    pins: {}, pinEnabled: false, decoyContacts: [] };
  users.set(u.id, u);
  res.status(201).json({ message: 'OK', user: { id: u.id, login, nickname: u.nickname, tag: u.tag, username: login } });
});
app.post('/auth/login', (req, res) => {
  const login = String(req.body?.login ?? req.body?.username ?? '').toLowerCase();
  const u = [...users.values()].find((x) => !x.deleted && x.login.toLowerCase() === login);
  if (!u || u.password !== hash(req.body?.password)) return fail(res, 401, 'Неверный логин или пароль');
  res.json({ message: 'OK', ...issueTokens(u) });
});
app.post('/auth/refresh', (req, res) => {
  const userId = refreshTokens.get(req.body?.refreshToken);
  const u = users.get(userId);
  if (!u || u.deleted) return fail(res, 401, 'Сессия истекла');
  refreshTokens.delete(req.body.refreshToken);
  res.json(issueTokens(u));
});
app.post('/auth/change-password', auth, (req, res) => {
  const { currentPassword, newPassword } = req.body || {};
  if (req.user.password !== hash(currentPassword)) return fail(res, 400, 'Текущий пароль неверен');
  if (String(newPassword || '').length < 6) return fail(res, 400, 'Пароль не короче 6 символов');
  req.user.password = hash(newPassword);
  res.json({ message: 'Пароль изменён', ok: true });
});
app.delete('/auth/account', auth, (req, res) => {
  req.user.deleted = true;
  for (const [t, id] of refreshTokens) if (id === req.user.id) refreshTokens.delete(t);
  io.in(`user:${req.user.id}`).disconnectSockets(true);
  res.json({ message: 'Аккаунт удалён', ok: true });
});
const qrSessions = new Map(); // sessionId -> approving user id (web and admin login by QR)
app.post('/auth/web/qr/approve', auth, (req, res) => {
  if (!req.body?.sessionId) return fail(res, 400, 'Нет сессии');
  qrSessions.set(`web:${req.body.sessionId}`, req.user.id);
  res.json({ message: 'Вход подтверждён', ok: true });
});
app.post('/admin/api/qr/approve', auth, (req, res) => {
  if (!req.user.is_admin) return fail(res, 403, 'Нет прав администратора');
  qrSessions.set(`admin:${req.body?.sessionId}`, req.user.id);
  res.json({ message: 'Вход подтверждён', ok: true });
});
app.get(['/auth/me', '/users/me'], auth, (req, res) => res.json(profile(req.user, true)));

// users
app.get('/users/search', auth, (req, res) => {
  const q = String(req.query.q || '').toLowerCase().replace(/^@/, '');
  const found = q ? [...users.values()].filter((u) => !u.deleted && u.id !== req.user.id &&
    [u.login, u.nickname, u.tag, String(u.id)].some((s) => String(s).toLowerCase().includes(q))) : [];
  res.json({ users: found.slice(0, 50).map(userDto) });
});
app.patch('/users/me', auth, (req, res) => {
  const u = req.user, b = req.body || {};
  if (b.tag != null && [...users.values()].some((x) => x !== u && !x.deleted && x.tag === b.tag)) return fail(res, 409, 'Тег занят');
  for (const k of ['nickname', 'tag', 'bio', 'invisible_mode']) if (b[k] != null) u[k] = b[k];
  if (b.premium_badge_style != null) {
    if (!isPremium(u)) return fail(res, 403, 'Нужен Premium');
    u.premium_badge_style = b.premium_badge_style;
  }
  res.json(profile(u, true));
});
app.post('/users/avatar', auth, upload.single('file'), (req, res) => {
  if (!req.file) return fail(res, 400, 'Нет файла');
  const id = crypto.randomUUID();
  blobs.set(id, { data: req.file.buffer, owner: req.user.id, type: req.file.mimetype, public: true });
  req.user.avatar_url = `/avatars/${id}`;
  res.json({ avatar_url: req.user.avatar_url });
});
app.get('/avatars/:id', (req, res) => {
  const b = blobs.get(req.params.id);
  if (!b || !b.public) return res.sendStatus(404);
  res.type(b.type || 'image/jpeg').send(b.data);
});
app.post('/users/fcm-token', auth, (req, res) => { req.user.fcm.add(req.body?.token); res.json({ ok: true }); });
app.delete('/users/fcm-token', auth, (req, res) => { req.user.fcm.delete(req.body?.token); res.json({ ok: true }); });
const peerUser = (req, res) => {
  const u = users.get(intParam(req.params.id));
  if (!u || u.deleted) { fail(res, 404, 'Пользователь удалён'); return null; }
  return u;
};
app.post('/users/:id/report', auth, (req, res) => {
  const u = peerUser(req, res); if (!u) return;
  u.reports.push({ by: req.user.id, reason: req.body?.reason, message: req.body?.message, at: now() });
  res.json({ message: 'Жалоба отправлена', ok: true });
});
app.get('/users/:id/block-status', auth, (req, res) => res.json({ blocked: req.user.blocked.has(intParam(req.params.id)) }));
app.post('/users/:id/block', auth, (req, res) => {
  const u = peerUser(req, res); if (!u) return;
  req.user.blocked.add(u.id); res.json({ blocked: true });
});
app.delete('/users/:id/block', auth, (req, res) => { req.user.blocked.delete(intParam(req.params.id)); res.json({ blocked: false }); });
app.get('/users/:id', auth, (req, res) => { const u = peerUser(req, res); if (u) res.json(profile(u, false)); });

// dialogs and conversations
app.get('/messages/dialogs/list', auth, (req, res) => {
  const me = req.user.id, archived = String(req.query.archived || '0') === '1';
  const dialogs = [];
  for (const c of conversations.values()) {
    if (!memberOf(c, me)) continue;
    const st = state(c, me);
    if (st.hidden || st.archived !== archived) continue;
    const list = convMessages(c, me);
    if (c.type === 'dm' && list.length === 0) continue;
    const last = list[list.length - 1];
    const unread = list.filter((m) => m.id > st.lastRead && m.sender_id !== me).length;
    const base = { id: c.id, conversation_id: c.id, type: c.type, last_message: last?.text ?? null,
      created_at: last?.created_at ?? c.created_at, unread_count: unread, muted: st.muted, pinned: st.pinned,
      is_secret: c.secret, disappear_seconds: c.disappear_seconds };
    if (c.type === 'group') {
      dialogs.push({ ...base, title: c.title, avatar_url: c.avatar_url, avatar_path: c.avatar_url, member_count: c.members.length });
    } else {
      const peer = users.get(c.members.find((id) => id !== me) ?? me);
      dialogs.push({ ...base, peer_id: peer.id, username: peer.login, nickname: peer.nickname, tag: peer.tag, login: peer.login,
        title: peer.nickname, avatar_url: peer.avatar_url, avatar_path: peer.avatar_url, peer_is_premium: isPremium(peer),
        peer_premium_badge_style: peer.premium_badge_style });
    }
  }
  dialogs.sort((a, b) => (b.pinned - a.pinned) || String(b.created_at).localeCompare(String(a.created_at)));
  res.json({ dialogs });
});
app.post('/conversations/dm', auth, (req, res) => {
  const peer = users.get(intParam(req.body?.peerId));
  if (!peer || peer.deleted) return fail(res, 404, 'Пользователь не найден');
  res.json(dmShape(ensureDm(req.user.id, peer.id, false), req.user.id));
});
app.post('/conversations/secret', auth, (req, res) => {
  const peer = users.get(intParam(req.body?.peerId));
  if (!peer || peer.deleted) return fail(res, 404, 'Пользователь не найден');
  res.json(dmShape(ensureDm(req.user.id, peer.id, true, req.body?.disappearSeconds), req.user.id));
});
const convFor = (req, res) => {
  const c = conversations.get(intParam(req.params.cid));
  if (!memberOf(c, req.user.id)) { fail(res, 404, 'Чат не найден'); return null; }
  return c;
};
app.patch('/conversations/:cid/disappear', auth, (req, res) => {
  const c = convFor(req, res); if (!c) return;
  c.disappear_seconds = req.body?.disappearSeconds ?? null;
  res.json({ ok: true, disappear_seconds: c.disappear_seconds });
});
for (const [path, apply] of [['archive', (st) => { st.archived = true; }], ['unarchive', (st) => { st.archived = false; }],
  ['mute', (st, b) => { st.muted = !!b.muted; }], ['pin', (st, b) => { st.pinned = !!b.pinned; }]]) {
  app.patch(`/conversations/:cid/${path}`, auth, (req, res) => {
    const c = convFor(req, res); if (!c) return;
    apply(state(c, req.user.id), req.body || {});
    res.json({ ok: true });
  });
}
const pinShape = (c) => {
  const m = c.pinnedMessage && messages.find((x) => x.id === c.pinnedMessage.message_id && !x.deleted);
  return m ? { conversation_id: c.id, ...c.pinnedMessage, text: m.text, sender_id: m.sender_id, created_at: m.created_at } : null;
};
app.get('/conversations/:cid/pin', auth, (req, res) => { const c = convFor(req, res); if (c) res.json({ pin: pinShape(c) }); });
app.post('/conversations/:cid/pin', auth, (req, res) => {
  const c = convFor(req, res); if (!c) return;
  const m = messages.find((x) => x.id === intParam(req.body?.messageId) && x.conversation_id === c.id && !x.deleted);
  if (!m) return fail(res, 404, 'Сообщение не найдено');
  c.pinnedMessage = { message_id: m.id, pinned_by: req.user.id, pinned_at: now() };
  res.json({ ok: true, conversation_id: c.id, message_id: m.id });
});
app.delete('/conversations/:cid/pin', auth, (req, res) => {
  const c = convFor(req, res); if (!c) return;
  c.pinnedMessage = null; res.json({ ok: true });
});
app.get('/conversations/:cid/media', auth, (req, res) => {
  const c = convFor(req, res); if (!c) return;
  res.json({ media: convMessages(c, req.user.id).map((m) => ({ id: m.id, sender_id: m.sender_id, conversation_id: c.id,
    text: m.text, created_at: m.created_at, sender_nickname: users.get(m.sender_id)?.nickname })) });
});
app.get('/conversations/:cid/messages/search', auth, (req, res) => {
  const c = convFor(req, res); if (!c) return;
  const q = String(req.query.q || '').toLowerCase();
  res.json({ messages: q ? convMessages(c, req.user.id).filter((m) => (legacyPlain(m.text) ?? '').toLowerCase().includes(q)).map((m) => messageDto(m)) : [] });
});

// messages
app.get('/messages/conversation/:cid', auth, (req, res) => {
  const c = convFor(req, res); if (!c) return;
  res.json({ messages: convMessages(c, req.user.id).map((m) => messageDto(m)) });
});
app.post('/messages/read', auth, (req, res) => {
  const me = req.user.id;
  const c = conversations.get(intParam(req.body?.conversationId)) ||
    (users.has(intParam(req.body?.peerId)) ? ensureDm(me, intParam(req.body.peerId), false) : null);
  if (!memberOf(c, me)) return fail(res, 404, 'Чат не найден');
  const unread = convMessages(c, me).filter((m) => m.sender_id !== me && m.id > state(c, me).lastRead);
  const all = convMessages(c, me);
  if (all.length) state(c, me).lastRead = all[all.length - 1].id;
  const readAt = now();
  unread.forEach((m) => { if (c.type === 'dm') m.read_at = readAt; });
  const bySender = new Map();
  unread.forEach((m) => bySender.set(m.sender_id, [...(bySender.get(m.sender_id) || []), m.id]));
  for (const [sender, ids] of bySender) {
    io.to(`user:${sender}`).emit('messages_read', { readerId: me, lastReadMessageId: ids[ids.length - 1], messageIds: ids, conversationId: c.id });
  }
  res.json({ ok: true });
});
app.post('/messages/forward', auth, (req, res) => {
  const b = req.body || {};
  const target = conversations.get(intParam(b.conversationId));
  if (!memberOf(target, req.user.id)) return fail(res, 404, 'Чат не найден');
  const out = [];
  try {
    for (const id of b.messageIds || []) {
      const src = messages.find((m) => m.id === id && !m.deleted);
      if (!src || !memberOf(conversations.get(src.conversation_id), req.user.id)) continue;
      const m = createMessage(req.user, target, src.text, { forwarded_from_message_id: src.id, forward_hide_sender: !!b.hideSender,
        forward_profile_user_id: b.hideSender ? null : (b.includeProfile ? src.sender_id : null) });
      out.push(messageDto(m));
      toMembers(target, 'receive_message', messageDto(m), req.user.id);
    }
  } catch (e) { return fail(res, 403, e.message); }
  res.json({ messages: out });
});
app.post('/messages', auth, (req, res) => {
  const peer = users.get(intParam(req.body?.receiverId));
  if (!peer || peer.deleted) return fail(res, 404, 'Пользователь не найден');
  const c = ensureDm(req.user.id, peer.id, false);
  try {
    const m = createMessage(req.user, c, req.body?.text);
    toMembers(c, 'receive_message', messageDto(m), req.user.id);
    res.json(messageDto(m));
  } catch (e) { fail(res, 403, e.message); }
});
app.delete('/messages/conversation/:peerId', auth, (req, res) => {
  const me = req.user.id, peer = intParam(req.params.peerId);
  for (const c of conversations.values()) {
    if (c.type !== 'dm' || !memberOf(c, me) || !c.members.includes(peer)) continue;
    messages.filter((m) => m.conversation_id === c.id).forEach((m) => { (m.hiddenFor ||= new Set()).add(me); });
    state(c, me).hidden = true;
  }
  res.json({ ok: true });
});
app.get('/messages/:userId', auth, (req, res) => {
  const peer = intParam(req.params.userId);
  const c = [...conversations.values()].find((x) => x.type === 'dm' && !x.secret && memberOf(x, req.user.id) && x.members.includes(peer));
  res.json({ messages: c ? convMessages(c, req.user.id).map((m) => messageDto(m)) : [] });
});
const ownMessage = (req, res) => {
  const m = messages.find((x) => x.id === intParam(req.params.id) && !x.deleted);
  if (!m || m.sender_id !== req.user.id) { fail(res, 404, 'Сообщение не найдено'); return null; }
  return m;
};
app.patch('/messages/:id', auth, (req, res) => {
  const m = ownMessage(req, res); if (!m) return;
  m.text = String(req.body?.text ?? m.text);
  m.edited_at = now();
  const c = conversations.get(m.conversation_id);
  toMembers(c, 'message_edited', { message: messageDto(m) }, req.user.id);
  res.json({ message: messageDto(m) });
});
app.delete('/messages/:id', auth, (req, res) => {
  const m = ownMessage(req, res); if (!m) return;
  m.deleted = true;
  const fileId = req.body?.fileId;
  if (fileId && blobs.get(fileId)?.owner === req.user.id) blobs.delete(fileId);
  toMembers(conversations.get(m.conversation_id), 'message_deleted', { messageId: m.id, conversationId: m.conversation_id }, req.user.id);
  res.json({ ok: true });
});

// media blobs (already encrypted by the app)
app.post('/media/upload', auth, upload.single('file'), (req, res) => {
  if (!req.file) return fail(res, 400, 'Нет файла');
  const conversationId = intParam(req.body?.conversationId);
  if (conversationId && !memberOf(conversations.get(conversationId), req.user.id)) return fail(res, 404, 'Чат не найден');
  const fileId = crypto.randomUUID();
  blobs.set(fileId, { data: req.file.buffer, owner: req.user.id, conversationId: conversationId || null,
    receiverId: intParam(req.body?.receiverId) || null });
  res.json({ fileId });
});
app.get('/media/:fileId', auth, (req, res) => {
  const b = blobs.get(req.params.fileId);
  const me = req.user.id;
  const allowed = b && (b.owner === me || b.receiverId === me || b.public ||
    (b.conversationId && memberOf(conversations.get(b.conversationId), me)));
  if (!allowed) return fail(res, 404, 'Файл не найден');
  res.type('application/octet-stream').send(b.data);
});

// groups
const randomToken = () => crypto.randomBytes(9).toString('base64url');
app.post('/groups', auth, (req, res) => {
  const title = String(req.body?.title || '').trim();
  if (!title) return fail(res, 400, 'Введите название');
  const ids = [req.user.id, ...(req.body?.memberIds || []).map(Number).filter((id) => users.has(id) && id !== req.user.id)];
  const c = newConversation({ type: 'group', title, members: [...new Set(ids)], invite_token: randomToken(), public_slug: null,
    channel_mode: false, hide_members: false, avatar_url: null });
  c.roles.set(req.user.id, 'admin');
  res.json({ conversation: { conversation_id: c.id, type: 'group', title, invite_token: c.invite_token } });
});
app.post('/groups/join', auth, (req, res) => {
  const key = String(req.body?.token ?? req.body?.inviteToken ?? req.body?.slug ?? '').trim().replace(/^.*\/g\//, '');
  const c = [...conversations.values()].find((x) => x.type === 'group' && key && (x.invite_token === key || x.public_slug === key));
  if (!c) return fail(res, 404, 'Приглашение недействительно');
  if (!c.members.includes(req.user.id)) c.members.push(req.user.id);
  state(c, req.user.id).hidden = false;
  res.json({ conversation: { conversation_id: c.id, type: 'group', title: c.title, invite_token: c.invite_token } });
});
app.get('/groups/:cid', auth, (req, res) => { const c = groupFor(req, res); if (c) res.json({ conversation: groupDto(c, req.user.id) }); });
app.post('/groups/:cid/members', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  const tags = (req.body?.tags || []).map((t) => String(t).toLowerCase().replace(/^@/, ''));
  const found = [...users.values()].filter((u) => !u.deleted && (tags.includes(u.tag.toLowerCase()) ||
    tags.includes(u.login.toLowerCase()) || (req.body?.userIds || []).includes(u.id)));
  if (!found.length) return fail(res, 404, 'Пользователь не найден');
  found.forEach((u) => { if (!c.members.includes(u.id)) c.members.push(u.id); });
  res.json({ conversation: groupDto(c, req.user.id) });
});
app.delete('/groups/:cid/members/:memberId', auth, (req, res) => {
  const c = groupFor(req, res); if (!c) return;
  const target = intParam(req.params.memberId);
  if (target !== req.user.id && !adminOf(c, req, res)) return;
  c.members = c.members.filter((id) => id !== target);
  c.roles.delete(target);
  groupWraps.get(c.id)?.delete(target);
  if (c.members.length && ![...c.roles.values()].includes('admin')) c.roles.set(c.members[0], 'admin');
  res.json({ ok: true });
});
app.patch('/groups/:cid/settings', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  if (req.body?.channel_mode != null) c.channel_mode = !!req.body.channel_mode;
  if (req.body?.hide_members != null) c.hide_members = !!req.body.hide_members;
  res.json({ conversation: groupDto(c, req.user.id) });
});
app.patch('/groups/:cid/slug', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  const slug = String(req.body?.slug || '').trim().toLowerCase();
  if (slug && !/^[a-z0-9_]{3,32}$/.test(slug)) return fail(res, 400, 'Ссылка: 3-32 символа a-z, 0-9, _');
  if (slug && [...conversations.values()].some((x) => x !== c && x.public_slug === slug)) return fail(res, 409, 'Ссылка занята');
  c.public_slug = slug || null;
  res.json({ conversation: groupDto(c, req.user.id) });
});
app.post('/groups/:cid/transfer-admin', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  const target = intParam(req.body?.userId);
  if (!c.members.includes(target)) return fail(res, 404, 'Участник не найден');
  c.roles.set(req.user.id, 'member');
  c.roles.set(target, 'admin');
  res.json({ conversation: groupDto(c, req.user.id) });
});
app.post('/groups/:cid/avatar', auth, upload.single('file'), (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  if (!req.file) return fail(res, 400, 'Нет файла');
  const id = crypto.randomUUID();
  blobs.set(id, { data: req.file.buffer, owner: req.user.id, type: req.file.mimetype, public: true });
  c.avatar_url = `/avatars/${id}`;
  res.json({ avatar_url: c.avatar_url });
});
app.post('/groups/:cid/invite/regenerate', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  c.invite_token = randomToken();
  res.json({ invite_token: c.invite_token });
});
app.patch('/groups/:cid', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  const title = String(req.body?.title || '').trim();
  if (!title) return fail(res, 400, 'Введите название');
  c.title = title;
  res.json({ conversation: groupDto(c, req.user.id) });
});
app.delete('/groups/:cid', auth, (req, res) => {
  const c = groupFor(req, res); if (!c || !adminOf(c, req, res)) return;
  conversations.delete(c.id);
  groupWraps.delete(c.id);
  res.json({ ok: true });
});

// E2EE key store (opaque strings)
const keyShape = (id) => { const k = publicKeys.get(id); return k ? { user_id: id, ...k } : null; };
app.put('/crypto/keys/me', auth, (req, res) => {
  if (!req.body?.publicKey) return fail(res, 400, 'Нет ключа');
  publicKeys.set(req.user.id, { public_key: req.body.publicKey, algorithm: req.body.algorithm || 'p256-ecdh', updated_at: now() });
  res.json({ ok: true });
});
app.get('/crypto/keys/me', auth, (req, res) => res.json({ key: keyShape(req.user.id) }));
app.get('/crypto/keys/:userId', auth, (req, res) => res.json({ key: keyShape(intParam(req.params.userId)) }));
app.put('/crypto/groups/:cid/keys/wraps', auth, (req, res) => {
  const c = groupFor(req, res); if (!c) return;
  const wraps = groupWraps.get(c.id) || new Map();
  groupWraps.set(c.id, wraps);
  for (const w of req.body?.wraps || []) {
    if (c.members.includes(w.userId)) wraps.set(w.userId, { wrapped_key: w.wrappedKey, wrapped_by_user_id: req.user.id, key_version: 1 });
  }
  res.json({ ok: true });
});
app.get('/crypto/groups/:cid/keys/me', auth, (req, res) => {
  const c = groupFor(req, res); if (!c) return;
  const w = groupWraps.get(c.id)?.get(req.user.id);
  res.json({ wrap: w ? { user_id: req.user.id, ...w } : null });
});
app.get('/crypto/groups/:cid/keys/missing', auth, (req, res) => {
  const c = groupFor(req, res); if (!c) return;
  const wraps = groupWraps.get(c.id) || new Map();
  res.json({ userIds: c.members.filter((id) => !wraps.has(id)) });
});

// PINs (decoy and delete PINs are Premium)
const PIN_TYPES = ['app', 'decoy', 'delete'];
app.get('/security/pins', auth, (req, res) => {
  const p = req.user.pins;
  res.json({ pin_enabled: req.user.pinEnabled, has_app_pin: !!p.app, has_decoy_pin: !!p.decoy, has_delete_pin: !!p.delete,
    is_premium: isPremium(req.user) });
});
app.post('/security/pins/set', auth, (req, res) => {
  const { type, pin } = req.body || {};
  if (!PIN_TYPES.includes(type) || !/^\d{4,8}$/.test(String(pin || ''))) return fail(res, 400, 'PIN: 4-8 цифр');
  if (type !== 'app' && !isPremium(req.user)) return fail(res, 403, 'Нужен Premium');
  if (PIN_TYPES.some((t) => t !== type && req.user.pins[t] === hash(pin))) return fail(res, 409, 'PIN совпадает с другим');
  req.user.pins[type] = hash(pin);
  if (type === 'app') req.user.pinEnabled = true;
  res.json({ ok: true });
});
app.post('/security/pins/verify', auth, (req, res) => {
  const pin = hash(req.body?.pin);
  const mode = PIN_TYPES.find((t) => req.user.pins[t] === pin);
  if (!mode) return res.status(400).json({ ok: false, mode: null });
  res.json({ ok: true, mode });
});
app.post('/security/pins/disable', auth, (req, res) => {
  const { type, pin } = req.body || {};
  if (!PIN_TYPES.includes(type) || req.user.pins[type] !== hash(pin)) return fail(res, 400, 'Неверный PIN');
  delete req.user.pins[type];
  if (type === 'app') req.user.pinEnabled = false;
  res.json({ ok: true });
});

// decoy data
app.get('/decoy/contacts', auth, (req, res) => res.json({ contacts: req.user.decoyContacts }));
app.put('/decoy/contacts', auth, (req, res) => {
  req.user.decoyContacts = (req.body?.contacts || []).filter((c) => String(c.contact_name || '').trim())
    .map((c) => ({ slot_index: Number(c.slot_index), contact_name: String(c.contact_name).trim() }));
  res.json({ contacts: req.user.decoyContacts });
});
app.get('/decoy/messages', auth, (req, res) => {
  const slot = intParam(req.query.slot);
  const contact = req.user.decoyContacts.find((c) => c.slot_index === slot);
  if (!contact) return fail(res, 404, 'Контакт не найден');
  res.json({ contact_name: contact.contact_name, slot_index: slot, messages: contact.messages || [] });
});

// premium: a billing stand-in that answers unpaid
app.get('/premium/plans', auth, (req, res) => res.json({ plans: PLANS, paymentMethods: PAYMENT_METHODS, paymentsEnabled: true }));
app.get('/premium/subscription', auth, (req, res) => res.json({ active: isPremium(req.user), subscription: req.user.subscription }));
app.get('/premium/badge-styles', auth, (req, res) => res.json({ styles: BADGE_STYLES }));
app.post('/premium/subscribe', auth, (req, res) => res.status(402).json({ ok: false, message: 'Оплата недоступна' }));
app.post('/premium/payment/init', auth, (req, res) => {
  const plan = PLANS.find((p) => p.id === req.body?.plan);
  if (!plan) return res.status(400).type('text').send('Тариф не найден');
  const payment = { id: nextPaymentId++, plan: plan.id, payment_method: req.body?.paymentMethod, amount_rub: plan.priceRub,
    status: 'pending', userId: req.user.id };
  payments.set(payment.id, payment);
  res.json({ payment, confirmUrl: null, requiresConfirmation: true });
});
app.post('/premium/payment/confirm', auth, (req, res) => {
  const payment = payments.get(intParam(req.body?.paymentId));
  if (!payment || payment.userId !== req.user.id) return fail(res, 404, 'Платёж не найден');
  payment.status = 'unpaid';
  res.status(402).json({ ok: false, subscription: null, message: 'Платёж не прошёл' });
});
if (process.env.RLGRAM_TEST_ROUTES === '1') {
  app.post('/test/premium/:userId', (req, res) => {
    const u = users.get(intParam(req.params.userId));
    if (!u) return res.sendStatus(404);
    u.subscription = { plan: 'test', expires_at: new Date(Date.now() + 30 * 864e5).toISOString() };
    res.json({ active: true });
  });
  // Makes a test user an administrator, who may approve admin-panel logins.
  app.post('/test/admin/:userId', (req, res) => {
    const u = users.get(intParam(req.params.userId));
    if (!u) return res.sendStatus(404);
    u.is_admin = true;
    res.json({ is_admin: true });
  });
  // Who approved a QR login session ("web:<id>" or "admin:<id>"), as the login page would learn it.
  app.get('/test/qr/:key', (req, res) => res.json({ approvedBy: qrSessions.get(req.params.key) ?? null }));
  // The push tokens a user's devices registered.
  app.get('/test/fcm/:userId', (req, res) => res.json({ tokens: [...(users.get(intParam(req.params.userId))?.fcm || [])] }));
  // An access token for the user that has already expired, as one left from an earlier session.
  app.post('/test/expired-token/:userId', (req, res) => res.json({ token: signJwt(intParam(req.params.userId), -60) }));
  // Sets the minimum app build and download link that config/android answers (0 puts the defaults back).
  app.post('/test/min-version/:code', (req, res) => {
    minVersionOverride = intParam(req.params.code);
    downloadUrlOverride = req.query.url || null;
    res.json({ ok: true });
  });
}
let minVersionOverride = 0, downloadUrlOverride = null;

// config
app.get('/config/android', (req, res) => res.json({
  minAndroidVersionCode: minVersionOverride || Number(process.env.MIN_ANDROID_VERSION_CODE || 1),
  downloadUrl: downloadUrlOverride || process.env.DOWNLOAD_URL || null,
}));
app.get('/config/webrtc', (req, res) => res.json({ iceServers: JSON.parse(process.env.ICE_SERVERS || '[]') }));

// ---- socket.io ----
const server = http.createServer(app);
const io = new Server(server, { path: '/socket.io/' });
const calls = new Map(); // callId -> { callerId, calleeId, accepted, queue }
const inCall = (id) => [...calls.values()].some((c) => c.callerId === id || c.calleeId === id);
io.use((socket, next) => {
  const user = verifyJwt(socket.handshake.auth?.token);
  if (!user) return next(new Error('unauthorized'));
  socket.data.user = user;
  next();
});
function presence(u, isOnline) {
  u.last_seen_at = now();
  if (u.invisible_mode) return;
  const peers = new Set();
  for (const c of conversations.values()) if (memberOf(c, u.id)) c.members.forEach((id) => id !== u.id && peers.add(id));
  peers.forEach((id) => io.to(`user:${id}`).emit('presence', { userId: u.id, online: isOnline, lastSeenAt: u.last_seen_at }));
}
io.on('connection', (socket) => {
  const me = socket.data.user;
  socket.join(`user:${me.id}`);
  presence(me, true);
  socket.on('send_message', (d = {}) => {
    try {
      const c = d.conversationId ? conversations.get(Number(d.conversationId)) : ensureDm(me.id, Number(d.receiverId), false);
      if (!memberOf(c, me.id)) throw new Error('Чат не найден');
      const m = createMessage(me, c, d.text, { reply_to_message_id: d.replyToMessageId || null,
        forward_profile_user_id: d.forwardProfileUserId || null, forward_hide_sender: !!d.forwardHideSender });
      socket.emit('message_sent', messageDto(m, { clientMessageId: d.clientMessageId }));
      toMembers(c, 'receive_message', messageDto(m), me.id);
    } catch (e) {
      socket.emit('message_error', { message: e.message, clientMessageId: d.clientMessageId });
    }
  });
  socket.on('message_delivered', (d = {}) => {
    const m = messages.find((x) => x.id === Number(d.messageId));
    if (!m || m.receiver_id !== me.id || m.delivered_at) return;
    m.delivered_at = now();
    io.to(`user:${m.sender_id}`).emit('message_status', { messageId: m.id, deliveredAt: m.delivered_at });
  });
  for (const ev of ['typing_start', 'typing_stop']) {
    socket.on(ev, (d = {}) => {
      const c = conversations.get(Number(d.conversationId));
      if (memberOf(c, me.id)) toMembers(c, ev, { conversationId: c.id, userId: me.id }, me.id);
    });
  }
  socket.on('call_invite', (d = {}) => {
    const calleeId = Number(d.calleeId);
    if (!users.has(calleeId) || calleeId === me.id || !online(calleeId) || blockedBetween(me.id, calleeId)) return socket.emit('call_unavailable', {});
    if (inCall(calleeId) || inCall(me.id)) return socket.emit('call_busy', {});
    const callId = crypto.randomUUID();
    calls.set(callId, { callerId: me.id, calleeId, accepted: false, queue: [] });
    io.to(`user:${calleeId}`).emit('call_incoming', { callId, callerId: me.id, video: d.video !== false });
    socket.emit('call_ringing', { callId, calleeId });
  });
  const callOf = (d) => { const c = calls.get(String(d?.callId)); return c && (c.callerId === me.id || c.calleeId === me.id) ? c : null; };
  const other = (c) => (c.callerId === me.id ? c.calleeId : c.callerId);
  socket.on('call_accept', (d) => {
    const c = callOf(d); if (!c || c.calleeId !== me.id) return;
    c.accepted = true;
    io.to(`user:${c.callerId}`).emit('call_accepted', { callId: d.callId });
    // Signals sent before the callee accepted are delivered now (the caller's offer may come early).
    c.queue.splice(0).forEach((s) => io.to(`user:${c.calleeId}`).emit('call_signal', s));
  });
  socket.on('call_reject', (d) => {
    const c = callOf(d); if (!c) return;
    calls.delete(String(d.callId));
    io.to(`user:${other(c)}`).emit('call_ended', { callId: d.callId, reason: 'rejected' });
  });
  socket.on('call_end', (d) => {
    const c = callOf(d); if (!c) return;
    calls.delete(String(d.callId));
    io.to(`user:${other(c)}`).emit('call_ended', { callId: d.callId, reason: d.reason || 'ended' });
  });
  socket.on('call_signal', (d) => {
    const c = callOf(d); if (!c) return;
    if (!c.accepted && c.callerId === me.id) c.queue.push(d);
    else io.to(`user:${other(c)}`).emit('call_signal', d);
  });
  socket.on('disconnect', () => {
    if (online(me.id)) return;
    presence(me, false);
    for (const [id, c] of calls) {
      if (c.callerId !== me.id && c.calleeId !== me.id) continue;
      calls.delete(id);
      io.to(`user:${other(c)}`).emit('call_ended', { callId: id, reason: 'disconnected' });
    }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`RLGram server replacement on http://127.0.0.1:${PORT}/`));
