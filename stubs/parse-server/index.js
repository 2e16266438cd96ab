// Local stand-in backend for the PowFolio app: a real Parse Server (parse-server on PostgreSQL)
// listening on 127.0.0.1:1337 only, for development and tests. Started by ctl.sh.
// Also serves the seed page images at http://127.0.0.1:1337/pages/<file>.
const fs = require('fs');
const path = require('path');
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // log to stdout only (ctl.sh writes it to .data/server.log)
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const HOST = '127.0.0.1';
const PORT = 1337;
const SERVER_URL = `http://${HOST}:${PORT}/parse`;
const DATA_DIR = process.env.POWFOLIO_DATA_DIR || path.join(__dirname, '.data');
const DB_PASSWORD = process.env.POWFOLIO_DB_PASSWORD || 'powfolio-local-db';

// The files adapter stores under "files/<sub dir>" relative to the working directory.
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR);
if (process.env.POWFOLIO_PID_FILE) fs.writeFileSync(process.env.POWFOLIO_PID_FILE, `${process.pid}\n`);

// Writes each mail (recipient, subject, text with any link) to the server log instead of sending it.
const logMailAdapter = {
  sendMail({ to, subject, text }) {
    console.log(`[mail] to: ${to}\n[mail] subject: ${subject}\n[mail] text:\n${text}\n[mail] end`);
    return Promise.resolve();
  },
};

// Classes whose rows only cloud code (master key) may write; clients only read what the row ACLs allow.
const noClientWrite = { create: {}, update: {}, delete: {}, addField: {} };
const schema = {
  definitions: [
    { className: 'Subscription',
      fields: { user: { type: 'Pointer', targetClass: '_User' }, validUntil: { type: 'Date' }, lastProcessed: { type: 'Date' }, source: { type: 'String' } },
      classLevelPermissions: { ...noClientWrite, find: {}, get: {}, count: {}, readUserFields: ['user'] } },
    { className: 'PublisherLike', classLevelPermissions: { ...noClientWrite, find: { '*': true }, get: { '*': true }, count: { '*': true } } },
    { className: 'OpenIssue', classLevelPermissions: { ...noClientWrite, find: { '*': true }, get: { '*': true }, count: { '*': true } } },
  ],
  strict: false,
  deleteExtraFields: false,
  recreateModifiedFields: false,
  lockSchemas: false,
};

const server = new ParseServer({
  databaseURI: `postgres://postgres:${DB_PASSWORD}@${HOST}:5433/powfolio`,
  appId: 'powfolio-local-app',
  clientKey: 'powfolio-local-client',
  masterKey: 'powfolio-local-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  appName: 'PowFolio (local)',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'parse' }),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  enforcePrivateUsers: false,
  allowClientClassCreation: true,
  allowCustomObjectId: true,
  emailAdapter: logMailAdapter,
  schema,
});

(async () => {
  await server.start();
  const app = express();
  app.use('/pages', express.static(path.join(DATA_DIR, 'pages')));
  app.use('/parse', server.app);
  app.listen(PORT, HOST, () => console.log(`PowFolio local Parse Server at ${SERVER_URL}`))
    .on('error', (e) => { console.error('listen failed:', e.message); process.exit(1); });
})().catch((e) => {
  console.error('start failed:', e);
  process.exit(1);
});
