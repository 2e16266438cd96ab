// Cloud functions and triggers of the local stand-in backend that the app's utils.PowFolioHelper calls
// (loaded from main.js). Each one works on the stored data, from its params and request.user.

const crypto = require('crypto');

const master = { useMasterKey: true };

// Links in reset mails point at the app's deep link host (ShortLinkHandlingActivity: /reset_password/<email>/<token>).
const RESET_LINK_BASE = 'https://links.example/reset_password';
const RESET_TOKEN_TTL_MS = 60 * 60 * 1000;
const INVALID_RESET = 'This password reset link is invalid or has expired.';

async function getById(className, objectId) {
  if (typeof objectId !== 'string' || objectId === '') {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, `${className} id missing`);
  }
  return new Parse.Query(className).get(objectId, master);
}

function requireBoolean(value, name) {
  if (typeof value !== 'boolean') throw new Parse.Error(Parse.Error.INVALID_VALUE, `${name} must be a boolean`);
  return value;
}

function requireString(value, name) {
  if (typeof value !== 'string' || value.trim() === '') {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, `${name} missing`);
  }
  return value.trim();
}

function hashToken(token) {
  return crypto.createHash('sha256').update(token).digest('hex');
}

// Row ACL: the owner may read and write it, everybody may read it.
function ownerPublicReadACL(user) {
  const acl = new Parse.ACL(user);
  acl.setPublicReadAccess(true);
  return acl;
}

// Adds or removes the caller's rows of className for target and stores the row count on target under countKey.
async function toggleRow(className, targetKey, target, user, wanted, countKey) {
  const mine = await new Parse.Query(className).equalTo('user', user).equalTo(targetKey, target).find(master);
  if (wanted && mine.length === 0) {
    const row = new Parse.Object(className, { user, [targetKey]: target });
    row.setACL(ownerPublicReadACL(user));
    await row.save(null, master);
  } else if (!wanted && mine.length > 0) {
    await Parse.Object.destroyAll(mine, master);
  }
  const count = await new Parse.Query(className).equalTo(targetKey, target).count(master);
  target.set(countKey, count);
  await target.save(null, master);
  return count;
}

// Adds or removes the caller's IssueLike and keeps Issue.issueLikeCount equal to the rows.
Parse.Cloud.define('LikeIssue', async ({ params, user }) => {
  const issue = await getById('Issue', params.issue);
  const isLiked = requireBoolean(params.isLiked, 'isLiked');
  const issueLikeCount = await toggleRow('IssueLike', 'issue', issue, user, isLiked, 'issueLikeCount');
  return { isLiked, issueLikeCount };
}, { requireUser: true });

// Adds or removes the caller's TitleFavorite (subscription to a title) and keeps Title.titleFavoriteCount equal to the rows.
Parse.Cloud.define('SubscribeTitle', async ({ params, user }) => {
  const title = await getById('Title', params.title);
  const isSubscribed = requireBoolean(params.isSubscribed, 'isSubscribed');
  const titleFavoriteCount = await toggleRow('TitleFavorite', 'title', title, user, isSubscribed, 'titleFavoriteCount');
  return { isSubscribed, titleFavoriteCount };
}, { requireUser: true });

// The app saves and deletes PlaylistFollow rows itself; Playlist.followerCount moves by one with each new or
// deleted row, so the seeded counts (followers the seed has no rows for) stay part of it.
async function countFollower(request, by) {
  const playlist = request.object.get('playlist');
  if (!playlist) return;
  playlist.increment('followerCount', by);
  await playlist.save(null, master);
}
Parse.Cloud.afterSave('PlaylistFollow', (request) => (request.original ? undefined : countFollower(request, 1)));
Parse.Cloud.afterDelete('PlaylistFollow', (request) => countFollower(request, -1));

// Stores the caller's vote (1 up, -1 down) on a comment and recounts the comment's vote fields; returns the vote.
Parse.Cloud.define('SetCommentVote', async ({ params, user }) => {
  const comment = await getById('Comment', params.comment);
  const vote = Number(params.vote);
  if (vote !== 1 && vote !== -1) throw new Parse.Error(Parse.Error.INVALID_VALUE, 'vote must be 1 or -1');

  let row = await new Parse.Query('CommentVote').equalTo('user', user).equalTo('comment', comment).first(master);
  if (!row) {
    row = new Parse.Object('CommentVote', { user, comment });
    row.setACL(new Parse.ACL(user));
  }
  row.set('vote', vote);
  await row.save(null, master);

  const votes = () => new Parse.Query('CommentVote').equalTo('comment', comment);
  const up = await votes().equalTo('vote', 1).count(master);
  const down = await votes().equalTo('vote', -1).count(master);
  comment.set('upvoteCount', up);
  comment.set('downvoteCount', down);
  comment.set('voteCount', up + down);
  comment.set('voteTotal', up - down);
  await comment.save(null, master);
  return vote;
}, { requireUser: true });

// The caller's vote on a comment: 1, -1, or 0 when the caller has not voted.
Parse.Cloud.define('GetCommentVote', async ({ params, user }) => {
  const comment = await getById('Comment', params.comment);
  const row = await new Parse.Query('CommentVote').equalTo('user', user).equalTo('comment', comment).first(master);
  return row ? row.get('vote') : 0;
}, { requireUser: true });

