// Stand-in for the drawing reader inside the native dwg_viewer engine, which this project does not
// have. It reads one DWG (through @mlightcad/libredwg-web) or DXF (through the dxf package) and
// prints the scene arrays that DwgSceneData requires as one JSON object on stdout. Failures are
// printed on stderr in Chinese with exit code 2.
import { readFileSync } from 'fs';
import path from 'path';
import { fileURLToPath } from 'url';
import dxf from 'dxf';
import { LibreDwg } from '@mlightcad/libredwg-web';

const ACI = [null, 0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff, 0xffffff];
const OTHER = 0xc8d2dc;
const scene = { segments: [], segment_colors: [], texts: [], drawing_strokes: [] };
const box = [Infinity, Infinity, -Infinity, -Infinity];

const argb = (rgb) => (0xff000000 | rgb) | 0;
const aciColor = (index) => (index >= 1 && index <= 7 ? ACI[index] : OTHER);
const apply = (m, x, y) => [m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]];
const multiply = (m, n) => [m[0] * n[0] + m[2] * n[1], m[1] * n[0] + m[3] * n[1],
  m[0] * n[2] + m[2] * n[3], m[1] * n[2] + m[3] * n[3],
  m[0] * n[4] + m[2] * n[5] + m[4], m[1] * n[4] + m[3] * n[5] + m[5]];
const IDENTITY = [1, 0, 0, 1, 0, 0];
const finite = (...values) => values.every(Number.isFinite);
const grow = (x, y) => {
  box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y);
  box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y);
};

/** Points in the entity's own space, transformed by m; each pair becomes one segment. */
function polyline(points, m, color, closed, width, id) {
  const world = points.map(([x, y]) => apply(m, x, y));
  if (closed && world.length > 2) world.push(world[0]);
  const segments = [];
  for (let i = 1; i < world.length; i++) {
    const [x1, y1] = world[i - 1], [x2, y2] = world[i];
    if (!finite(x1, y1, x2, y2)) continue;
    segments.push([x1, y1, x2, y2]); grow(x1, y1); grow(x2, y2);
  }
  if (width > 0 && segments.length) {
    const scale = Math.sqrt(Math.abs(m[0] * m[3] - m[1] * m[2]));
    scene.drawing_strokes.push({ id: String(id || scene.drawing_strokes.length), kind: 'polyline',
      segments, world_width: width * scale, screen_width_px: 1, color: argb(color) });
    return;
  }
  for (const segment of segments) { scene.segments.push(segment); scene.segment_colors.push(argb(color)); }
}

function arcPoints(cx, cy, rx, ry, rotation, start, end) {
  while (end <= start) end += Math.PI * 2;
  const steps = Math.max(8, Math.ceil((end - start) / (Math.PI / 36)));
  const cos = Math.cos(rotation), sin = Math.sin(rotation), points = [];
  for (let i = 0; i <= steps; i++) {
    const a = start + (end - start) * i / steps, x = rx * Math.cos(a), y = ry * Math.sin(a);
    points.push([cx + x * cos - y * sin, cy + x * sin + y * cos]);
  }
  return points;
}

/** Vertices with bulges: a bulge is the tangent of a quarter of the arc's included angle. */
function bulgePoints(vertices, closed) {
  const points = [];
  const count = vertices.length;
  for (let i = 0; i < count; i++) {
    const v = vertices[i];
    points.push([v.x, v.y]);
    const next = vertices[(i + 1) % count];
    if (!v.bulge || (i === count - 1 && !closed)) continue;
    const angle = 4 * Math.atan(v.bulge), chord = Math.hypot(next.x - v.x, next.y - v.y);
    if (chord === 0) continue;
    const radius = chord / (2 * Math.sin(angle / 2));
    const mx = (v.x + next.x) / 2, my = (v.y + next.y) / 2;
    const offset = radius * Math.cos(angle / 2);
    const nx = -(next.y - v.y) / chord, ny = (next.x - v.x) / chord;
    const cx = mx + nx * offset, cy = my + ny * offset;
    const a0 = Math.atan2(v.y - cy, v.x - cx);
    const steps = Math.max(2, Math.ceil(Math.abs(angle) / (Math.PI / 18)));
    for (let s = 1; s < steps; s++) {
      const a = a0 + angle * s / steps;
      points.push([cx + Math.abs(radius) * Math.cos(a), cy + Math.abs(radius) * Math.sin(a)]);
    }
  }
  return points;
}

