#[[
function el(tag, props, kids) {
	var e = document.createElement(tag);
	for (var k in props || {}) {
		if (k == 'style') e.style.cssText = props[k];
		else if (k in e) e[k] = props[k];
		else e.setAttribute(k, props[k]);
	}
	(kids || []).forEach((c) => { if (c != null) e.appendChild(typeof c == 'object' ? c : document.createTextNode(c)); });
	return e;
}
var YN = [['N', '否'], ['Y', '是']];
function btn(text, fn) { return el('button', { type: 'button', onclick: fn }, [text]); }
function qs(o) {
	return Object.keys(o).filter((k) => o[k] != null)
		.map((k) => encodeURIComponent(k) + '=' + encodeURIComponent(o[k])).join('&');
}
// POST as form fields, as multipart when a value is a File, or as JSON (then params go in the URL)
function ajax(url, params, cb, json) {
	var opt = { method: 'POST', credentials: 'same-origin' };
	if (json !== undefined) {
		url += '?' + qs(params);
		opt.headers = { 'Content-Type': 'application/json' };
		opt.body = JSON.stringify(json);
	} else if (Object.keys(params).some((k) => params[k] instanceof Blob)) {
		opt.body = new FormData();
		for (var k in params) if (params[k] != null) opt.body.append(k, params[k]);
	} else {
		opt.headers = { 'Content-Type': 'application/x-www-form-urlencoded' };
		opt.body = qs(params);
	}
	fetch(url, opt).then((r) => {
		return r.text().then((t) => {
			if (!r.ok) throw new Error(r.status + ' ' + t.slice(0, 300));
			var d = t;
			try { d = JSON.parse(t); } catch (e) { }
			if (cb) cb(d);
		});
	}).catch((e) => { alert(e.message); });
}
function done(d, then) {
	var ok = d && (d.success === true || d === 'success');
	alert((ok ? '操作成功' : '操作失败') + (d && d.msg ? '：' + d.msg : ''));
	if (ok && then) then(d);
}
// a file answer comes into a hidden frame
function download(url, params, fileInput) {
	var fr = document.getElementById('dlFrame') || document.body.appendChild(el('iframe', { id: 'dlFrame', name: 'dlFrame', style: 'display:none' }));
	var f = el('form', { method: 'post', action: url, target: fr.name, style: 'display:none' });
	for (var k in params) f.appendChild(el('input', { type: 'hidden', name: k, value: params[k] }));
	if (fileInput) { f.enctype = 'multipart/form-data'; f.appendChild(fileInput); }
	document.body.appendChild(f);
	f.submit();
	f.remove();
}
function win(title, body, width) {
	var box = el('div', { className: 'win', style: 'position:fixed;top:' + (30 + 30 * document.querySelectorAll('.win').length) + 'px;left:15%;max-height:90%;overflow:auto;background:#fff;border:1px solid #888;padding:8px;z-index:9;min-width:' + (width || 360) + 'px' });
	box.appendChild(el('div', { style: 'font-weight:bold;margin-bottom:6px' }, [title, el('button', { type: 'button', style: 'float:right', onclick: () => { box.remove(); } }, ['×'])]));
	box.appendChild(body);
	document.body.appendChild(box);
	return box;
}
// spec: [[name, label, type]]; type: text (default), date, file, checkbox, readonly, or [[value, text]] (a select)
function form(spec, data) {
	data = data || {};
	return el('div', {}, spec.map((s) => {
		var t = s[2], v = data[s[0]] == null ? '' : String(data[s[0]]), inp;
		if (Array.isArray(t)) inp = el('select', {}, t.map((o) => { return el('option', { value: o[0] }, [o[1]]); }));
		else inp = el('input', { type: t == 'readonly' ? 'text' : t || 'text', readOnly: t == 'readonly' });
		inp.name = s[0];
		if (t == 'checkbox') inp.checked = v == 'Y';
		else if (t != 'file') inp.value = v;
		return el('div', {}, [el('label', { style: 'display:inline-block;width:120px' }, [s[1]]), inp]);
	}));
}
function nz(o) {
	for (var k in o) if (o[k] === '') delete o[k];
	return o;
}
// a window with a form; its button calls ok(values, window, form)
function dialog(title, spec, data, label, ok, width) {
	var fm = form(spec, data), w = win(title, el('div', {}, [fm, btn(label, () => { ok(vals(fm), w, fm); })]), width);
	return w;
}
// posts and reports an EasyResult4FormSubmit
function send(url, p, then) { ajax(url, p, (d) => { done(d, then); }); }
function vals(box) {
	var o = {};
	box.querySelectorAll('[name]').forEach((i) => {
		o[i.name] = i.type == 'file' ? i.files[0] : i.type == 'checkbox' ? (i.checked ? 'Y' : 'N') : i.value;
	});
	return o;
}
function grid(list, keys, extra) {
	keys = keys || Object.keys(list[0] || {});
	return el('table', { border: 1, style: 'border-collapse:collapse' }, [el('tr', {}, keys.map((k) => { return el('th', {}, [k]); }))]
		.concat(list.map((r) => {
			return el('tr', {}, keys.map((k) => { return el('td', {}, [r[k] == null ? '' : String(r[k])]); })
				.concat(extra ? [el('td', {}, extra(r))] : []));
		})));
}
// editable objects: t.add(obj), t.data(); opts[key] = [[value, text]] makes a select
function egrid(list, keys, opts) {
	opts = opts || {};
	var t = el('table', { border: 1, style: 'border-collapse:collapse' }, [el('tr', {}, keys.map((k) => { return el('th', {}, [k]); }))]);
	t.add = (r) => {
		var tr = el('tr', {}, keys.map((k) => {
			var i = opts[k] ? el('select', {}, opts[k].map((o) => { return el('option', { value: o[0] }, [o[1]]); })) : el('input', { size: k == 'content' ? 40 : 8 });
			i.name = k;
			i.value = r[k] == null ? '' : r[k];
			return el('td', {}, [i]);
		}).concat([el('td', {}, [btn('删除', () => { tr.remove(); })])]));
		tr.obj = r;
		t.appendChild(tr);
		return tr;
	};
	t.data = () => {
		return [].filter.call(t.rows, (tr) => tr.obj).map((tr) => {
			var o = Object.assign({}, tr.obj);
			tr.querySelectorAll('[name]').forEach((i) => { o[i.name] = i.value; });
			return o;
		});
	};
	list.forEach(t.add);
	return t;
}
]]#
