// Stand-in for the Zalberia backend: the REST API under /api and the Socket.IO socket that the app's
// data sources use, served on loopback for the tests and local runs. It keeps every user's state in
// memory, keyed by the "sub" of the bearer JWT (the signature is not checked; an absent token or a
// past "exp" gets 401), and does the server's work from what it is given: stores uploads, assigns
// ids, pages changes, moves contents through their processing stages on timers and derives the
// results (titles, transcripts, tags, polish, folder descriptions, usage) from the content itself.
// Start: node stubs/backend/server.js [port]   (port 0 or none = any free port; first stdout line
// is "LISTENING <port>"). Env: STEP_MS (processing step delay), AUDIO_LIMIT_SECONDS,
// DAILY_FREE_LIMIT, FIVE_HOUR_UNIT_LIMIT, WEEKLY_UNIT_LIMIT, AI_TOKEN_CAPACITY.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const num = (name, dflt) => (process.env[name] ? Number(process.env[name]) : dflt);
const STEP_MS = num('STEP_MS', 400);
const AUDIO_LIMIT_SECONDS = num('AUDIO_LIMIT_SECONDS', 3600);
const DAILY_FREE_LIMIT = num('DAILY_FREE_LIMIT', 20);
const FIVE_HOUR_UNIT_LIMIT = num('FIVE_HOUR_UNIT_LIMIT', 50);
const WEEKLY_UNIT_LIMIT = num('WEEKLY_UNIT_LIMIT', 500);
const AI_TOKEN_CAPACITY = num('AI_TOKEN_CAPACITY', 100000);
const TOKENS_PER_CREDIT = 1000;
const HOUR = 3600 * 1000;
const DAY = 24 * HOUR;
const BUCKET = 'zalberia-stand-in';

const uuid = () => crypto.randomUUID();
const iso = (ms) => (ms == null ? undefined : new Date(ms).toISOString());
const parseIso = (s) => (typeof s === 'string' && !Number.isNaN(Date.parse(s)) ? Date.parse(s) : null);
const isBlank = (s) => typeof s !== 'string' || s.trim() === '';
// Drops undefined/null values so optional keys are left out rather than sent as null.
const compact = (o) => Object.fromEntries(Object.entries(o).filter(([, v]) => v !== undefined && v !== null));

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

// ---------------------------------------------------------------------------------------------
// State
// ---------------------------------------------------------------------------------------------
const users = new Map();
const devices = new Map(); // normalised hardware id -> device (a device belongs to one user at a time)
let nextAgentId = 1001;

function userState(sub) {
  let u = users.get(sub);
  if (!u) {
    u = {
      id: sub,
      createdAt: Date.now(),
      contents: new Map(), // server id -> content
      tombstones: [], // {id, at}
      uploads: new Map(), // r2Key -> {bytes, fileName, fileSize, mimeType, originalName, uploadedAt}
      files: new Map(), // fileStorage id -> {contentId, r2Key}
      folders: new Map(),
      profile: { autoResumeProcessing: true, timezone: 'UTC' },
      studio: { autoProcessingEnabled: true },
      tasks: new Map(),
      usage: [], // AI operations: {id, requestId, operation, serviceType, units, tokens, success, errorMessage, at, contentId, folderId}
      audio: [], // {seconds, at}
      deviceJobs: new Map(), // deviceId|fileName|size -> {jobId, deviceFileId, contentId}
      agentMode: null,
    };
    users.set(sub, u);
  }
  return u;
}

// ---------------------------------------------------------------------------------------------
// Auth: "Bearer header.payload.signature", payload {sub, exp (seconds)}
// ---------------------------------------------------------------------------------------------
function subFromToken(token) {
  if (isBlank(token)) return null;
  const parts = token.trim().split('.');
  if (parts.length < 2) return null;
  try {
    const payload = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    if (isBlank(payload.sub) || typeof payload.exp !== 'number') return null;
    return payload.exp * 1000 > Date.now() ? payload.sub : null;
  } catch (e) {
    return null;
  }
}

function authenticate(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  const sub = m && subFromToken(m[1]);
  if (!sub) throw new HttpError(401, 'Unauthorized: missing, malformed or expired token');
  return userState(sub);
}

// ---------------------------------------------------------------------------------------------
// Time keys in the user's timezone
// ---------------------------------------------------------------------------------------------
function validTimezone(tz) {
  try { new Intl.DateTimeFormat('en-US', { timeZone: tz }); return true; } catch (e) { return false; }
}
function dayKey(ms, tz) {
  return new Intl.DateTimeFormat('en-CA', { timeZone: tz, year: 'numeric', month: '2-digit', day: '2-digit' }).format(new Date(ms));
}
const monthKey = (ms, tz) => dayKey(ms, tz).slice(0, 7);
function nextUtcMidnight(ms) { const d = new Date(ms); return Date.UTC(d.getUTCFullYear(), d.getUTCMonth(), d.getUTCDate() + 1); }
function nextUtcMonth(ms) { const d = new Date(ms); return Date.UTC(d.getUTCFullYear(), d.getUTCMonth() + 1, 1); }

// ---------------------------------------------------------------------------------------------
// Text work: titles, tags, summaries, transcripts, polish
// ---------------------------------------------------------------------------------------------
const STOP_WORDS = new Set(('about above after again also because been before being below between both could does ' +
  'doing down during each from further have having here into just more most once only other over same should ' +
  'some such than that their them then there these they this those through under until very what when where ' +
  'which while will with would your yours').split(' '));

function contentText(c) {
  return [c.polishedText, c.extractedText, c.rawTextContent].find((t) => !isBlank(t)) || '';
}
function titleFrom(text) {
  const firstLine = text.trim().split(/\n|(?<=[.!?])\s/)[0];
  const words = firstLine.split(/\s+/).filter(Boolean).slice(0, 6).join(' ')
    .replace(/[\s.,;:!?-]+$/, '').replace(/\s+(a|an|and|of|or|the|to|in|on|for|with)$/i, '');
  const title = words.length > 60 ? words.slice(0, 60).trim() : words;
  return title ? title.charAt(0).toUpperCase() + title.slice(1) : null;
}
function tagsFrom(text) {
  const counts = new Map();
  for (const w of text.toLowerCase().match(/\p{L}{4,}/gu) || []) {
    if (!STOP_WORDS.has(w)) counts.set(w, (counts.get(w) || 0) + 1);
  }
  return [...counts.entries()].sort((a, b) => b[1] - a[1] || a[0].localeCompare(b[0])).slice(0, 3).map(([w]) => w);
}
function summaryFrom(text) {
  const first = text.trim().replace(/\s+/g, ' ').replace(/\s+([,.;:!?])/g, '$1').split(/(?<=[.!?])\s/)[0];
  return first.length > 140 ? first.slice(0, 137).trimEnd() + '…' : first;
}
function polish(text) {
  const sentences = text.replace(/\s+/g, ' ').trim()
    .replace(/\s+([,.;:!?])/g, '$1')
    .split(/(?<=[.!?])\s+/);
  const out = sentences.map((s) => s.charAt(0).toUpperCase() + s.slice(1)).join(' ').replace(/\bi\b/g, 'I');
  return /[.!?…]$/.test(out) ? out : out + '.';
}
function transcriptFor(c, file) {
  const seconds = Math.round(c.audioDuration * 10) / 10;
  const bytes = file ? file.bytes : null;
  const fingerprint = bytes ? crypto.createHash('sha256').update(bytes).digest('hex').slice(0, 8) : 'none';
  const name = (file && file.originalName) || c.audioFileName || 'audio';
  return `Recording ${name} lasts ${seconds} seconds and holds ${bytes ? bytes.length : c.audioFileSize || 0} bytes ` +
    `of ${(file && file.mimeType) || 'audio'} (fingerprint ${fingerprint}).`;
}

