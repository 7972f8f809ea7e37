/* pair-hooks.js: window.__scPairEvent and the phone's Control-by-phone panel over the page; on a
   TV, an element marked data-tv-pair opens the pair screen. Runs after pair/anchor.js. */
(function () {
  var P = window.ZalvoViaPair, N = window.ZalvoViaNative, A = window.__scAnchor;
  if (!P) return;
  if (N && N.isTvDevice()) {
    if (window.__scPairHooks) return;
    window.__scPairHooks = {};
    document.addEventListener('click', function (ev) {
      if (!ev.target || !ev.target.closest || !ev.target.closest('[data-tv-pair]')) return;
      ev.preventDefault();
      P.openTvPairing();
    }, true);
    return;
  }
  var first = !window.__scPairHooks;
  if (first) window.__scPairHooks = install();
  window.__scPairHooks.sync(first);

  function install() {
    var state = {}, error = '', code = '', address = '', panel = null, scrollTimer = 0;
    var waiting = false;

    function read() {
      try { state = JSON.parse(P.getState()) || {}; } catch (e) { state = {}; }
    }
    function page() { return JSON.stringify(A.item()); }
    function command(type) { P.send(JSON.stringify({ type: type })); }
    /* Live sends the page once the document has loaded, so an early run sends no empty page. */
    function sendLive() {
      if (!state.live || !state.paired) return;
      if (document.readyState !== 'loading') { P.sendPage(page(), false, true); return; }
      if (waiting) return;
      waiting = true;
      document.addEventListener('DOMContentLoaded', function () { waiting = false; sendLive(); });
    }

    function el(tag, text, style) {
      var e = document.createElement(tag);
      if (text) e.textContent = text;
      if (style) e.style.cssText = style;
      return e;
    }
    function button(label, action) {
      var b = el('button', label, 'margin:3px;padding:8px 10px;font:15px sans-serif;color:#fff;'
          + 'background:#2c2238;border:0;border-radius:6px');
      b.type = 'button';
      b.onclick = function () { action(); draw(); };
      return b;
    }
    function field(placeholder, value, keep) {
      var f = el('input', '', 'margin:3px;padding:7px;font:15px sans-serif;color:#111;width:9em');
      f.placeholder = placeholder;
      f.value = value;
      f.oninput = function () { keep(f.value); };
      return f;
    }

    function draw() {
      if (!document.body) return;
      if (!panel || !panel.isConnected) {
        panel = el('div', '', 'position:fixed;right:8px;bottom:8px;z-index:2147483647;'
            + 'max-width:92vw;padding:8px;background:#fff;color:#111;font:15px sans-serif;'
            + 'border:1px solid #888;border-radius:8px;box-shadow:0 2px 8px rgba(0,0,0,.3)');
        panel.id = 'sc-pair-panel';
        document.body.appendChild(panel);
      }
      panel.textContent = '';
      if (state.collapsed) {
        panel.appendChild(button('Control by phone', function () {
          state.collapsed = false;
          P.setCollapsed(false);
          if (!state.paired) P.startDiscovery();
        }));
        return;
      }
      var head = el('div', 'Control by phone', 'font-weight:bold');
      head.appendChild(button('Hide', function () {
        state.collapsed = true;
        P.setCollapsed(true);
        P.stopDiscovery();
      }));
      panel.appendChild(head);
      if (error) panel.appendChild(el('div', error, 'color:#b00020;margin:4px 0'));
      if (!state.paired) {
        panel.appendChild(el('div', 'Enter the 4-digit code shown on the TV, then pick the TV.'));
        panel.appendChild(field('Code', code, function (v) { code = v; }));
        (state.devices || []).forEach(function (d) {
          panel.appendChild(button('Pair with ' + d.name, function () {
            P.pair(d.host, d.port, code, d.name);
          }));
        });
        if (!(state.devices || []).length) {
          panel.appendChild(el('div', state.discovering ? 'Looking for TVs\u2026' : 'No TVs found.'));
        }
        var row = el('div');
        row.appendChild(field('Address', address, function (v) { address = v; }));
        row.appendChild(button('Pair by address', function () { P.pairManual(address, code); }));
        panel.appendChild(row);
        panel.appendChild(button('Scan QR', function () { P.scanQr(); }));
        panel.appendChild(button('Search again', function () { P.startDiscovery(); }));
        return;
      }
      panel.appendChild(el('div', (state.connected ? 'Connected to ' : 'Reaching ')
          + (state.tvName || 'TV') + (state.connected ? '' : '\u2026')));
      panel.appendChild(button('Send this page', function () { P.sendPage(page(), false, false); }));
      panel.appendChild(button('Send and play', function () { P.sendPage(page(), true, false); }));
      panel.appendChild(button(state.live ? 'Live: on' : 'Live: off', function () {
        P.setLive(!state.live);
      }));
      var controls = el('div');
      [['Play', 'play'], ['Pause', 'pause'], ['Previous', 'prev'], ['Next', 'next'],
          ['Stop', 'stop']].forEach(function (c) {
        controls.appendChild(button(c[0], function () { command(c[1]); }));
      });
      panel.appendChild(controls);
      panel.appendChild(button('Disconnect', function () { P.disconnect(); }));
    }

    function sync(first) {
      read();
      draw();
      if (first && !state.paired && !state.collapsed) P.startDiscovery();
      sendLive();
    }

    window.__scPairEvent = function (ev) {
      ev = ev || {};
      if (ev.state) state = ev.state;
      if (ev.message) error = ev.message;
      else if (ev.type === 'paired' || ev.type === 'connected') error = '';
      if (ev.type === 'state') sendLive();
      draw();
    };

    /* While live, scrolling is sent at most four times a second, ending with the last position. */
    window.addEventListener('scroll', function () {
      if (!state.live || !state.paired || scrollTimer) return;
      scrollTimer = setTimeout(function () {
        scrollTimer = 0;
        var max = document.documentElement.scrollHeight - window.innerHeight;
        var cmd = { type: 'scroll', ratio: max > 0 ? window.scrollY / max : 0 };
        if (window.scrollY <= 0) cmd.edge = 'top';
        else if (window.scrollY >= max - 2) cmd.edge = 'bottom';
        var anchor = A.anchor();
        if (anchor) cmd.anchor = anchor;
        P.send(JSON.stringify(cmd));
      }, 250);
    }, { passive: true });

    return { sync: sync };
  }
})();
