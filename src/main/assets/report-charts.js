// Draws the report charts on the canvases the pages hold: pies for shares, bars for series.
function chartCanvas(id) {
  var c = document.getElementById(id);
  if (!c) return null;
  if (!c.getAttribute('width')) { c.width = c.parentNode.clientWidth || 300; c.height = 200; }
  return c.getContext('2d');
}
function pie(id, data, colors) {
  var g = chartCanvas(id), total = 0, start = -Math.PI / 2;
  if (!g) return;
  for (var i = 0; i < data.length; i++) total += Math.max(data[i], 0);
  if (total <= 0) return;
  var w = g.canvas.width, h = g.canvas.height, r = Math.min(w, h) / 2 - 2;
  for (var i = 0; i < data.length; i++) {
    var a = Math.max(data[i], 0) / total * 2 * Math.PI;
    g.beginPath(); g.moveTo(w / 2, h / 2); g.arc(w / 2, h / 2, r, start, start + a); g.closePath();
    g.fillStyle = colors[i] || '#3366CC'; g.fill(); start += a;
  }
}
function bars(id, data, labels, colors, line) {
  var g = chartCanvas(id);
  if (!g || data.length == 0) return;
  var all = data.concat(line || []), max = 0, min = 0;
  for (var i = 0; i < all.length; i++) { max = Math.max(max, all[i]); min = Math.min(min, all[i]); }
  if (max == min) return;
  var w = g.canvas.width, h = g.canvas.height - 14, bw = w / data.length;
  var y = function(v) { return h - (v - min) / (max - min) * h; };
  g.font = '10px sans-serif'; g.textAlign = 'center';
  for (var i = 0; i < data.length; i++) {
    g.fillStyle = (colors[i] && colors[i] != 'null') ? colors[i] : '#3366CC';
    g.fillRect(i * bw + 1, Math.min(y(0), y(data[i])), bw - 2, Math.abs(y(data[i]) - y(0)));
    g.fillStyle = '#000'; if (labels[i] && (data.length < 13 || i % 3 == 0)) g.fillText(labels[i], i * bw + bw / 2, h + 12);
  }
  if (line && line.length) {
    g.strokeStyle = '#FF0000'; g.beginPath();
    for (var i = 0; i < line.length; i++) g[i ? 'lineTo' : 'moveTo'](i * bw + bw / 2, y(line[i]));
    g.stroke();
  }
}