// ---------------------------------------------------------------------------------------------
// Contents and the change feed
// ---------------------------------------------------------------------------------------------
function touch(c) {
  c.updatedAt = Math.max(Date.now(), c.updatedAt + 1);
}
function fileStorageJson(u, fsId) {
  const f = u.files.get(fsId);
  const up = f && u.uploads.get(f.r2Key);
  if (!up) return null;
  return {
    id: fsId, fileName: up.fileName, fileSize: up.fileSize, mimeType: up.mimeType, originalName: up.originalName,
    r2Key: f.r2Key, r2Url: up.r2Url, r2Bucket: BUCKET, uploadedAt: iso(up.uploadedAt),
  };
}
function contentJson(u, c) {
  return compact({
    id: c.id, userId: u.id, serverContentId: c.clientContentId, folderId: c.folderId,
    title: c.title, extractedText: c.extractedText, rawTextContent: c.rawTextContent, polishedText: c.polishedText,
    indexSummary: c.indexSummary, indexEntryMarkdown: c.indexEntryMarkdown,
    source: c.source, contentType: c.contentType, syncStatus: 'SYNCED',
    processingStage: c.processingStage, processingStatus: c.processingStatus, processingReason: c.processingReason,
    processingProgress: c.processingProgress, processingError: c.processingError, tags: c.tags,
    audioDuration: c.audioDuration, audioFileName: c.audioFileName, audioFileSize: c.audioFileSize,
    imageFileName: c.imageFileName, imageWidth: c.imageWidth, imageHeight: c.imageHeight, imageFileSize: c.imageFileSize,
    lastSyncAt: iso(c.lastSyncAt), lastSummarizedAt: iso(c.lastSummarizedAt), isInLatestSummary: c.isInLatestSummary,
    createdAt: iso(c.createdAt), updatedAt: iso(c.updatedAt),
    fileStorages: c.fileStorageIds.map((id) => fileStorageJson(u, id)).filter(Boolean),
  });
}
// The app addresses a content by the server's id or by its own client id (the local row's id).
function findContent(u, id) {
  const c = u.contents.get(id) || [...u.contents.values()].find((x) => x.clientContentId === id);
  if (!c) throw new HttpError(404, `Content ${id} not found`);
  return c;
}

const CONTENT_FIELDS = ['title', 'extractedText', 'rawTextContent', 'polishedText', 'audioFileName', 'audioDuration',
  'audioFileSize', 'imageFileName', 'imageWidth', 'imageHeight', 'imageFileSize'];

function syncContent(u, body) {
  if (isBlank(body.clientContentId)) throw new HttpError(400, 'clientContentId is required');
  if (!['TEXT', 'AUDIO', 'IMAGE'].includes(body.contentType)) throw new HttpError(400, 'contentType must be TEXT, AUDIO or IMAGE');
  const refs = Array.isArray(body.fileStorages) ? body.fileStorages : [];
  for (const ref of refs) {
    if (!ref || !u.uploads.has(ref.r2Key)) throw new HttpError(400, `Unknown file r2Key: ${ref && ref.r2Key}`);
  }
  let c = [...u.contents.values()].find((x) => x.clientContentId === body.clientContentId);
  const isNew = !c;
  if (isNew) {
    c = {
      id: uuid(), clientContentId: body.clientContentId, folderId: null, tags: [], fileStorageIds: [],
      source: body.source || 'MOBILE_APP', contentType: body.contentType, isInLatestSummary: false,
      createdAt: parseIso(body.createdAt) || Date.now(), updatedAt: 0,
    };
    u.contents.set(c.id, c);
  }
  for (const key of CONTENT_FIELDS) if (body[key] !== undefined && body[key] !== null) c[key] = body[key];
  if (Array.isArray(body.tags)) c.tags = body.tags.filter((t) => !isBlank(t));
  for (const ref of refs) {
    const known = c.fileStorageIds.find((id) => u.files.get(id).r2Key === ref.r2Key);
    if (!known) {
      const id = uuid();
      u.files.set(id, { contentId: c.id, r2Key: ref.r2Key });
      c.fileStorageIds.push(id);
    }
  }
  c.lastSyncAt = Date.now();
  touch(c);
  if (isNew) startProcessing(u, c, { newTask: true, auto: true });
  return c;
}

function changesPage(u, query) {
  const limit = Math.min(500, Math.max(1, parseInt(query.get('limit'), 10) || 100));
  const since = query.get('lastSyncTime') ? parseIso(query.get('lastSyncTime')) : null;
  if (query.get('lastSyncTime') && since == null) throw new HttpError(400, 'lastSyncTime must be an ISO-8601 time');
  let after = null;
  if (query.get('cursor')) {
    try { after = JSON.parse(Buffer.from(query.get('cursor'), 'base64url').toString('utf8')); } catch (e) { after = null; }
    if (!after || typeof after.t !== 'number' || typeof after.id !== 'string') throw new HttpError(400, 'Invalid cursor');
  }
  const all = [
    ...[...u.contents.values()].map((c) => ({ t: c.updatedAt, id: c.id, type: 'UPSERT', c })),
    ...u.tombstones.map((d) => ({ t: d.at, id: d.id, type: 'DELETE' })),
  ].filter((x) => since == null || x.t >= since)
    .filter((x) => !after || x.t > after.t || (x.t === after.t && x.id > after.id))
    .sort((a, b) => a.t - b.t || (a.id < b.id ? -1 : a.id > b.id ? 1 : 0));
  const page = all.slice(0, limit);
  const hasMore = all.length > limit;
  const last = page[page.length - 1];
  return {
    changes: page.map((x) => compact({
      type: x.type, contentId: x.id, updatedAt: iso(x.t), content: x.c ? contentJson(u, x.c) : undefined,
    })),
    serverTime: iso(Date.now()),
    hasMore,
    nextCursor: hasMore ? Buffer.from(JSON.stringify({ t: last.t, id: last.id })).toString('base64url') : null,
  };
}

