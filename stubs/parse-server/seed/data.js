// Seed data of the local stand-in backend for the PowFolio app, read by seed/load.js.
// Fixed objectIds so pointers work. Array fields are always set (Postgres drops rows with a missing
// field from $nin / whereDoesNotMatchQuery). Dates are relative to the day the seed runs.
// Markers resolved by the loader: file(name, colour) -> an uploaded plain PNG ParseFile;
// issue `pages` specs -> Page rows and images under /pages/ (encrypted ones as the app decrypts them).

const DAY = 86400000;
const today = new Date(new Date().toISOString().slice(0, 10) + 'T00:00:00.000Z').getTime();
const daysAgo = (n) => ({ __type: 'Date', iso: new Date(today - n * DAY).toISOString() });
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const file = (name, color) => ({ __file: name, color });
const [Lang, Region, Cat, Genre, Pub, Title, Issue, Person] =
  ['Language', 'Region', 'Category', 'Genre', 'Publisher', 'Title', 'Issue', 'Person'].map((c) => (id) => ptr(c, id));
const reader = ptr('_User', 'usrReader1');
const EN = Lang('a8YzJ5miMh');
const readerOnly = { usrReader1: { read: true, write: true } };
const readerPublic = { '*': { read: true }, usrReader1: { read: true, write: true } };

const users = [{
  objectId: 'usrReader1', username: 'reader', email: 'reader@example.com', password: 'reader-pass-1',
  max_age_rating: 'MA', languages: [EN], region: 'US', hasSetUsername: true,
  change_max_age_rating_does_require_password: false, issues_opened: 0, pages_viewed: 0,
  profileImage: file('user-reader', [120, 160, 200]),
}];

const languages = [
  { objectId: 'a8YzJ5miMh', language: 'en', name: 'English', description: 'English' },
  { objectId: '7tOrexPaiP', language: 'zxx', name: 'No dialogue', description: 'Wordless' },
  { objectId: 'rhBHbRg7LG', language: 'de', name: 'German', description: 'Deutsch' },
  { objectId: 'pbxtrXHBXN', language: 'es', name: 'Spanish', description: 'Español' },
];

const regions = [
  { objectId: 'regionUS01', region: 'US' },
  { objectId: 'regionDE01', region: 'DE' },
  { objectId: 'regionALL1', region: 'ALL' },
];

const categories = [
  { objectId: 'catComic01', category: 'comic', categoryName: 'Comics' },
  { objectId: 'catManga01', category: 'manga', categoryName: 'Manga' },
  { objectId: 'catWebtn01', category: 'webtoon', categoryName: 'Webtoons' },
  { objectId: 'catWebcm01', category: 'webcomic', categoryName: 'Webcomics' },
];

const genres = [
  { objectId: 'genAdvntr1', genre: 'adventure', genreName: 'Adventure', type: 'default', orderStandard: 2,
    orderGolden: 2, orderKids: 2, textDisplayColor: '#FFFFFF', backgroundDisplayColor: '#1E5AA8' },
  { objectId: 'genSlice01', genre: 'slice_of_life', genreName: 'Slice of Life', type: 'default', orderStandard: 1,
    orderGolden: 1, orderKids: 1, textDisplayColor: '#000000', backgroundDisplayColor: '#F2C14E' },
];

const publishers = [
  { objectId: 'pubNorth01', name: 'Northlight Press', slug: 'northlight-press', type: 'featured_publisher',
    description: 'Adventure comics and webtoons.', contact_name: 'Northlight', link: 'https://example.org/northlight',
    categories: [Cat('catComic01'), Cat('catWebtn01')], active: true, approvalStatus: 'approved', publisherLikeCount: 0,
    logo: file('pub-north-logo', [30, 90, 168]), coverImage: file('pub-north-cover', [60, 120, 200]) },
  { objectId: 'pubKite001', name: 'Kite Studio', slug: 'kite-studio', type: 'publisher',
    description: 'Manga and strips.', contact_name: 'Kite', link: 'https://example.org/kite',
    categories: [Cat('catManga01'), Cat('catWebcm01'), Cat('catComic01')], active: true, approvalStatus: 'approved',
    publisherLikeCount: 0, logo: file('pub-kite-logo', [200, 70, 60]), coverImage: file('pub-kite-cover', [230, 120, 90]) },
];