function splinePoints(degree, knots, controls, fits) {
  if (!controls.length || knots.length !== controls.length + degree + 1) return fits;
  const points = [], low = knots[degree], high = knots[controls.length];
  const steps = controls.length * 8;
  for (let s = 0; s <= steps; s++) {
    const t = Math.min(low + (high - low) * s / steps, high - 1e-12 * Math.max(1, Math.abs(high)));
    let k = degree;
    while (k < controls.length - 1 && t >= knots[k + 1]) k++;
    const d = [];
    for (let j = 0; j <= degree; j++) d.push([controls[k - degree + j].x, controls[k - degree + j].y]);
    for (let r = 1; r <= degree; r++) {
      for (let j = degree; j >= r; j--) {
        const i = k - degree + j, span = knots[i + degree - r + 1] - knots[i];
        const alpha = span === 0 ? 0 : (t - knots[i]) / span;
        d[j] = [(1 - alpha) * d[j - 1][0] + alpha * d[j][0], (1 - alpha) * d[j - 1][1] + alpha * d[j][1]];
      }
    }
    points.push(d[degree]);
  }
  return points;
}

/** MTEXT format codes are dropped and \P starts a new line; %% codes of TEXT become symbols. */
function plainText(value, mtext) {
  let text = String(value ?? '');
  if (mtext) {
    text = text.replace(/\\P/g, '\n').replace(/\\S([^;^/#]*)[\^/#]([^;]*);/g, '$1/$2')
      .replace(/\\[fFHCcWQATp][^;]*;/g, '').replace(/\\[LlOoKk]/g, '').replace(/\\~/g, ' ')
      .replace(/\\\\/g, '\\').replace(/[{}]/g, '');
  }
  return text.replace(/%%[dD]/g, '°').replace(/%%[cC]/g, '⌀').replace(/%%[pP]/g, '±').replace(/%%[uUoO]/g, '');
}

/** basis_y is one text height upward and basis_x one height times the width factor along it. */
function text(value, kind, x, y, height, rotation, widthFactor, anchor, m, color, handle, root, layer) {
  const plain = plainText(value, kind === 'mtext');
  if (!plain.trim() || !finite(x, y, height) || height <= 0) return;
  const cos = Math.cos(rotation || 0), sin = Math.sin(rotation || 0), w = widthFactor > 0 ? widthFactor : 1;
  const [px, py] = apply(m, x, y);
  const linear = (vx, vy) => [m[0] * vx + m[2] * vy, m[1] * vx + m[3] * vy];
  grow(px, py);
  scene.texts.push({ text: plain, kind, position: [px, py], basis_x: linear(cos * height * w, sin * height * w),
    basis_y: linear(-sin * height, cos * height), anchor, color: argb(color),
    source_handle: String(handle ?? ''), root_handle: String(root ?? handle ?? ''), layer: String(layer ?? '') });
}

const TEXT_ANCHOR = (h, v) => {
  if ((h === 0 && v === 0) || h === 3 || h === 5) return 'baseline_left';
  if (h === 4) return 'middle_center';
  return ['bottom', 'bottom', 'middle', 'top'][v] + '_' + ['left', 'center', 'right'][Math.min(h, 2)];
};
const MTEXT_ANCHOR = (p) => ['top', 'middle', 'bottom'][Math.floor(((p || 1) - 1) / 3) % 3] + '_'
  + ['left', 'center', 'right'][((p || 1) - 1) % 3];
const mirror = (e, m) => (e.extrusionDirection && e.extrusionDirection.z < 0 ? multiply(m, [-1, 0, 0, 1, 0, 0]) : m);
const placement = (x, y, sx, sy, rotation, bx, by) => {
  const c = Math.cos(rotation || 0), s = Math.sin(rotation || 0);
  return [c * sx, s * sx, -s * sy, c * sy, x - (c * sx * bx - s * sy * by), y - (s * sx * bx + c * sy * by)];
};

function readDwg(bytes) {
  const wasm = path.join(path.dirname(fileURLToPath(import.meta.url)), 'node_modules/@mlightcad/libredwg-web/wasm/');
  return LibreDwg.create(wasm).then((library) => {
    const module = library.wasmInstance;
    module.FS.writeFile('drawing.dwg', bytes);
    const result = module.dwg_read_file('drawing.dwg');
    module.FS.unlink('drawing.dwg');
    // libredwg error codes below 128 are warnings; from 128 on the file could not be read.
    if (result.error >= 128 || !result.data) throw new Error('DWG 图纸无法读取（错误码 ' + result.error + '）。');
    const db = library.convert(result.data);
    library.dwg_free(result.data);
    const layers = new Map(db.tables.LAYER.entries.map((l) => [l.name, Math.abs(l.colorIndex ?? 7)]));
    const blocks = new Map(db.tables.BLOCK_RECORD.entries.map((b) => [b.name, b]));
    const colorOf = (e, inherited) => {
      if (e.colorIndex === 0) return inherited;
      if (e.colorIndex === 256 || e.colorIndex == null) return aciColor(layers.get(e.layer) ?? 7);
      return typeof e.color === 'number' && e.color >= 0 && e.colorIndex > 7 ? e.color & 0xffffff : aciColor(e.colorIndex);
    };
    const walk = (entities, m, inherited, root, depth) => {
      for (const e of entities || []) {
        if (e.isVisible === false) continue;
        const color = colorOf(e, inherited), own = mirror(e, m), top = root ?? e.handle;
        switch (e.type) {
          case 'LINE': polyline([[e.startPoint.x, e.startPoint.y], [e.endPoint.x, e.endPoint.y]], m, color); break;
          case 'LWPOLYLINE': {
            const closed = (e.flag & 1) === 1;
            polyline(bulgePoints(e.vertices || [], closed), own, color, closed, e.constantWidth, e.handle); break;
          }
          case 'POLYLINE2D': case 'POLYLINE3D': {
            const closed = (e.flag & 1) === 1;
            const width = e.startWidth > 0 && e.startWidth === e.endWidth ? e.startWidth : 0;
            polyline(bulgePoints(e.vertices || [], closed), e.type === 'POLYLINE2D' ? own : m, color, closed, width, e.handle); break;
          }
          case 'CIRCLE': polyline(arcPoints(e.center.x, e.center.y, e.radius, e.radius, 0, 0, Math.PI * 2), own, color); break;
          case 'ARC': polyline(arcPoints(e.center.x, e.center.y, e.radius, e.radius, 0, e.startAngle, e.endAngle), own, color); break;
          case 'ELLIPSE': {
            const major = Math.hypot(e.majorAxisEndPoint.x, e.majorAxisEndPoint.y);
            polyline(arcPoints(e.center.x, e.center.y, major, major * e.axisRatio,
              Math.atan2(e.majorAxisEndPoint.y, e.majorAxisEndPoint.x), e.startAngle, e.endAngle), m, color); break;
          }
          case 'SPLINE': polyline(splinePoints(e.degree, e.knots || [], e.controlPoints || [],
            (e.fitPoints || []).map((p) => [p.x, p.y])).map((p) => (Array.isArray(p) ? p : [p.x, p.y])), m, color); break;
          case 'TEXT': {
            const anchored = (e.halign || e.valign) && e.halign !== 3 && e.halign !== 5 ? e.endPoint : e.startPoint;
            text(e.text, 'text', anchored.x, anchored.y, e.textHeight, e.rotation, e.xScale,
              TEXT_ANCHOR(e.halign || 0, e.valign || 0), own, color, e.handle, top, e.layer); break;
          }
          case 'MTEXT': text(e.text, 'mtext', e.insertionPoint.x, e.insertionPoint.y, e.textHeight,
            e.direction && (e.direction.x || e.direction.y) ? Math.atan2(e.direction.y, e.direction.x) : e.rotation,
            1, MTEXT_ANCHOR(e.attachmentPoint), own, color, e.handle, top, e.layer); break;
          case 'INSERT': case 'DIMENSION': {
            const block = blocks.get(e.name);
            if (block && depth < 16) {
              const base = block.basePoint || { x: 0, y: 0 };
              const at = e.type === 'INSERT' ? placement(e.insertionPoint.x, e.insertionPoint.y, e.xScale ?? 1,
                e.yScale ?? 1, e.rotation, base.x, base.y) : IDENTITY;
              walk(block.entities.filter((b) => b.type !== 'ATTDEF'), multiply(e.type === 'INSERT' ? own : m, at), color, top, depth + 1);
            }
            for (const a of e.attribs || []) {
              const t = a.text || {};
              const anchored = (t.halign || t.valign) && t.halign !== 3 && t.halign !== 5 ? a.alignmentPoint : t.startPoint;
              if ((a.flags & 1) === 0 && anchored) text(t.text, 'attribute', anchored.x, anchored.y, t.textHeight, t.rotation,
                t.xScale, TEXT_ANCHOR(t.halign || 0, t.valign || 0), m, colorOf(a, color), a.handle, top, a.layer);
            }
            break;
          }
          default: break;
        }
      }
    };
    walk(db.entities.filter((e) => e.ownerBlockRecordSoftId === blocks.get('*Model_Space')?.handle || !blocks.has('*Model_Space')),
      IDENTITY, 0xffffff, undefined, 0);
  });
}

function readDxf(source) {
  // An ASCII DXF starts with the pair 0 / SECTION, after any 999 comments.
  const lines = source.slice(0, 4096).split(/\r\n|\n|\r/).map((line) => line.trim());
  let first = 0;
  while (first < lines.length && !lines[first]) first++;
  while (lines[first] === '999') first += 2;
  if (lines[first] !== '0' || lines[first + 1] !== 'SECTION') throw new Error('不是 DWG 或 DXF 图纸。');
  const helper = new dxf.Helper(source);
  for (const line of helper.toPolylines().polylines) {
    const [r, g, b] = line.rgb;
    polyline(line.vertices, IDENTITY, (r << 16) | (g << 8) | b);
  }
  const layers = helper.parsed.tables?.layers || {};
  const colorOf = (e) => aciColor(e.colorNumber && e.colorNumber !== 256 ? e.colorNumber
    : Math.abs(layers[e.layer]?.colorNumber ?? 7));
  for (const e of helper.denormalised) {
    let m = IDENTITY;
    for (const t of [...(e.transforms || [])].reverse()) {
      m = multiply(m, placement(t.x || 0, t.y || 0, t.scaleX ?? 1, t.scaleY ?? 1, (t.rotation || 0) * Math.PI / 180, 0, 0));
    }
    const rotation = (e.rotation || 0) * Math.PI / 180;
    if (e.type === 'TEXT') {
      const h = e.hAlign || 0, v = e.vAlign || 0, aligned = (h || v) && h !== 3 && h !== 5 && e.x2 != null;
      text(e.string, 'text', aligned ? e.x2 : e.x, aligned ? e.y2 : e.y, e.textHeight, rotation, e.relScaleX,
        TEXT_ANCHOR(h, v), m, colorOf(e), e.handle, e.handle, e.layer);
    } else if (e.type === 'MTEXT') {
      text(e.string, 'mtext', e.x, e.y, e.nominalTextHeight, e.xAxisX || e.xAxisY ? Math.atan2(e.xAxisY || 0, e.xAxisX || 0) : rotation,
        1, MTEXT_ANCHOR(e.attachmentPoint), m, colorOf(e), e.handle, e.handle, e.layer);
    } else if (e.type === 'ATTRIB' && e.text) {
      text(e.text.string, 'attribute', e.text.x, e.text.y, e.text.textHeight, (e.text.rotation || 0) * Math.PI / 180,
        e.scaleX, 'baseline_left', m, colorOf(e), e.handle, e.handle, e.layer);
    }
  }
}

const file = process.argv[2];
try {
  const bytes = readFileSync(file);
  const head = bytes.subarray(0, 6).toString('latin1');
  const work = /^AC10\d\d$/.test(head) ? readDwg(new Uint8Array(bytes)) : Promise.resolve().then(() => readDxf(bytes.toString('utf8')));
  work.then(() => {
    scene.bounds = box[0] <= box[2] ? box : [0, 0, 100, 100];
    process.stdout.write(JSON.stringify(scene));
  }).catch((error) => {
    process.stderr.write(error.message.startsWith('DWG') ? error.message : '图纸无法读取：' + error.message);
    process.exit(2);
  });
} catch (error) {
  process.stderr.write('图纸无法读取：' + error.message);
  process.exit(2);
}