function deleteContent(u, c) {
  clearTimeout(c.timer);
  u.contents.delete(c.id);
  for (const id of c.fileStorageIds) u.files.delete(id);
  u.tombstones.push({ id: c.id, at: Math.max(Date.now(), c.updatedAt + 1) });
  for (const t of u.tasks.values()) if (t.contentId === c.id && t.status === 'PROCESSING') settleTask(u, t, 'SKIPPED');
}

// ---------------------------------------------------------------------------------------------
// Usage
// ---------------------------------------------------------------------------------------------
function recordUsage(u, operation, text, refs) {
  const chars = text.length;
  const entry = {
    id: uuid(), requestId: uuid(), operation,
    serviceType: operation === 'transcription' ? 'audio_transcription' : 'ai_general',
    units: Math.max(1, Math.ceil(chars / 200)), tokens: Math.max(1, Math.ceil(chars / 4)),
    success: true, at: Date.now(), contentId: refs.contentId, folderId: refs.folderId,
  };
  u.usage.push(entry);
  return entry;
}
function windowCard(u, span, limit) {
  const now = Date.now();
  const inWindow = u.usage.filter((e) => e.at >= now - span);
  const used = inWindow.reduce((s, e) => s + e.units, 0);
  const usedPercent = Math.min(100, Math.round((used * 100) / limit));
  const resetAt = inWindow.length ? Math.min(...inWindow.map((e) => e.at)) + span : now + span;
  const status = usedPercent >= 100 ? 'exhausted' : usedPercent >= 80 ? 'warning' : 'ok';
  return { usedPercent, remainingPercent: 100 - usedPercent, resetAt: iso(resetAt), status };
}
function audioSnapshot(u) {
  const now = Date.now();
  const tz = u.profile.timezone;
  const key = monthKey(now, tz);
  const used = Math.ceil(u.audio.filter((a) => monthKey(a.at, tz) === key).reduce((s, a) => s + a.seconds, 0));
  return {
    monthKey: key, timezone: tz, limitDurationSeconds: AUDIO_LIMIT_SECONDS, usedDurationSeconds: used,
    remainingDurationSeconds: Math.max(0, AUDIO_LIMIT_SECONDS - used), resetAt: iso(nextUtcMonth(now)),
  };
}
function dailyQuota(u) {
  const now = Date.now();
  const tz = u.profile.timezone;
  const key = dayKey(now, tz);
  const tasks = [...u.tasks.values()];
  const usedCount = tasks.filter((t) => t.status === 'COMPLETED' && dayKey(t.completedAt, tz) === key).length;
  const reservedCount = tasks.filter((t) => t.status === 'PROCESSING').length;
  return {
    dateKey: key, timezone: tz, freeLimit: DAILY_FREE_LIMIT, usedCount, reservedCount,
    remainingCount: Math.max(0, DAILY_FREE_LIMIT - usedCount - reservedCount), resetAt: iso(nextUtcMidnight(now)),
  };
}

// ---------------------------------------------------------------------------------------------
// Processing: stages on timers, socket events, studio tasks
// ---------------------------------------------------------------------------------------------
let io = null;
const emit = (u, event, payload) => io && io.to(`user:${u.id}`).emit(event, compact(payload));

function stagesOf(c) {
  if (c.contentType === 'AUDIO') {
    return c.source === 'ZALBERIA_DEVICE'
      ? ['AUDIO_ENHANCEMENT', 'TRANSCRIPTION', 'ENRICHMENT', 'INDEXING'] : ['TRANSCRIPTION', 'ENRICHMENT', 'INDEXING'];
  }
  return ['ENRICHMENT', 'INDEXING'];
}
function progressOf(c, stage) {
  const stages = stagesOf(c);
  return Math.round((stages.indexOf(stage) / stages.length) * 100) / 100;
}
function audioFileOf(u, c) {
  for (const id of c.fileStorageIds) {
    const up = u.uploads.get(u.files.get(id).r2Key);
    if (up && (up.mimeType.startsWith('audio/') || c.contentType === 'AUDIO')) return up;
  }
  return null;
}

function currentTask(u, c) {
  return c.taskId ? u.tasks.get(c.taskId) : null;
}
function settleTask(u, t, status, failure) {
  t.status = status;
  t.updatedAt = Date.now();
  t.quotaState = status === 'COMPLETED' ? 'CONSUMED' : status === 'PROCESSING' ? 'RESERVED' : failure && failure.kind === 'quota' ? 'EXCEEDED' : 'RELEASED';
  t.completedAt = status === 'COMPLETED' || status === 'SKIPPED' ? t.updatedAt : null;
  t.failure = failure || null;
  emit(u, 'studio:task:update', { userId: u.id, taskId: t.id, contentId: t.contentId, status });
  if (status !== 'PROCESSING' && status !== 'COMPLETED' && u.profile.autoResumeProcessing) setImmediate(() => resumeBlocked(u));
}

/**
 * Starts (or resumes) processing at `stage` (default: the first stage). newTask opens a fresh
 * studio task; auto marks a start the user did not ask for, which waits while auto processing is off.
 */
function startProcessing(u, c, { stage, newTask, auto }) {
  clearTimeout(c.timer);
  const first = stage || stagesOf(c)[0];
  Object.assign(c, { processingStage: first, processingReason: null, processingError: null, processingProgress: progressOf(c, first) });
  if (auto && !u.studio.autoProcessingEnabled) {
    c.processingStatus = 'PENDING';
    c.waitingForAuto = true;
    touch(c);
    return;
  }
  c.waitingForAuto = false;
  let t = currentTask(u, c);
  if (newTask || !t) {
    t = { id: uuid(), contentId: c.id, attempts: 0, createdAt: Date.now() };
    u.tasks.set(t.id, t);
    c.taskId = t.id;
  }
  t.attempts += 1;
  const q = dailyQuota(u);
  if (t.status !== 'PROCESSING' && q.remainingCount <= 0) {
    block(u, c, 'Daily processing quota reached');
    return;
  }
  settleTask(u, t, 'PROCESSING');
  runStage(u, c, first);
}

function runStage(u, c, stage) {
  Object.assign(c, { processingStage: stage, processingStatus: 'PROCESSING', processingProgress: progressOf(c, stage) });
  touch(c);
  emit(u, 'transcription:update', { contentId: c.id, processingStage: stage, status: 'PROCESSING', progress: c.processingProgress });
  c.timer = setTimeout(() => {
    if (u.contents.get(c.id) !== c) return;
    try {
      const next = STAGE_WORK[stage](u, c);
      if (next) runStage(u, c, next);
    } catch (e) {
      fail(u, c, e.message);
    }
  }, STEP_MS);
}

