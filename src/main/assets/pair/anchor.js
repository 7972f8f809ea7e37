/* pair/anchor.js: reads the page as the TV gets it, the item for ZalvoViaPair.sendPage and the
   scroll anchor for a scroll command, as window.__scAnchor. */
(function () {
  if (window.__scAnchor) return;
  var KINDS = ['story', 'year', 'person', 'photo'];
  var TYPES = { H1: 'h', H2: 'h', H3: 'h', H4: 'h', H5: 'h', H6: 'h', P: 'p', BLOCKQUOTE: 'q',
    LI: 'li', IMG: 'img' };

  function meta(name) {
    var m = document.querySelector('meta[property="' + name + '"],meta[name="' + name + '"]');
    return m ? m.getAttribute('content') || '' : '';
  }

  /* The text and image blocks of the article in reading order, each with its element. Text
     inside a quote or list item belongs to that block; empty blocks are left out, as the TV
     leaves them out, so an index means the same block on both. */
  function blocks() {
    var root = document.querySelector('article') || document.querySelector('main') || document.body;
    var out = [];
    if (!root) return out;
    root.querySelectorAll('h1,h2,h3,h4,h5,h6,p,blockquote,li,img').forEach(function (el) {
      if (el.closest('#sc-pair-panel,nav,footer')) return;
      var t = TYPES[el.tagName];
      var block = { t: t };
      if (t === 'img') {
        var fig = el.closest('figure');
        var cap = fig && fig.querySelector('figcaption');
        block.src = el.currentSrc || el.src || '';
        block.cap = (cap ? cap.textContent : el.alt || '').replace(/\s+/g, ' ').trim();
        /* PairProtocol.normalizeItem drops an image that is not http(s), so it is left out. */
        if (!/^https?:\/\//i.test(block.src)) return;
      } else {
        if (el.parentElement && el.parentElement.closest('blockquote,li')) return;
        block.x = (el.textContent || '').replace(/\s+/g, ' ').trim();
        if (!block.x) return;
      }
      out.push({ el: el, block: block });
    });
    return out;
  }

  function item() {
    var canonical = document.querySelector('link[rel=canonical]');
    var url = (canonical && canonical.href) || location.href;
    var first = new URL(url, location.href).pathname.split('/')[1] || '';
    var it = {
      title: meta('og:title') || document.title || '',
      url: url,
      kind: KINDS.indexOf(first) >= 0 ? first : 'page',
      image: meta('og:image'),
      blocks: blocks().map(function (b) { return b.block; })
    };
    var audio = document.querySelector('audio[src],audio source[src]');
    if (audio) it.audio = { src: audio.src, title: it.title };
    return it;
  }

  /* The first block still showing at the top: its id (or its nearest one), its text, its index
     and the part of it scrolled past. */
  function anchor() {
    var list = blocks();
    for (var i = 0; i < list.length; i++) {
      var r = list[i].el.getBoundingClientRect();
      if (r.bottom <= 0) continue;
      var holder = list[i].el.closest('[id]');
      return {
        id: holder ? holder.id : '',
        text: list[i].block.x || list[i].block.cap || '',
        idx: i,
        frac: r.height > 0 ? Math.min(1, Math.max(0, -r.top / r.height)) : 0
      };
    }
    return null;
  }

  window.__scAnchor = { item: item, anchor: anchor };
})();