const persons = [
  { objectId: 'psnWriter1', name: 'Mara Quill', issues: [Issue('issComic01')] },
  { objectId: 'psnArtist1', name: 'Tobi Reyes', issues: [Issue('issComic01')] },
];
const credits = [
  { objectId: 'crdWriter1', person: Person('psnWriter1'), type: 'writer', title: 'Writer', issue: Issue('issComic01') },
  { objectId: 'crdArtist1', person: Person('psnArtist1'), type: 'artist', title: 'Artist', issue: Issue('issComic01') },
];

const externalLinks = [
  { objectId: 'extLink001', displayText: 'Support the creators', url: 'https://example.org/support',
    backgroundColor: '#222244', textColor: '#FFFFFF', icon: file('ext-icon', [250, 250, 250]),
    backgroundImage: file('ext-bg', [34, 34, 68]) },
];

// Titles: one of each reader type plus a second comic locked for region US.
const titleDefs = [
  ['titComic01', 'Harbor Lights', 'comic', 'catComic01', 'pubNorth01', ['genAdvntr1'], 'T', [40, 110, 160], 900, 3],
  ['titManga01', 'Paper Crane', 'jmanga', 'catManga01', 'pubKite001', ['genAdvntr1', 'genSlice01'], 'T+', [170, 40, 60], 700, 5],
  ['titWebtn01', 'Skyline Diaries', 'webtoon', 'catWebtn01', 'pubNorth01', ['genSlice01', 'genAdvntr1'], 'A', [90, 60, 150], 800, 1],
  ['titWebcm01', 'Desk Cat', 'webcomic', 'catWebcm01', 'pubKite001', ['genSlice01'], 'A', [60, 140, 80], 400, 2],
  ['titLocked1', 'Border Tales', 'comic', 'catComic01', 'pubKite001', ['genAdvntr1'], 'PA', [120, 100, 70], 300, 4],
];
const slug = (s) => s.toLowerCase().replace(/[^a-z0-9]+/g, '-');
const pubSlug = Object.fromEntries(publishers.map((p) => [p.objectId, p.slug]));
const titles = titleDefs.map(([objectId, name, readerType, cat, pub, gens, age, color, views, featuredAgo]) => ({
  objectId, name, slug: slug(name), publisher_slug: pubSlug[pub], category: categories.find((c) => c.objectId === cat).category,
  description: `${name}: a seed title for the local backend.`, keywords: `${name.toLowerCase()} ${readerType}`,
  readerType, age_rating: age, reviewStatus: 'approved', publisher: Pub(pub), categories: [Cat(cat)],
  genres: gens.map(Genre), languages: [EN], creator: objectId === 'titComic01' ? [Person('psnWriter1'), Person('psnArtist1')] : [],
  regionLocks: objectId === 'titLocked1' ? [Region('regionUS01')] : [], georestricted: objectId === 'titLocked1',
  active_date: daysAgo(60), featuredDate: daysAgo(featuredAgo), featured: featuredAgo <= 3, new: featuredAgo <= 2,
  featuredAction: 'goToTitle', featuredActionValue: objectId, year_start: 2023,
  effectivePageViews: views, totalPageViews: views * 2, todayPageViews: 5, monthPageViews: views / 2,
  totalIssueOpens: views / 4, rating_count: 0, rating_total: 0, titleFavoriteCount: 0,
  commentCount: objectId === 'titComic01' ? 2 : 0,
  logo: file(`${objectId}-logo`, color), featuredBanner: file(`${objectId}-banner`, color.map((c) => Math.min(255, c + 60))),
  externalLink: objectId === 'titWebtn01' ? ptr('ExternalLink', 'extLink001') : undefined,
}));