const STAGE_WORK = {
  AUDIO_ENHANCEMENT(u, c) {
    const file = audioFileOf(u, c);
    if (!file) throw new Error('Original device file is unavailable');
    recordUsage(u, 'audio_enhancement', file.originalName || '', { contentId: c.id });
    return 'TRANSCRIPTION';
  },
  TRANSCRIPTION(u, c) {
    const file = audioFileOf(u, c);
    if (!file) throw new Error('No audio file found for this content');
    if (!(c.audioDuration > 0)) throw new Error('Audio duration is required');
    const quota = audioSnapshot(u);
    if (Math.ceil(c.audioDuration) > quota.remainingDurationSeconds) {
      block(u, c, `Monthly audio quota: ${quota.remainingDurationSeconds}s left, ${Math.ceil(c.audioDuration)}s needed`);
      return null;
    }
    u.audio.push({ seconds: c.audioDuration, at: Date.now(), contentId: c.id });
    if (c.audioDuration < 1) {
      finish(u, c, 'NO_USABLE_OUTPUT');
      return null;
    }
    c.extractedText = transcriptFor(c, file);
    recordUsage(u, 'transcription', c.extractedText, { contentId: c.id });
    c.processingProgress = progressOf(c, 'ENRICHMENT');
    touch(c);
    emit(u, 'transcription:update', {
      contentId: c.id, processingStage: 'ENRICHMENT', status: 'PROCESSING', progress: c.processingProgress, extractedText: c.extractedText,
    });
    return 'ENRICHMENT';
  },
  ENRICHMENT(u, c) {
    const text = contentText(c) || (c.imageFileName ? `Image ${c.imageFileName} ${c.imageWidth || '?'}x${c.imageHeight || '?'}` : '');
    if (isBlank(text)) {
      finish(u, c, 'NO_USABLE_OUTPUT');
      return null;
    }
    // File extensions in a transcript or image name are left out of the title.
    if (isBlank(c.title)) c.title = titleFrom(c.contentType === 'TEXT' ? text : text.replace(/\.[a-z0-9]{2,4}\b/gi, ''));
    // A file's own name weighs in twice, so its words lead the tags of a recording or image.
    const name = (c.contentType === 'TEXT' ? '' : c.audioFileName || c.imageFileName || '').replace(/\.[a-z0-9]{2,4}$/i, '');
    const tags = tagsFrom(`${name} ${text}`);
    c.tags = [...new Set([...c.tags, ...tags])];
    c.indexSummary = summaryFrom(text);
    recordUsage(u, 'enrichment', text, { contentId: c.id });
    c.processingProgress = progressOf(c, 'INDEXING');
    touch(c);
    emit(u, 'content:enriched', {
      contentId: c.id, title: c.title, processingStage: 'INDEXING', processingStatus: 'PROCESSING', tags: c.tags, updatedAt: iso(c.updatedAt),
    });
    return 'INDEXING';
  },
  INDEXING(u, c) {
    c.indexEntryMarkdown = `- **${c.title || 'Untitled'}**: ${c.indexSummary || ''}`.trim();
    recordUsage(u, 'indexing', c.indexEntryMarkdown, { contentId: c.id });
    finish(u, c, null);
    return null;
  },
};

function finish(u, c, reason) {
  Object.assign(c, {
    processingStage: 'READY', processingStatus: 'COMPLETED', processingReason: reason, processingProgress: 1,
    processingError: null, lastSummarizedAt: reason ? c.lastSummarizedAt : Date.now(), isInLatestSummary: !reason,
  });
  touch(c);
  emit(u, 'content:enriched', {
    contentId: c.id, title: c.title, processingStage: 'READY', processingStatus: 'COMPLETED', processingReason: reason,
    tags: c.tags, updatedAt: iso(c.updatedAt),
  });
  const t = currentTask(u, c);
  if (t) settleTask(u, t, reason ? 'SKIPPED' : 'COMPLETED');
}

function block(u, c, message) {
  Object.assign(c, { processingStatus: 'BLOCKED', processingReason: 'QUOTA_EXCEEDED', processingError: null });
  touch(c);
  emit(u, 'transcription:update', {
    contentId: c.id, processingStage: c.processingStage, status: 'BLOCKED', processingReason: 'QUOTA_EXCEEDED', progress: c.processingProgress,
  });
  const t = currentTask(u, c);
  if (t) {
    settleTask(u, t, 'FAILED', {
      kind: 'quota', reasonCode: 'QUOTA_EXCEEDED', reasonMessage: message, primaryCode: 'QUOTA_EXCEEDED',
      primarySourceCode: 'stand-in', primaryMessage: message, primaryRetryable: true, displayMessage: message,
    });
  }
}

const NON_RECOVERABLE = /no audio file|unavailable|duration is required/i;
function fail(u, c, message) {
  Object.assign(c, { processingStatus: 'FAILED', processingError: message, processingReason: null });
  touch(c);
  emit(u, 'transcription:update', {
    contentId: c.id, processingStage: c.processingStage, status: 'FAILED', progress: c.processingProgress, error: message,
  });
  const t = currentTask(u, c);
  if (t) {
    const retryable = !NON_RECOVERABLE.test(message);
    settleTask(u, t, 'FAILED', {
      kind: 'processing', reasonCode: 'PROCESSING_FAILED', reasonMessage: message, primaryCode: c.processingStage,
      primarySourceCode: 'stand-in', primaryMessage: message, primaryRetryable: retryable, displayMessage: message,
    });
  }
}

function resumeBlocked(u) {
  for (const c of u.contents.values()) {
    if (c.processingStatus === 'BLOCKED' && dailyQuota(u).remainingCount > 0 && !(c.processingStage === 'TRANSCRIPTION' &&
      Math.ceil(c.audioDuration || 0) > audioSnapshot(u).remainingDurationSeconds)) {
      startProcessing(u, c, { stage: c.processingStage });
    }
  }
}

function processAction(u, c, action) {
  const stages = stagesOf(c);
  let stage;
  switch (action) {
    case 'continue':
      if (c.processingStatus !== 'BLOCKED' && !c.waitingForAuto) throw new HttpError(409, 'Content is not waiting for quota');
      stage = c.processingStage;
      startProcessing(u, c, { stage });
      break;
    case 'retry':
      if (c.processingStatus !== 'FAILED') throw new HttpError(409, 'Only failed processing can be retried');
      stage = c.processingStage;
      startProcessing(u, c, { stage });
      break;
    case 'reprocess':
      if (c.processingStatus !== 'COMPLETED') throw new HttpError(409, 'Only completed content can be reprocessed');
      stage = 'ENRICHMENT';
      Object.assign(c, { title: null, indexSummary: null, indexEntryMarkdown: null });
      startProcessing(u, c, { stage, newTask: true });
      break;
    case 'restart':
      stage = stages[0];
      if (c.contentType === 'AUDIO') c.extractedText = null;
      Object.assign(c, { title: null, indexSummary: null, indexEntryMarkdown: null });
      startProcessing(u, c, { stage, newTask: true });
      break;
    default:
      throw new HttpError(400, `Unknown action: ${action}`);
  }
  return compact({
    contentId: c.id, action, requestedStage: stage, processingStage: c.processingStage, processingStatus: c.processingStatus,
    processingReason: c.processingReason, processingProgress: c.processingProgress, updatedAt: iso(c.updatedAt),
  });
}

