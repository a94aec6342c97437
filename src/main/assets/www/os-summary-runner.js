// Reads the protected workspace through FlowOsBridge and completes with, for each list in the db,
// how many entries fall in the requested month (by their date, dueDate or createdAt).
(function () {
  let source;
  try {
    source = JSON.parse(FlowOsBridge.readSource());
  } catch (error) {
    source = { error: 'error' };
  }
  if (source.error) {
    FlowOsBridge.complete(JSON.stringify({ error: source.error }));
    return;
  }
  const month = source.options.month;
  const counts = {};
  for (const [name, list] of Object.entries(source.db)) {
    if (!Array.isArray(list)) continue;
    counts[name] = list.filter(entry => entry && typeof entry === 'object'
      && [entry.date, entry.dueDate, entry.createdAt].some(value => typeof value === 'string' && value.startsWith(month))).length;
  }
  FlowOsBridge.complete(JSON.stringify({
    month: month,
    timezone: source.options.timezone,
    scope: source.scope.key,
    counts: counts
  }));
})();