// Counts an opened issue on the issue and on its title.
Parse.Cloud.define('IssueWasOpened', async ({ params }) => {
  const issue = await getById('Issue', params.issue);
  const title = await getById('Title', params.title);
  if (!issue.get('title') || issue.get('title').id !== title.id) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'issue does not belong to title');
  }
  for (const object of [issue, title]) {
    object.increment('totalIssueOpens');
    await object.save(null, master);
  }
  return issue.get('totalIssueOpens');
});

// Counts a viewed page on the page (when it is a stored one), its issue and its title; views by subscribers also count
// as effective page views.
Parse.Cloud.define('PageWasViewed', async ({ params }) => {
  const issue = await getById('Issue', params.issue);
  const title = await getById('Title', params.title);
  const subscribed = requireBoolean(params.subscribed, 'subscribed');
  if (!issue.get('title') || issue.get('title').id !== title.id) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'issue does not belong to title');
  }
  const counted = [issue, title];
  if (typeof params.page === 'string' && params.page !== '') {
    if (!(issue.get('pages') || []).some((p) => p && p.id === params.page)) {
      throw new Parse.Error(Parse.Error.INVALID_VALUE, 'page does not belong to issue');
    }
    counted.unshift(await getById('Page', params.page));
  }
  for (const object of counted) {
    object.increment('totalPageViews');
    object.increment('todayPageViews');
    object.increment('monthPageViews');
    if (subscribed) object.increment('effectivePageViews');
    await object.save(null, master);
  }
  return issue.get('totalPageViews');
});

// Finds an unused, unexpired reset request for email and token.
async function findResetRequest(params) {
  const email = requireString(params.email, 'email');
  const token = requireString(params.token, 'token');
  const request = await new Parse.Query('PasswordReset')
    .equalTo('email', email)
    .equalTo('tokenHash', hashToken(token))
    .equalTo('used', false)
    .greaterThan('expiresAt', new Date())
    .first(master);
  if (!request) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, INVALID_RESET);
  return request;
}

// Makes a one-time reset token for the user with this email, stores its hash with an expiry and mails the link.
// Answers true for an unknown email too, so the answer does not tell which emails have accounts.
Parse.Cloud.define('RequestPasswordReset', async ({ params }) => {
  const email = requireString(params.email, 'email');
  const user = await new Parse.Query(Parse.User).equalTo('email', email).first(master);
  if (!user) {
    console.log(`password reset requested for unknown email ${email}`);
    return true;
  }
  const token = crypto.randomBytes(24).toString('hex');
  const request = new Parse.Object('PasswordReset', {
    user, email, tokenHash: hashToken(token), used: false, expiresAt: new Date(Date.now() + RESET_TOKEN_TTL_MS),
  });
  request.setACL(new Parse.ACL());
  await request.save(null, master);

  const link = `${RESET_LINK_BASE}/${encodeURIComponent(email)}/${token}`;
  console.log(`[mail] to: ${email}\n[mail] subject: Reset your password\n[mail] text:\n`
    + `Open this link on your device to choose a new password: ${link}\n[mail] end`);
  console.log(`password reset token for ${email}: ${token}`);
  return true;
});

// True when email and token name a pending reset request.
Parse.Cloud.define('ValidatePasswordResetRequest', async ({ params }) => {
  await findResetRequest(params);
  return true;
});

// Sets the new password of the request's user and uses the token up.
Parse.Cloud.define('ResetPassword', async ({ params }) => {
  const request = await findResetRequest(params);
  const password = requireString(params.password, 'password');
  const user = await new Parse.Query(Parse.User).get(request.get('user').id, master);
  user.setPassword(password);
  await user.save(null, master);
  request.set('used', true);
  await request.save(null, master);
  return true;
});

// True when password is the caller's current password (checked by the server's /verifyPassword).
Parse.Cloud.define('CheckUserPassword', async ({ params, user }) => {
  if (typeof params.password !== 'string' || params.password === '' || !user.get('username')) return false;
  try {
    await Parse.User.verifyPassword(user.get('username'), params.password);
    return true;
  } catch (e) {
    if (e.code === Parse.Error.OBJECT_NOT_FOUND) return false;
    throw e;
  }
}, { requireUser: true });

// Gives the caller a firebase_uid (made from the user id) and returns an unsigned token for it. No Firebase
// service exists here, so the token is only a local stand-in: nothing signs or accepts it.
Parse.Cloud.define('GenerateFirebaseToken', async ({ user }) => {
  if (!user.get('firebase_uid')) {
    user.set('firebase_uid', `parse:${user.id}`);
    await user.save(null, master);
  }
  const encode = (value) => Buffer.from(JSON.stringify(value)).toString('base64url');
  const now = Math.floor(Date.now() / 1000);
  return `${encode({ alg: 'none', typ: 'JWT' })}.${encode({ uid: user.get('firebase_uid'), iat: now, exp: now + 3600 })}.`;
}, { requireUser: true });