function taskJson(u, t) {
  const c = u.contents.get(t.contentId);
  const failed = t.status === 'FAILED';
  return compact({
    id: t.id, contentId: t.contentId, status: t.status, quotaState: t.quotaState, title: c && c.title,
    updatedAt: iso(t.updatedAt), completedAt: iso(t.completedAt),
    errorMessage: failed ? t.failure.reasonMessage : null,
    retryable: failed && !!c && t.failure.primaryRetryable,
    failureKind: failed ? t.failure.kind : null,
    failure: failed ? { ...t.failure, attempts: t.attempts, maxAttempts: 3 } : null,
  });
}

// ---------------------------------------------------------------------------------------------
// Folders
// ---------------------------------------------------------------------------------------------
function folderContents(u, f) {
  return [...u.contents.values()].filter((c) => c.folderId === f.id).sort((a, b) => b.updatedAt - a.updatedAt);
}
function folderJson(u, f) {
  return compact({
    id: f.id, title: f.title, color: f.color, emoji: f.emoji, order: f.order, indexMarkdown: f.indexMarkdown,
    createdAt: iso(f.createdAt), updatedAt: iso(f.updatedAt), contentCount: folderContents(u, f).length,
  });
}
function findFolder(u, id) {
  const f = u.folders.get(id);
  if (!f) throw new HttpError(404, `Folder ${id} not found`);
  return f;
}
function applyFolderFields(f, body) {
  if (body.title !== undefined) {
    if (isBlank(body.title)) throw new HttpError(400, 'Folder title must not be blank');
    f.title = body.title.trim();
  }
  for (const key of ['indexMarkdown', 'color', 'emoji']) if (typeof body[key] === 'string') f[key] = body[key];
  if (Number.isInteger(body.order)) f.order = body.order;
  f.updatedAt = Date.now();
}
// The app's Unfiled folder: its id stands for "no folder" in a move.
const UNFILED_FOLDER_ID = '__unassigned__';
function moveContents(u, ids, folderId) {
  if (folderId === undefined) throw new HttpError(400, 'folderId is required (null moves to Unfiled)');
  if (folderId === UNFILED_FOLDER_ID) folderId = null;
  if (folderId !== null) findFolder(u, folderId);
  const contents = ids.map((id) => findContent(u, id));
  for (const c of contents) {
    c.folderId = folderId;
    touch(c);
  }
  return contents.length;
}

// ---------------------------------------------------------------------------------------------
// Devices
// ---------------------------------------------------------------------------------------------
const hwKey = (id) => String(id || '').toLowerCase().replace(/[:\-\s]/g, ''); // AA:BB:… and aabb… are one device
function deviceJson(d) {
  return compact({
    id: d.id, displayName: d.displayName, status: d.status, lastSeenAt: iso(d.lastSeenAt), createdAt: iso(d.createdAt),
    tokenExpiresAt: iso(d.tokenExpiresAt), hardwareId: d.hardwareId, xiaozhiDeviceId: d.xiaozhiDeviceId,
    xiaozhiAgentId: d.xiaozhiAgentId, activationCode: d.activationCode, clientId: d.clientId, boundAt: iso(d.boundAt),
  });
}
function ownDevice(u, id) {
  const d = [...devices.values()].find((x) => x.userId === u.id && (x.id === id || hwKey(x.hardwareId) === hwKey(id)));
  if (!d) throw new HttpError(404, `Device ${id} not found`);
  return d;
}
function bindDevice(u, body) {
  if (isBlank(body.deviceId)) throw new HttpError(400, 'deviceId (the device MAC) is required');
  const key = hwKey(body.deviceId);
  const existing = devices.get(key);
  if (existing && existing.userId !== u.id) throw new HttpError(409, 'This device is bound to another account');
  const now = Date.now();
  const ota = body.otaPayload || {};
  const board = ota.board || {};
  const d = existing || {
    id: uuid(), createdAt: now, hardwareId: body.deviceId, xiaozhiDeviceId: body.deviceId, xiaozhiAgentId: nextAgentId++,
    displayName: board.name || `Zalberia ${key.slice(-4).toUpperCase()}`, settings: {},
  };
  Object.assign(d, {
    userId: u.id, status: 'ACTIVE', lastSeenAt: now, boundAt: existing ? existing.boundAt : now, tokenExpiresAt: now + 30 * DAY,
    clientId: isBlank(body.clientId) ? d.clientId : body.clientId, activationCode: String(crypto.randomInt(100000, 1000000)),
    firmware: ota.application && ota.application.version,
  });
  devices.set(key, d);
  return compact({
    deviceId: d.id, xiaozhiDeviceId: d.xiaozhiDeviceId, xiaozhiAgentId: d.xiaozhiAgentId, activationCode: d.activationCode,
    firmware: d.firmware ? { version: d.firmware } : null,
  });
}

// ---------------------------------------------------------------------------------------------
// Device-file processing job
// ---------------------------------------------------------------------------------------------
const AUDIO_TYPES = { wav: 'audio/wav', m4a: 'audio/mp4', mp3: 'audio/mpeg', aac: 'audio/aac', ogg: 'audio/ogg', opus: 'audio/opus', amr: 'audio/amr' };
function storeUpload(u, part, baseUrl) {
  if (!part || !part.data || part.data.length === 0) throw new HttpError(400, 'A non-empty multipart part named "file" is required');
  const originalName = part.filename || 'upload.bin';
  const ext = (/\.[A-Za-z0-9]{1,8}$/.exec(originalName) || [''])[0];
  const fileName = `${uuid()}${ext}`;
  const r2Key = `users/${u.id}/${fileName}`;
  const guessed = AUDIO_TYPES[ext.slice(1).toLowerCase()];
  const declared = part.contentType && part.contentType !== 'application/octet-stream' ? part.contentType : null;
  const up = {
    bytes: part.data, fileName, fileSize: part.data.length, mimeType: declared || guessed || 'application/octet-stream',
    originalName, uploadedAt: Date.now(), r2Url: `${baseUrl}/r2/${r2Key}`,
  };
  u.uploads.set(r2Key, up);
  return { r2Key, up };
}