// Issues: [id, title, number, name, page count, page size, access rule, rule value, encryption, days live, region locks]
// encryption: a 12-char encPass, or true for "encrypted without own pass" (the app then uses the title's objectId).
const issueDefs = [
  ['issComic01', 'titComic01', 1, 'Low Tide', 4, [600, 900], null, 0, false, 30, []],
  ['issComic02', 'titComic01', 2, 'The Lamp Room', 4, [600, 900], 'active_subscription', 0, false, 20, []],
  ['issComic03', 'titComic01', 3, 'Fog Signal', 4, [600, 900], 'active_subscription_or_preview', 2, false, 3, []],
  ['issManga01', 'titManga01', 1, 'Folding', 4, [600, 900], null, 0, 'pagesecret01', 25, []],
  ['issManga02', 'titManga01', 2, 'Wind', 3, [600, 900], null, 0, true, 5, []],
  ['issWebtn01', 'titWebtn01', 1, 'Rooftops', 3, [720, 1600], null, 0, false, 14, []],
  ['issWebtn02', 'titWebtn01', 2, 'Night Bus', 3, [720, 1600], null, 0, false, 1, []],
  ['issWebcm01', 'titWebcm01', 1, 'Monday', 2, [900, 300], null, 0, false, 9, []],
  ['issWebcm02', 'titWebcm01', 2, 'Tuesday', 2, [900, 300], null, 0, false, 2, []],
  ['issLocked1', 'titLocked1', 1, 'Crossing', 2, [600, 900], null, 0, false, 12, ['regionUS01']],
  ['issLocked2', 'titLocked1', 2, 'Checkpoint', 2, [600, 900], null, 0, false, 6, []],
];
const titleById = Object.fromEntries(titles.map((t) => [t.objectId, t]));
const issues = issueDefs.map(([objectId, title, number, name, pageCount, size, rule, ruleValue, enc, live, locks]) => {
  const t = titleById[title];
  return {
    objectId, title: Title(title), number, volume_number: 1, name, description: `${t.name} #${number}: ${name}.`,
    keywords: name.toLowerCase(), slug: `issue-${number}`, title_slug: t.slug, publisher_slug: t.publisher_slug,
    readerType: t.readerType, reviewStatus: 'approved', languages: [EN], regionLocks: locks.map(Region),
    live_date: daysAgo(live), new: live <= 7, accessRule: rule || undefined, accessRuleValue: ruleValue,
    credits: objectId === 'issComic01' ? [ptr('Credit', 'crdWriter1'), ptr('Credit', 'crdArtist1')] : [],
    externalLink: objectId === 'issWebtn02' ? 'https://example.org/skyline-extra' : undefined,
    totalIssueOpens: 10 * number, commentCount: objectId === 'issComic01' ? 2 : 0, issueLikeCount: 0,
    rating_count: 0, rating_total: 0, thumb: file(`${objectId}-thumb`, t.logo.color),
    pages: { count: pageCount, size, enc, color: t.logo.color },
  };
});

// Derived fields: a title's issues and latest content date, a publisher's title counts.
for (const t of titles) {
  const own = issues.filter((i) => i.title.objectId === t.objectId);
  t.issues = own.map((i) => Issue(i.objectId));
  t.newContentDate = t.issueLastAdded = own.map((i) => i.live_date).sort((a, b) => b.iso.localeCompare(a.iso))[0];
}
for (const p of publishers) {
  const own = titles.filter((t) => t.publisher.objectId === p.objectId);
  p.titleCount = own.length;
  p.titleCountComic = own.filter((t) => t.readerType === 'comic').length;
}

const playlistItems = [
  { objectId: 'pliGlob001', title: Title('titComic01'), notes: 'Start here.' },
  { objectId: 'pliGlob002', issue: Issue('issWebtn01'), notes: 'A quick read.' },
  { objectId: 'pliGlob003', title: Title('titManga01'), notes: 'Right to left.' },
  { objectId: 'pliUser001', issue: Issue('issComic01'), notes: 'Rainy day.' },
  { objectId: 'pliUser002', title: Title('titWebcm01'), notes: 'Short strips.' },
  { objectId: 'pliLib0001', title: Title('titComic01') },
  { objectId: 'pliAlgo001', title: Title('titWebtn01') },
].map((item) => ({ ACL: { '*': { read: true } }, ...item }));
const items = (...ids) => ids.map((id) => ptr('PlaylistItem', id));
const playlists = [
  { objectId: 'plGlobal01', name: 'Staff Picks', type: 'global', age_rating: 'A', priority: 1, followerCount: 12,
    descriptionShort: 'Picked for you', description: 'A few titles to start with.', category: 'all',
    playlistItems: items('pliGlob001', 'pliGlob002', 'pliGlob003'), image: file('pl-global', [240, 160, 40]) },
  { objectId: 'plUser0001', name: 'Rainy Day List', type: 'user', user: reader, age_rating: 'A', followerCount: 3,
    descriptionShort: 'For grey afternoons', description: 'My list.', playlistItems: items('pliUser001', 'pliUser002'),
    ACL: readerPublic },
  { objectId: 'plLibrary1', name: 'LIBRARY', type: 'library', user: reader, age_rating: 'A',
    playlistItems: items('pliLib0001'), ACL: readerOnly },
  { objectId: 'plAlgo0001', name: 'Because you read Harbor Lights', type: 'algorithmic', user: reader, age_rating: 'A',
    playlistItems: items('pliAlgo001'), ACL: readerOnly },
];

