// Seed loader of the local stand-in backend for the PowFolio app: writes seed/data.js through the
// REST API with the master key (insert, or update when the objectId exists), uploads plain PNG
// ParseFiles, and writes the page images served at /pages/ (some encrypted the way the app's
// DecrypterDownloader reads them: Base64 text of a JNCryptor/RNCryptor v3 password blob).
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const classes = require('./data');

const BASE = 'http://127.0.0.1:1337';
const HEADERS = { 'X-Parse-Application-Id': 'powfolio-local-app', 'X-Parse-Master-Key': 'powfolio-local-master' };
const PAGES_DIR = path.join(process.env.POWFOLIO_DATA_DIR || path.join(__dirname, '..', '.data'), 'pages');
// The app's string resources page_enc_parent_pass / page_enc_inner_pass_token / page_enc_default_inner_pass.
const PARENT_PASS = 'local-pages-{inner}-key';
const INNER_TOKEN = '{inner}';
const DEFAULT_INNER_LENGTH = 'innerpass012'.length;

// A PNG of one solid colour (8-bit RGB, no filter), nothing drawn.
function png(width, height, [r, g, b]) {
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) row.set([r, g, b], 1 + x * 3);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0); ihdr.writeUInt32BE(height, 4); ihdr.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(height).fill(row)), { level: 9 })), chunk('IEND', Buffer.alloc(0))]);
}

// JNCryptor/RNCryptor v3 password format: 3, 1, encSalt(8), hmacSalt(8), iv(16), AES-256-CBC PKCS7
// ciphertext, HMAC-SHA256 over all before it; keys by PBKDF2-HMAC-SHA1, 10000 rounds, 32 bytes.
// Salts and IV are derived from `seed` so every seed run writes the same bytes.
function jncrypt(plain, password, seed) {
  const rnd = crypto.createHash('sha256').update(seed).digest();
  const encSalt = rnd.subarray(0, 8), hmacSalt = rnd.subarray(8, 16), iv = rnd.subarray(16, 32);
  const key = (salt) => crypto.pbkdf2Sync(Buffer.from(password, 'utf8'), salt, 10000, 32, 'sha1');
  const cipher = crypto.createCipheriv('aes-256-cbc', key(encSalt), iv);
  const body = Buffer.concat([Buffer.from([3, 1]), encSalt, hmacSalt, iv, cipher.update(plain), cipher.final()]);
  return Buffer.concat([body, crypto.createHmac('sha256', key(hmacSalt)).update(body).digest()]);
}

async function rest(method, url, body, contentType = 'application/json') {
  const res = await fetch(BASE + url, { method, headers: { ...HEADERS, 'Content-Type': contentType },
    body: Buffer.isBuffer(body) ? body : JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw Object.assign(new Error(`${method} ${url}: ${JSON.stringify(json)}`), { code: json.code });
  return json;
}

const uploaded = {};
async function resolveFiles(row) {
  for (const [key, value] of Object.entries(row)) {
    if (value && value.__file) {
      const name = `${value.__file}.png`;
      uploaded[name] = uploaded[name] || await rest('POST', `/parse/files/${name}`, png(64, 64, value.color), 'image/png');
      row[key] = { __type: 'File', name: uploaded[name].name, url: uploaded[name].url };
    }
  }
  return row;
}

// Turns an issue's `pages` spec into Page rows plus image files, and sets its cover_image (not for
// strips: the strip reader sizes a strip by its first page's aspectRatio, height per width, which a
// cover page that Issue.getPages() puts first would not have).
function buildPages(issue) {
  const { count, size: [w, h], enc, color } = issue.pages;
  const titleId = issue.title.objectId;
  const pageColor = (n) => color.map((c, i) => (c + 37 * n * (i + 1)) % 256);
  const write = (name, data) => { fs.writeFileSync(path.join(PAGES_DIR, name), data); return `${BASE}/pages/${name}`; };
  // Named .jpg (PNG bytes; decoders read the bytes) as the readers expect of pages: a page's thumbnail
  // is its name with _thumb.jpg, so any other name makes the thumbnail the page itself, and two
  // caches on one folder would then write the same entry at once.
  if (issue.readerType !== 'webcomic') issue.cover_image = write(`${issue.objectId}-cover.jpg`, png(w, h, color));
  const pages = [];
  for (let n = 1; n <= count; n++) {
    const image = png(w, h, pageColor(n));
    const row = { objectId: `${issue.objectId}p${n}`, isEncrypted: !!enc, aspectRatio: h / w,
      totalPageViews: 0, effectivePageViews: 0, todayPageViews: 0, monthPageViews: 0 };
    if (enc) {
      if (typeof enc === 'string') row.encPass = enc;
      const inner = typeof enc === 'string' && enc.length === DEFAULT_INNER_LENGTH ? enc : titleId;
      const blob = jncrypt(image, PARENT_PASS.replace(INNER_TOKEN, inner), row.objectId);
      row.url = write(`${row.objectId}.jpg.enc`, blob.toString('base64'));
    } else {
      row.url = write(`${row.objectId}.jpg`, image);
    }
    pages.push(row);
  }
  issue.pages = pages.map((p) => ({ __type: 'Pointer', className: 'Page', objectId: p.objectId }));
  return pages;
}

async function upsert(className, row) {
  const base = className === '_User' ? '/parse/users' : `/parse/classes/${className}`;
  try {
    await rest('POST', base, row);
  } catch (e) {
    if (e.code !== 137) throw e; // 137: duplicate objectId, so update the existing row
    const { objectId, ...rest_ } = row;
    await rest('PUT', `${base}/${objectId}`, rest_);
  }
}

(async () => {
  fs.mkdirSync(PAGES_DIR, { recursive: true });
  for (const [className, rows] of classes) {
    for (const row of rows) {
      if (className === 'Issue') for (const page of buildPages(row)) await upsert('Page', page);
      await upsert(className, await resolveFiles(row));
    }
    console.log(`seeded ${rows.length} ${className}`);
  }
  console.log(`seeded ${Object.keys(uploaded).length} files; page images in ${PAGES_DIR}`);
})().catch((e) => { console.error(e.message); process.exit(1); });