function deviceFileJob(u, form, baseUrl) {
  const file = form.files.file;
  const deviceId = form.fields.deviceId;
  const duration = Number(form.fields.duration);
  if (!file) throw new HttpError(400, 'A multipart part named "file" is required');
  if (isBlank(deviceId)) throw new HttpError(400, 'deviceId is required');
  if (!(duration > 0)) throw new HttpError(400, 'Audio duration is required');
  const key = `${hwKey(deviceId) || deviceId}|${file.filename}|${file.data.length}`;
  const prior = u.deviceJobs.get(key);
  let c = prior && u.contents.get(prior.contentId);
  let job = prior;
  if (!c) {
    const { r2Key, up } = storeUpload(u, file, baseUrl);
    c = {
      id: uuid(), clientContentId: uuid(), folderId: null, tags: [], fileStorageIds: [], source: 'ZALBERIA_DEVICE',
      contentType: 'AUDIO', isInLatestSummary: false, createdAt: Date.now(), updatedAt: 0,
      audioFileName: up.originalName, audioDuration: duration, audioFileSize: up.fileSize, lastSyncAt: Date.now(),
    };
    const fsId = uuid();
    u.files.set(fsId, { contentId: c.id, r2Key });
    c.fileStorageIds.push(fsId);
    u.contents.set(c.id, c);
    job = { jobId: uuid(), deviceFileId: prior ? prior.deviceFileId : uuid(), contentId: c.id };
    u.deviceJobs.set(key, job);
    startProcessing(u, c, { newTask: true, auto: true });
  }
  const content = contentJson(u, c);
  return {
    jobId: job.jobId, deviceFileId: job.deviceFileId, reused: job === prior, quota: audioSnapshot(u),
    content: compact({
      id: content.id, userId: content.userId, title: content.title, source: content.source, contentType: content.contentType,
      rawTextContent: content.rawTextContent, extractedText: content.extractedText, polishedText: content.polishedText,
      audioFileName: content.audioFileName, audioDuration: content.audioDuration, audioFileSize: content.audioFileSize,
      processingStage: content.processingStage, processingStatus: content.processingStatus,
      processingReason: content.processingReason, processingProgress: content.processingProgress,
      processingError: content.processingError, tags: content.tags, serverContentId: content.serverContentId,
      createdAt: content.createdAt, updatedAt: content.updatedAt,
    }),
  };
}

// ---------------------------------------------------------------------------------------------
// HTTP plumbing: body reading, multipart, routing
// ---------------------------------------------------------------------------------------------
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}
function jsonBody(buf) {
  if (buf.length === 0) return {};
  try {
    const v = JSON.parse(buf.toString('utf8'));
    if (v && typeof v === 'object' && !Array.isArray(v)) return v;
  } catch (e) { /* falls through */ }
  throw new HttpError(400, 'The body must be a JSON object');
}
function parseMultipart(req, buf) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '');
  if (!m) throw new HttpError(400, 'Expected multipart/form-data with a boundary');
  const delimiter = Buffer.from(`--${m[1] || m[2]}`);
  const form = { fields: {}, files: {} };
  let pos = buf.indexOf(delimiter);
  while (pos !== -1) {
    const start = pos + delimiter.length;
    if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(delimiter, start);
    if (next === -1) break;
    const part = buf.slice(start + 2, next - 2); // drops the CRLF after the delimiter and before the next one
    const headerEnd = part.indexOf('\r\n\r\n');
    if (headerEnd !== -1) {
      const headers = part.slice(0, headerEnd).toString('utf8');
      const data = part.slice(headerEnd + 4);
      const name = (/name="([^"]*)"/i.exec(headers) || [])[1];
      const filename = (/filename="([^"]*)"/i.exec(headers) || [])[1];
      const contentType = (/content-type:\s*([^\r\n]+)/i.exec(headers) || [])[1];
      if (name && filename !== undefined) form.files[name] = { filename, contentType, data };
      else if (name) form.fields[name] = data.toString('utf8');
    }
    pos = next;
  }
  return form;
}

const routes = [];
const route = (method, pattern, handler) => routes.push({ method, regex: new RegExp(`^${pattern.replace(/:(\w+)/g, '(?<$1>[^/]+)')}$`), handler });

route('GET', '/api/sync/content/changes', (u, r) => changesPage(u, r.query));
route('POST', '/api/sync/content', (u, r) => ({ serverContentId: syncContent(u, jsonBody(r.body)).id }));
route('POST', '/api/sync/upload', (u, r) => {
  const { r2Key, up } = storeUpload(u, parseMultipart(r.req, r.body).files.file, r.baseUrl);
  return { r2Key, r2Url: up.r2Url, r2Bucket: BUCKET, fileName: up.fileName, fileSize: up.fileSize, mimeType: up.mimeType };
});
route('GET', '/api/sync/file/:id', (u, r) => {
  const f = u.files.get(r.params.id);
  if (!f || !u.uploads.has(f.r2Key)) throw new HttpError(404, `File ${r.params.id} not found`);
  return { raw: u.uploads.get(f.r2Key) };
});
route('GET', '/r2/users/:sub/:name', (u, r) => {
  const up = u.uploads.get(`users/${r.params.sub}/${r.params.name}`);
  if (!up) throw new HttpError(404, 'Object not found');
  return { raw: up };
});
route('DELETE', '/api/sync/content/:id', (u, r) => { deleteContent(u, findContent(u, r.params.id)); return { contentId: r.params.id }; });
route('POST', '/api/sync/content/:id/polish', (u, r) => {
  const c = findContent(u, r.params.id);
  const originalText = [c.extractedText, c.rawTextContent].find((t) => !isBlank(t));
  if (!originalText) throw new HttpError(400, 'This content has no text to polish yet');
  c.polishedText = polish(originalText);
  recordUsage(u, 'polish', originalText, { contentId: c.id });
  touch(c);
  return { contentId: c.id, originalText, polishedText: c.polishedText };
});
route('POST', '/api/ai/content/:id/process', (u, r) => processAction(u, findContent(u, r.params.id), jsonBody(r.body).action));
route('POST', '/api/device-files/process', (u, r) => deviceFileJob(u, parseMultipart(r.req, r.body), r.baseUrl));

route('GET', '/api/folders', (u) => [...u.folders.values()].sort((a, b) => a.order - b.order || a.createdAt - b.createdAt).map((f) => folderJson(u, f)));
route('POST', '/api/folders', (u, r) => {
  const body = jsonBody(r.body);
  if (isBlank(body.title)) throw new HttpError(400, 'Folder title must not be blank');
  const f = { id: uuid(), createdAt: Date.now(), order: u.folders.size };
  applyFolderFields(f, body);
  u.folders.set(f.id, f);
  return folderJson(u, f);
});
route('PATCH', '/api/folders/content/batch/folder', (u, r) => {
  const body = jsonBody(r.body);
  if (!Array.isArray(body.contentIds) || body.contentIds.length === 0) throw new HttpError(400, 'contentIds must be a non-empty array');
  return { updatedCount: moveContents(u, body.contentIds, body.folderId) };
});
route('PATCH', '/api/folders/content/:contentId/folder', (u, r) => ({ updatedCount: moveContents(u, [r.params.contentId], jsonBody(r.body).folderId) }));
route('GET', '/api/folders/:id', (u, r) => {
  const f = findFolder(u, r.params.id);
  const page = Math.max(1, parseInt(r.query.get('page'), 10) || 1);
  const limit = Math.min(100, Math.max(1, parseInt(r.query.get('limit'), 10) || 20));
  const all = folderContents(u, f);
  return {
    folder: folderJson(u, f),
    contents: all.slice((page - 1) * limit, page * limit).map((c) => compact({
      id: c.id, userId: u.id, title: c.title, indexSummary: c.indexSummary, extractedText: c.extractedText,
      rawTextContent: c.rawTextContent, audioFileName: c.audioFileName, contentType: c.contentType,
      createdAt: iso(c.createdAt), updatedAt: iso(c.updatedAt), tags: c.tags,
    })),
    total: all.length, page, totalPages: Math.max(1, Math.ceil(all.length / limit)),
  };
});
route('PATCH', '/api/folders/:id', (u, r) => { const f = findFolder(u, r.params.id); applyFolderFields(f, jsonBody(r.body)); return folderJson(u, f); });
route('DELETE', '/api/folders/:id', (u, r) => {
  const f = findFolder(u, r.params.id);
  for (const c of folderContents(u, f)) { c.folderId = null; touch(c); }
  u.folders.delete(f.id);
  return { id: f.id };
});
route('POST', '/api/folders/:id/ai/description', (u, r) => {
  const f = findFolder(u, r.params.id);
  const contents = folderContents(u, f);
  if (contents.length === 0) throw new HttpError(400, 'This folder has no contents to describe');
  const lines = contents.map((c) => {
    const text = contentText(c);
    const title = c.title || titleFrom(text) || c.audioFileName || 'Untitled';
    const summary = c.indexSummary || (text ? summaryFrom(text) : '');
    return summary ? `- **${title}**: ${summary}` : `- **${title}**`;
  });
  const tags = tagsFrom(contents.map(contentText).join(' '));
  f.indexMarkdown = `## ${f.title}\n\n${contents.length} item${contents.length === 1 ? '' : 's'}` +
    `${tags.length ? `, mostly about ${tags.join(', ')}` : ''}.\n\n${lines.join('\n')}`;
  f.updatedAt = Date.now();
  recordUsage(u, 'folder_description', f.indexMarkdown, { folderId: f.id });
  return folderJson(u, f);
});

