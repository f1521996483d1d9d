// Draws the charts of Grafici.creaJson on canvases: T pie, I gauge, B bars, Bo horizontal bars,
// L lines, P points, V vertical and O horizontal indicators.
var mxchart = (function () {
  var NAMED = { nero: '#000000', bianco: '#ffffff', rosso: '#d32f2f', verde: '#388e3c', giallo: '#fbc02d',
    blu: '#1565c0', grigio: '#9e9e9e', marrone: '#795548', azzurro: '#29b6f6', fucsia: '#e040fb',
    rosa: '#f48fb1', viola: '#7b1fa2', arancio: '#f57c00', argento: '#bdbdbd', salmone: '#fa8072' };
  var PALETTE = ['#1565c0', '#d32f2f', '#388e3c', '#f57c00', '#7b1fa2', '#00838f', '#795548', '#fbc02d'];

  function colour(name, i) {
    var c = (name || '').trim();
    if (NAMED[c.toLowerCase()]) return NAMED[c.toLowerCase()];
    if (/^#[0-9a-fA-F]{6}$/.test(c)) return c;
    return PALETTE[i % PALETTE.length];
  }
  function fmt(g, v) {
    var s = Number(v).toFixed(Math.max(0, Math.min(10, g.Decimali | 0)));
    return g.SimboloValori ? s + ' ' + g.SimboloValori : s;
  }
  function values(s) { return s.Valori || []; }
  function el(tag, parent, text) {
    var e = document.createElement(tag); if (text != null) e.textContent = text; parent.appendChild(e); return e;
  }

  // The value range: the chart's own when it gives one, else what the values reach (stacked
  // bars add up), always taking in zero.
  function range(g, stacked) {
    if (g.MaxValSerie > g.MinValSerie) return [g.MinValSerie, g.MaxValSerie];
    var lo = 0, hi = 0, sums = [];
    (g.Serie || []).forEach(function (s) {
      values(s).forEach(function (v, j) {
        var y = stacked ? (sums[j] = (sums[j] || 0) + v.Valore) : v.Valore;
        lo = Math.min(lo, y); hi = Math.max(hi, y);
      });
      (s.ValoriIntervCol || []).forEach(function (iv) { lo = Math.min(lo, iv.InizioValore); hi = Math.max(hi, iv.FineValore); });
    });
    return hi > lo ? [lo, hi] : [lo, lo + 1];
  }

  // Bars, lines and points share the axes; horiz swaps them.
  function axes(c, g, w, h, kind) {
    var series = g.Serie || [], stacked = kind === 'B' || kind === 'Bo' ? g.TipoRaggrupp === 'pila' : false;
    var horiz = kind === 'Bo', r = range(g, stacked), m = 30;
    var names = series.length ? values(series[0]).map(function (v) { return v.Nome; }) : [];
    var n = Math.max(1, names.length), len = horiz ? h - 2 * m : w - 2 * m, span = horiz ? w - 2 * m : h - 2 * m;
    function pos(v) { return (v - r[0]) / (r[1] - r[0]) * span; }
    c.strokeStyle = '#616161'; c.fillStyle = '#212121'; c.font = '10px sans-serif';
    c.beginPath(); c.moveTo(m, m); c.lineTo(m, h - m); c.lineTo(w - m, h - m); c.stroke();
    c.fillText(fmt(g, r[1]), 2, horiz ? h - 4 : m - 4); c.fillText(fmt(g, r[0]), 2, h - m + 12);
    names.forEach(function (name, j) {
      var at = m + (j + 0.5) * len / n;
      if (horiz) c.fillText(name, 2, h - at); else c.fillText(name, at - 10, h - m + 24);
    });
    var base = [];
    series.forEach(function (s, i) {
      var col = colour(s.Colore, i);
      c.fillStyle = col; c.strokeStyle = col; c.beginPath();
      values(s).forEach(function (v, j) {
        var slot = len / n, at = m + j * slot;
        if (kind === 'B' || kind === 'Bo') {
          var b = stacked ? (base[j] || 0) : 0, bw = stacked ? slot * 0.7 : slot * 0.7 / series.length;
          var off = at + slot * 0.15 + (stacked ? 0 : i * bw), from = pos(Math.max(r[0], b)), to = pos(b + v.Valore);
          if (!stacked || series.length === 1) c.fillStyle = v.Colore ? colour(v.Colore, i) : col;
          if (horiz) c.fillRect(m + Math.min(from, to), h - off - bw, Math.abs(to - from), bw);
          else c.fillRect(off, h - m - Math.max(from, to), bw, Math.abs(to - from));
          base[j] = b + v.Valore;
        } else {
          var x = at + slot / 2, y = h - m - pos(v.Valore);
          if (kind === 'L') { if (j) c.lineTo(x, y); else c.moveTo(x, y); }
          c.fillRect(x - 3, y - 3, 6, 6);
        }
      });
      c.stroke();
    });
  }

  function pie(c, g, w, h) {
    var s = (g.Serie || [])[0], vals = s ? values(s) : [], tot = 0;
    vals.forEach(function (v) { tot += Math.abs(v.Valore); });
    var a = -Math.PI / 2, rad = Math.min(w, h) / 2 - 10;
    vals.forEach(function (v, j) {
      var d = tot ? Math.abs(v.Valore) / tot * 2 * Math.PI : 0;
      c.fillStyle = colour(v.Colore, j); c.beginPath(); c.moveTo(w / 2, h / 2);
      c.arc(w / 2, h / 2, rad, a, a + d); c.closePath(); c.fill(); a += d;
    });
  }

  // One indicator per series: the intervals coloured, the first value marked on them.
  function indicator(c, g, w, h, kind) {
    var series = g.Serie || [], r = range(g, false), n = Math.max(1, series.length);
    series.forEach(function (s, i) {
      var v = values(s)[0], val = v ? v.Valore : r[0], f = function (x) { return Math.max(0, Math.min(1, (x - r[0]) / (r[1] - r[0]))); };
      var ivs = s.ValoriIntervCol && s.ValoriIntervCol.length ? s.ValoriIntervCol : [{ Colore: '', InizioValore: r[0], FineValore: r[1] }];
      c.fillStyle = '#212121'; c.font = '11px sans-serif';
      if (kind === 'I') {
        var cw = w / n, cx = cw * (i + 0.5), cy = h * 0.7, rad = Math.min(cw / 2, h * 0.6) - 8;
        c.lineWidth = rad / 4;
        ivs.forEach(function (iv, k) {
          c.strokeStyle = colour(iv.Colore, k + 2); c.beginPath();
          c.arc(cx, cy, rad, Math.PI * (1 + f(iv.InizioValore)), Math.PI * (1 + f(iv.FineValore))); c.stroke();
        });
        var an = Math.PI * (1 + f(val));
        c.lineWidth = 3; c.strokeStyle = '#212121'; c.beginPath(); c.moveTo(cx, cy);
        c.lineTo(cx + Math.cos(an) * rad, cy + Math.sin(an) * rad); c.stroke(); c.lineWidth = 1;
        c.fillText(fmt(g, val), cx - 20, cy + 20); c.fillText(s.Nome, cx - 20, cy + 34);
      } else {
        var vert = kind === 'V', slot = (vert ? w : h) / n, th = slot * 0.4, l = (vert ? h : w) - 40;
        ivs.forEach(function (iv, k) {
          var a = f(iv.InizioValore) * l, b = f(iv.FineValore) * l;
          c.fillStyle = colour(iv.Colore, k + 2);
          if (vert) c.fillRect(slot * i + slot * 0.3, h - 20 - b, th, b - a); else c.fillRect(20 + a, slot * i + slot * 0.2, b - a, th);
        });
        var p = f(val) * l; c.fillStyle = '#212121';
        if (vert) { c.fillRect(slot * i + slot * 0.2, h - 21 - p, th + slot * 0.2, 3); c.fillText(fmt(g, val), slot * i + 4, 12); }
        else { c.fillRect(20 + p - 1, slot * i + slot * 0.1, 3, th + slot * 0.2); c.fillText(s.Nome + ' ' + fmt(g, val), 20, slot * i + slot * 0.85); }
      }
    });
  }

  function legend(box, g) {
    var d = el('div', box); d.className = 'legend';
    var items = g.Tipo === 'T' && g.Serie && g.Serie[0] ? values(g.Serie[0]) : (g.Tipo === 'I' || g.Tipo === 'V' || g.Tipo === 'O') ? [] : (g.Serie || []);
    items.forEach(function (it, j) {
      var sp = el('span', d), i = el('i', sp);
      i.style.background = colour(it.Colore, j);
      el('b', sp, it.Nome + (g.Tipo === 'T' ? ' ' + fmt(g, it.Valore) : '')).style.fontWeight = 'normal';
    });
  }

  function draw(root, data) {
    if (!data) return;
    el('h1', root, data.Descrizione || data.Nome);
    el('div', root, (data.NomeAzienda || data.CodiceAzienda || '') + ' - ' + (data.DataOra || '')).className = 'sub';
    var lay = data.Layout || {}, cols = lay.Tipo === 'Colonne' && lay.Colonne > 0 ? lay.Colonne : 0;
    var width = cols ? Math.floor((root.clientWidth || window.innerWidth) / cols) - 2 : 320;
    var ratio = lay.RapportoDiForma > 0 ? lay.RapportoDiForma : 100;
    (data.Grafici || []).forEach(function (g) {
      var box = el('div', root); box.className = 'box'; box.style.width = width + 'px';
      el('h2', box, g.Nome);
      var cv = el('canvas', box), w = width - 8, h = Math.round(w * ratio / 100);
      cv.width = w; cv.height = h;
      var c = cv.getContext('2d');
      if (g.Tipo === 'T') pie(c, g, w, h);
      else if (g.Tipo === 'I' || g.Tipo === 'V' || g.Tipo === 'O') indicator(c, g, w, h, g.Tipo);
      else axes(c, g, w, h, g.Tipo === 'Bo' || g.Tipo === 'L' || g.Tipo === 'P' ? g.Tipo : 'B');
      legend(box, g);
    });
  }
  return { draw: draw };
})();
