/* share-hooks.js: on phones, navigator.share and the page's copy-link action go to ZalvoViaNative. */
(function () {
  if (window.__scShareHooks) return;
  window.__scShareHooks = true;
  var N = window.ZalvoViaNative;
  if (!N || N.isTvDevice()) return;

  try {
    Object.defineProperty(navigator, 'share', { configurable: true, value: function (data) {
      data = data || {};
      /* As the Web Share API does, the url is resolved against the page's address. */
      var url = location.href;
      try { url = new URL(String(data.url || location.href), location.href).href; } catch (e) { }
      N.share(String(data.title || document.title || ''), String(data.text || ''), url);
      return Promise.resolve();
    } });
  } catch (e) { /* left as the browser has it */ }

  /* A copy-link control is marked data-copy-link; its value, or else the page, is the link. */
  document.addEventListener('click', function (ev) {
    var el = ev.target && ev.target.closest ? ev.target.closest('[data-copy-link]') : null;
    if (!el) return;
    ev.preventDefault();
    N.copyLink(el.getAttribute('data-copy-link') || location.href);
  }, true);
})();