route('GET', '/api/ai-quota', (u) => {
  // One grant of the full capacity when the account appeared; the stand-in runs no refills.
  const used = u.usage.reduce((s, e) => s + e.tokens, 0);
  const remaining = Math.max(0, AI_TOKEN_CAPACITY - used);
  const refill = Math.floor(AI_TOKEN_CAPACITY / 10);
  const dailyCap = Math.floor(AI_TOKEN_CAPACITY / 5);
  const credits = (t) => Math.floor(t / TOKENS_PER_CREDIT);
  const nextReset = iso(nextUtcMidnight(Date.now()));
  return {
    totalTokens: AI_TOKEN_CAPACITY, usedTokens: used, remainingTokens: remaining, maxCapacity: AI_TOKEN_CAPACITY,
    refillAmount: refill, refillIntervalSec: 86400, dailyCap, dailyGranted: 0,
    lastRefillAt: iso(u.createdAt), dailyResetAt: nextReset, resetAt: nextReset,
    tokensPerCredit: TOKENS_PER_CREDIT, totalCredits: credits(AI_TOKEN_CAPACITY), usedCredits: Math.ceil(used / TOKENS_PER_CREDIT),
    remainingCredits: credits(remaining), maxCredits: credits(AI_TOKEN_CAPACITY), refillCredits: credits(refill), dailyCapCredits: credits(dailyCap),
  };
});
route('GET', '/api/ai-quota/usage', (u, r) => {
  const limit = Math.min(100, Math.max(1, parseInt(r.query.get('limit'), 10) || 50));
  const offset = Math.max(0, parseInt(r.query.get('offset'), 10) || 0);
  const newestFirst = [...u.usage].reverse();
  return {
    logs: newestFirst.slice(offset, offset + limit).map((e) => {
      const c = e.contentId && u.contents.get(e.contentId);
      const f = e.folderId && u.folders.get(e.folderId);
      return compact({
        id: e.id, operation: e.operation, tokensUsed: e.tokens, creditsUsed: Math.ceil(e.tokens / TOKENS_PER_CREDIT),
        model: `stand-in-${e.serviceType}`, success: e.success, createdAt: iso(e.at),
        content: e.contentId ? compact({ id: e.contentId, title: c && c.title }) : null,
        folder: e.folderId ? compact({ id: e.folderId, title: f && f.title }) : null,
      });
    }),
    tokensPerCredit: TOKENS_PER_CREDIT,
    pagination: { limit, offset, total: u.usage.length },
  };
});
route('GET', '/api/v2/ai-usage/dashboard', (u) => ({ fiveHour: windowCard(u, 5 * HOUR, FIVE_HOUR_UNIT_LIMIT), weekly: windowCard(u, 7 * DAY, WEEKLY_UNIT_LIMIT) }));
route('GET', '/api/v2/ai-usage/events', (u, r) => {
  const limit = Math.min(100, Math.max(1, parseInt(r.query.get('limit'), 10) || 20));
  const phase = r.query.get('phase');
  let events = [...u.usage].reverse().filter(() => !phase || phase === 'settled');
  const cursor = r.query.get('cursor');
  if (cursor) {
    const i = events.findIndex((e) => e.id === cursor);
    if (i === -1) throw new HttpError(400, 'Invalid cursor');
    events = events.slice(i + 1);
  }
  const page = events.slice(0, limit);
  return compact({
    events: page.map((e) => ({
      id: e.id, requestId: e.requestId, operation: e.operation, provider: 'stand-in', serviceType: e.serviceType,
      phase: 'settled', units: e.units, meteringSource: 'measured', createdAt: iso(e.at),
    })),
    nextCursor: events.length > limit ? page[page.length - 1].id : null,
  });
});
route('GET', '/api/v2/ai-usage/metrics', (u, r) => {
  const range = r.query.get('range') === '30d' ? '30d' : '7d';
  const days = range === '30d' ? 30 : 7;
  const now = Date.now();
  const tz = u.profile.timezone;
  const points = [];
  for (let i = days - 1; i >= 0; i--) points.push({ date: dayKey(now - i * DAY, tz), units: 0 });
  const byDate = new Map(points.map((p) => [p.date, p]));
  for (const e of u.usage) { const p = byDate.get(dayKey(e.at, tz)); if (p) p.units += e.units; }
  return {
    range, timezone: tz, periodStartAt: iso(now - days * DAY), periodEndAt: iso(now),
    totalUnits: points.reduce((s, p) => s + p.units, 0), points,
  };
});
route('GET', '/api/audio-usage/monthly', (u) => audioSnapshot(u));

route('GET', '/api/user/profile', (u) => ({ ...u.profile }));
route('PUT', '/api/user/profile', (u, r) => {
  const body = jsonBody(r.body);
  if (body.autoResumeProcessing !== undefined) {
    if (typeof body.autoResumeProcessing !== 'boolean') throw new HttpError(400, 'autoResumeProcessing must be a boolean');
    u.profile.autoResumeProcessing = body.autoResumeProcessing;
    if (body.autoResumeProcessing) resumeBlocked(u);
  }
  if (body.timezone !== undefined) {
    if (!validTimezone(body.timezone)) throw new HttpError(400, `Unknown timezone: ${body.timezone}`);
    u.profile.timezone = body.timezone;
  }
  if (typeof body.summaryLanguage === 'string') u.profile.summaryLanguage = body.summaryLanguage;
  return { ...u.profile };
});

