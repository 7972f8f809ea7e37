/* store-hooks.js: on phones, the app's subscribe and account links open through ZalvoViaNative.openSubscribeUrl. */
(function () {
  if (window.__scStoreHooks) return;
  window.__scStoreHooks = true;
  var N = window.ZalvoViaNative;
  if (!N || N.isTvDevice()) return;

  /* Only the links that openSubscribeUrl keeps: https links on the app hosts that
     UrlSupport.isPaymentUrl counts, as onNewIntent checks isAppHost and isPaymentUrl. Other
     payment hosts are left to MainActivity's own link handling. */
  var HOSTS = ['mainsite.example', 'www.mainsite.example', 'history.mainsite.example'];
  function isPayment(href) {
    var u;
    try { u = new URL(href, location.href); } catch (e) { return false; }
    if (u.protocol !== 'https:' || HOSTS.indexOf(u.hostname.toLowerCase()) < 0) return false;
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
