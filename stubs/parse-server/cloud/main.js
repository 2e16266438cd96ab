// Cloud functions of the local stand-in backend for the PowFolio app (loaded by index.js).
// Each one works on the stored data, from its params and request.user.
// The functions that PowFolioHelper calls are in helper.js, loaded at the end.

const master = { useMasterKey: true };

async function getById(className, objectId) {
  if (typeof objectId !== 'string' || objectId === '') {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, `${className} id missing`);
  }
  return new Parse.Query(className).get(objectId, master);
}

function toInt(value, name) {
  const n = Number(value);
  if (!Number.isInteger(n)) throw new Parse.Error(Parse.Error.INVALID_VALUE, `${name} must be an integer`);
  return n;
}

// Creates or updates the caller's OpenIssue row for an issue; highestPageNumber only grows.
Parse.Cloud.define('UpdateOpenIssue', async ({ params, user }) => {
  const title = await getById('Title', params.titleId);
  const issue = await getById('Issue', params.issueId);
  const pageNumber = toInt(params.pageNumber, 'pageNumber');
  const highest = toInt(params.highestPageNumber, 'highestPageNumber');
  const issueTitle = issue.get('title');
  if (issueTitle && issueTitle.id !== title.id) {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'issue does not belong to title');
  }

  let openIssue = await new Parse.Query('OpenIssue').equalTo('user', user).equalTo('issue', issue).first(master);
  if (!openIssue) {
    openIssue = new Parse.Object('OpenIssue');
    const acl = new Parse.ACL(user);
    openIssue.setACL(acl);
    openIssue.set('user', Parse.User.createWithoutData(user.id));
  }
  openIssue.set('issue', issue);
  openIssue.set('title', title);
  openIssue.set('pageNumber', pageNumber);
  openIssue.set('highestPageNumber', Math.max(highest, openIssue.get('highestPageNumber') || 0));
  return openIssue.save(null, master);
}, { requireUser: true });

// Adds or removes the caller's PublisherLike and keeps Publisher.publisherLikeCount equal to the rows.
Parse.Cloud.define('LikePublisher', async ({ params, user }) => {
  const publisher = await getById('Publisher', params.publisher);
  if (typeof params.isLiked !== 'boolean') {
    throw new Parse.Error(Parse.Error.INVALID_VALUE, 'isLiked must be a boolean');
  }
  const mine = await new Parse.Query('PublisherLike').equalTo('user', user).equalTo('publisher', publisher).find(master);
  if (params.isLiked && mine.length === 0) {
    const like = new Parse.Object('PublisherLike', { user: Parse.User.createWithoutData(user.id), publisher });
    const acl = new Parse.ACL(user);
    acl.setPublicReadAccess(true);
    like.setACL(acl);
    await like.save(null, master);
  } else if (!params.isLiked && mine.length > 0) {
    await Parse.Object.destroyAll(mine, master);
  }
  const count = await new Parse.Query('PublisherLike').equalTo('publisher', publisher).count(master);
  publisher.set('publisherLikeCount', count);
  await publisher.save(null, master);
  return { isLiked: params.isLiked, publisherLikeCount: count };
}, { requireUser: true });

// A store receipt can't be verified on this machine, so no Subscription is ever created or extended.
Parse.Cloud.define('UpdateSubscription', async ({ params }) => {
  console.log(`UpdateSubscription refused for user ${params.userId} (${params.subscription_source})`);
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, "receipt can't be verified");
});

// Counts that the server keeps from the rows: a client's save leaves them as stored (0 on a new object).
const KEPT_COUNTS = {
  Comment: ['replyCount'],
  Issue: ['commentCount', 'rating_count', 'rating_total'],
  Title: ['commentCount', 'rating_count', 'rating_total'],
};
for (const [className, keys] of Object.entries(KEPT_COUNTS)) {
  Parse.Cloud.beforeSave(className, ({ object, original, master: isMaster }) => {
    if (isMaster) return;
    for (const key of keys.filter((k) => object.dirty(k))) {
      object.set(key, (original && original.get(key)) || 0);
    }
  });
}

// Sets target[key] to the number of rows of className whose field points at target.
async function countRows(target, key, className, field) {
  if (!target) return;
  target.set(key, await new Parse.Query(className).equalTo(field, target).count(master));
  await target.save(null, master);
}

// A comment counts as a reply on its parent, and as a comment on the issue and the title it names
// (the app's replies name none).
async function countComment({ object }) {
  await countRows(object.get('parentComment'), 'replyCount', 'Comment', 'parentComment');
  await countRows(object.get('issue'), 'commentCount', 'Comment', 'issue');
  await countRows(object.get('title'), 'commentCount', 'Comment', 'title');
}
Parse.Cloud.afterSave('Comment', (request) => (request.original ? undefined : countComment(request)));
Parse.Cloud.afterDelete('Comment', countComment);

// Sets the rated object's rating_count and rating_total from its stored ratings.
async function countRatings(className, field, { object }) {
  const target = object.get(field);
  if (!target) return;
  const ratings = await new Parse.Query(className).equalTo(field, target).limit(100000).find(master);
  target.set('rating_count', ratings.length);
  target.set('rating_total', ratings.reduce((total, rating) => total + (rating.get('rating') || 0), 0));
  await target.save(null, master);
}
for (const [className, field] of [['TitleRating', 'title'], ['IssueRating', 'issue']]) {
  Parse.Cloud.afterSave(className, (request) => countRatings(className, field, request));
  Parse.Cloud.afterDelete(className, (request) => countRatings(className, field, request));
}
require('./helper.js');