route('GET', '/api/studio/overview', (u, r) => {
  const tasks = [...u.tasks.values()].sort((a, b) => b.updatedAt - a.updatedAt);
  const attention = tasks.filter((t) => t.status === 'FAILED');
  const weekly = windowCard(u, 7 * DAY, WEEKLY_UNIT_LIMIT);
  return {
    settings: { ...u.studio },
    dailyQuota: dailyQuota(u),
    usageV2: { serviceType: 'ai_general', isFrozen: weekly.status === 'exhausted', fiveHour: windowCard(u, 5 * HOUR, FIVE_HOUR_UNIT_LIMIT), weekly },
    taskSummary: {
      handledCount: tasks.filter((t) => t.status === 'COMPLETED').length,
      processingCount: tasks.filter((t) => t.status === 'PROCESSING').length,
      attentionCount: attention.length,
      attentionTasks: attention.slice(0, 10).map((t) => taskJson(u, t)),
      recentTasks: tasks.slice(0, 10).map((t) => taskJson(u, t)),
    },
    studioWebUrl: `${r.baseUrl}/studio`,
  };
});
route('PUT', '/api/studio/settings', (u, r) => {
  const body = jsonBody(r.body);
  if (typeof body.autoProcessingEnabled !== 'boolean') throw new HttpError(400, 'autoProcessingEnabled must be a boolean');
  u.studio.autoProcessingEnabled = body.autoProcessingEnabled;
  if (body.autoProcessingEnabled) {
    for (const c of u.contents.values()) if (c.waitingForAuto) startProcessing(u, c, { stage: c.processingStage, newTask: true });
  }
  return { ...u.studio };
});
route('POST', '/api/studio/tasks/:id/retry', (u, r) => {
  const t = u.tasks.get(r.params.id);
  if (!t) throw new HttpError(404, `Task ${r.params.id} not found`);
  const c = u.contents.get(t.contentId);
  if (t.status !== 'FAILED' || !c || !t.failure.primaryRetryable) throw new HttpError(409, 'This task cannot be retried');
  if (c.taskId !== t.id) throw new HttpError(409, 'A newer task exists for this content');
  startProcessing(u, c, { stage: c.processingStage });
  return taskJson(u, t);
});

route('GET', '/api/device', (u) => ({ devices: [...devices.values()].filter((d) => d.userId === u.id).map(deviceJson) }));
route('POST', '/api/device/check', (u, r) => {
  const body = jsonBody(r.body);
  if (isBlank(body.deviceId)) throw new HttpError(400, 'deviceId is required');
  const d = devices.get(hwKey(body.deviceId));
  if (!d) return { status: 'UNBOUND' };
  if (d.userId !== u.id) return { status: 'OTHER_USER' };
  return { status: 'OWNED', device: deviceJson(d) };
});
route('POST', '/api/device/bind', (u, r) => bindDevice(u, jsonBody(r.body)));
route('DELETE', '/api/device/:id', (u, r) => { const d = ownDevice(u, r.params.id); devices.delete(hwKey(d.hardwareId)); return { deviceId: d.id }; });
route('PATCH', '/api/user/devices/:id/name', (u, r) => {
  const d = ownDevice(u, r.params.id);
  const name = jsonBody(r.body).displayName;
  if (isBlank(name)) throw new HttpError(400, 'displayName must not be blank');
  d.displayName = name.trim();
  return { displayName: d.displayName };
});
route('GET', '/api/user/devices/:id/state', (u, r) => ({ state: ownDevice(u, r.params.id).state || {} }));
route('GET', '/api/user/devices/:id/settings', (u, r) => ({ settings: ownDevice(u, r.params.id).settings }));
route('PUT', '/api/user/devices/:id/settings', (u, r) => {
  const d = ownDevice(u, r.params.id);
  d.settings = { ...d.settings, ...jsonBody(r.body) };
  return { settings: d.settings };
});
const agentMode = (u) => {
  const d = [...devices.values()].find((x) => x.userId === u.id);
  return compact({ agentId: d && d.xiaozhiAgentId, mode: (u.agentMode || {}).mode, llm: (u.agentMode || {}).llm });
};
route('GET', '/api/user/agent/mode', (u) => agentMode(u));
route('PUT', '/api/user/agent/mode', (u, r) => {
  const mode = jsonBody(r.body).mode;
  if (isBlank(mode)) throw new HttpError(400, 'mode is required');
  u.agentMode = { ...(u.agentMode || {}), mode };
  return agentMode(u);
});

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const path = url.pathname.replace(/\/+$/, '') || '/';
  try {
    let match = null;
    let pathKnown = false;
    for (const r of routes) {
      const m = r.regex.exec(path);
      if (!m) continue;
      pathKnown = true;
      if (r.method === req.method) { match = { r, m }; break; }
    }
    if (!match) throw new HttpError(pathKnown ? 405 : 404, `${req.method} ${path} is not served`);
    const body = await readBody(req); // read before the auth check so a rejected upload still gets its 401
    const u = authenticate(req);
    const params = Object.fromEntries(Object.entries(match.m.groups || {}).map(([k, v]) => [k, decodeURIComponent(v.replace(/\+/g, ' '))]));
    const result = await match.r.handler(u, {
      req, body, params, query: url.searchParams, baseUrl: `http://${req.headers.host || 'localhost'}`,
    });
    if (result && result.raw) {
      const up = result.raw;
      res.writeHead(200, { 'Content-Type': up.mimeType, 'Content-Length': up.bytes.length });
      res.end(up.bytes);
      return;
    }
    send(res, req.method === 'POST' && /\/api\/(folders|sync\/content)$/.test(path) ? 201 : 200, { success: true, data: result });
  } catch (e) {
    const status = e.status || 500;
    if (!e.status) console.error(e);
    send(res, status, { success: false, error: { message: e.message } });
  }
}

// ---------------------------------------------------------------------------------------------
// Start
// ---------------------------------------------------------------------------------------------
const server = http.createServer((req, res) => { handle(req, res); });
io = new Server(server, { path: '/socket.io' });
io.use((socket, next) => {
  const token = (socket.handshake.auth && socket.handshake.auth.token) ||
    (/^Bearer\s+(.+)$/i.exec(socket.handshake.headers.authorization || '') || [])[1];
  const sub = subFromToken(token);
  if (!sub) return next(new Error('Unauthorized'));
  socket.data.userId = sub;
  return next();
});
io.on('connection', (socket) => socket.join(`user:${socket.data.userId}`));

const port = Number(process.argv[2] || process.env.PORT || 0);
server.listen(port, '127.0.0.1', () => {
  process.stdout.write(`LISTENING ${server.address().port}\n`);
});
const stop = () => { io.close(); server.close(); process.exit(0); };
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
// The JVM harness closes our stdin when it goes away: end with it so no server is left behind.
if (process.env.EXIT_ON_STDIN_END === '1') { process.stdin.on('end', stop); process.stdin.resume(); }