const comments = [
  { objectId: 'cmtIssue01', issue: Issue('issComic01'), title: Title('titComic01'), user: reader,
    message: 'Great first issue.', upvoteCount: 3, downvoteCount: 0, voteCount: 3, voteTotal: 3, replyCount: 1, flagCount: 0 },
  { objectId: 'cmtReply01', issue: Issue('issComic01'), title: Title('titComic01'), user: reader,
    parentComment: ptr('Comment', 'cmtIssue01'), message: 'Agreed, the lighthouse page!',
    upvoteCount: 0, downvoteCount: 0, voteCount: 0, voteTotal: 0, replyCount: 0, flagCount: 0 },
];

const activities = [
  { objectId: 'actNewTtl1', type: 'new_title', activeObject: 'title', title: Title('titWebtn01'), publisher: Pub('pubNorth01'),
    name: '[title]', source: '[publisher]', header: 'New title', notes: '[publisher] published [title].',
    storyImageSource: 'title', rightImageSource: 'title' },
  { objectId: 'actNewIss1', type: 'new_issue', activeObject: 'issue', issue: Issue('issComic03'), title: Title('titComic01'),
    name: '[issue]', source: '[title]', header: 'New issue', notes: '[issue] of [title] is out.',
    storyImageSource: 'issue', rightImageSource: 'issue' },
  { objectId: 'actPlayls1', type: 'playlist_updated', activeObject: 'playlist', playlist: ptr('Playlist', 'plGlobal01'),
    name: '[playlist]', source: 'PowFolio', header: '', notes: '[playlist] has new picks.', storyImageSource: 'playlist' },
  { objectId: 'actStory01', type: 'story', name: 'Welcome', source: 'PowFolio', header: 'News',
    notes: 'Welcome to the local library.' },
  { objectId: 'actReply01', type: 'new_comment_reply', activeObject: 'issue', user: reader, activityUser: reader,
    comment: ptr('Comment', 'cmtReply01'), issue: Issue('issComic01'), title: Title('titComic01'),
    name: '[issue]', source: '[activityUser]', header: 'Reply', notes: '[activityUser] replied: [comment]', ACL: readerOnly },
];

const shortLinks = [
  { objectId: 'slTitle001', name: 'harbor', title: Title('titComic01') },
  { objectId: 'slIssue001', name: 'crane-1', issue: Issue('issManga01'), title: Title('titManga01') },
  { objectId: 'slPublsh01', name: 'kite', publisher: Pub('pubKite001') },
  { objectId: 'slSearch01', name: 'cats', searchTerm: 'cat' },
  { objectId: 'slPlayls01', name: 'picks', playlist: ptr('Playlist', 'plGlobal01') },
];

const openIssues = [
  { objectId: 'opnReader1', user: reader, title: Title('titComic01'), issue: Issue('issComic01'),
    pageNumber: 2, highestPageNumber: 3, ACL: readerOnly },
];

// Load order: class name and rows.
module.exports = [
  ['_User', users], ['Language', languages], ['Region', regions], ['Category', categories], ['Genre', genres],
  ['Publisher', publishers], ['Person', persons], ['Credit', credits], ['ExternalLink', externalLinks],
  ['Title', titles], ['Issue', issues], ['PlaylistItem', playlistItems], ['Playlist', playlists],
  ['Comment', comments], ['Activity', activities], ['ShortLink', shortLinks], ['OpenIssue', openIssues],
];
