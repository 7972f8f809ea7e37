/* store-hooks.js: on phones, subscribe and payment links open through ZalvoViaNative.openSubscribeUrl. */
(function () {
  if (window.__scStoreHooks) return;
  window.__scStoreHooks = true;
  var N = window.ZalvoViaNative;
  if (!N || N.isTvDevice()) return;

  /* The same rules as UrlSupport.isPaymentUrl. */
  function isPayment(href) {
    var u;
    try { u = new URL(href, location.href); } catch (e) { return false; }
    var host = u.hostname.toLowerCase();
    if (/\.stripe\.com$/.test(host)) return true;
    var portal = (u.searchParams.get('portal') || '').toLowerCase();
    if (/^(signup|account)(\/|$)/.test(portal)) return true;
    var hash = u.hash.replace(/^#/, '').toLowerCase();
    if (/^\/portal\/(signup|account)/.test(hash)) return true;
    var raw = u.href.toLowerCase();
    return /#\/portal\/(signup|account)|portal=(signup|account)/.test(raw);
  }

  document.addEventListener('click', function (ev) {
    var a = ev.target && ev.target.closest ? ev.target.closest('a[href]') : null;
    if (!a || !isPayment(a.href)) return;
    ev.preventDefault();
    ev.stopPropagation();
    N.openSubscribeUrl(a.href);
  }, true);
})();
