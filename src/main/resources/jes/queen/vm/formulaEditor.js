var FE_OPS = [#foreach($o in $operateList)['$!o.operId', '$!o.operName'], #end];
#[[
// 公式 of one cell: v(rowId, colId) reads a cell of this report, v(reportId, rowId, colId) one of another report
var FE = { cur: null };
function feEsc(s) { return String(s).replace(/[&<>]/g, (c) => { return { '&': '&amp;', '<': '&lt;', '>': '&gt;' }[c]; }); }
// the formula text with the engine's function names in bold (names from getFunctionDefineJs.html)
function feShow() {
	var names = Object.keys(window.beehiveFunctions || {});
	FE.view.innerHTML = feEsc(FE.cur ? FE.cur.value : '').replace(/[A-Za-z_]\w*(?=\s*\()/g, (w) => {
		return names.indexOf(w) < 0 ? w : '<b>' + w + '</b>';
	});
}
function feInsert(text) {
	var i = FE.cur;
	if (!i) return alert('请先点击一个公式');
	var p = i.selectionStart == null ? i.value.length : i.selectionStart;
	i.value = i.value.slice(0, p) + text + i.value.slice(i.selectionEnd == null ? p : i.selectionEnd);
	i.focus();
	feShow();
}
// the cell chooser page hands back its choose attribute: $rowId$colId or $reportId$rowId$colId
function chooseCell(choose) {
	feInsert('v(' + choose.split('$').filter(String).map((x) => "'" + x + "'").join(', ') + ')');
}
function feChoose(caliberId, isSelf) {
	window.open('getReportChooseView.do?' + qs({ f: F_C, caliberId: caliberId, isSelf: isSelf }), 'choose', 'width=900,height=600,scrollbars=yes');
}
function formulaEditor() {
	var s = sel(true);
	if (!s) return;
	if (!window.beehiveFunctions) document.head.appendChild(el('script', { src: 'getFunctionDefineJs.html' }));
	var cell = { f: F_C, caliberId: P.caliberId, rowId: s.rowId, colId: s.colId };
	ajax('getFormula.ajax', cell, (list) => {
		var g = egrid(list, ['calcType', 'groupId', 'content', 'contentDesc'], { calcType: FE_OPS });
		g.addEventListener('focusin', (e) => { if (e.target.name == 'content') { FE.cur = e.target; feShow(); } });
		g.addEventListener('input', feShow);
		FE.view = el('div', { style: 'font-family:monospace;min-height:1.2em;border:1px dotted #aaa;margin:4px 0' });
		var funcs = el('select', { onchange: () => { if (funcs.value) feInsert(funcs.value + '('); funcs.value = ''; } },
			[el('option', { value: '' }, ['插入函数'])].concat(P.functions.map((m) => { return el('option', { value: m.name, title: m.description || '' }, [m.name + ' ' + (m.description || '')]); })));
		var out = el('div', { style: 'white-space:pre-line' });
		win('公式 ' + s.rowId + ' / ' + s.colId, el('div', {}, [g, FE.view,
			btn('新增', () => { g.add({ caliberId: P.caliberId, rowId: s.rowId, colId: s.colId, calcType: 'calc', groupId: '1', systemFlag: 'N', content: '' }); }),
			funcs,
			btn('选本表单元格', () => { feChoose(P.caliberId, true); }),
			btn('选他表单元格', () => { caliberTree((id) => { feChoose(id, false); }); }),
			btn('生成描述', () => {
				if (!FE.cur) return alert('请先点击一个公式');
				var d = FE.cur.closest('tr').querySelector('[name=contentDesc]');
				ajax('createFormulaDesc.ajax', cell, (r) => { d.value = r.desc; }, { content: FE.cur.value });
			}),
			btn('测试', () => {
				ajax('testFormula.ajax', cell, (r) => {
					out.textContent = r.result == 'true' ? '公式正确' + (r.msg || '').replace(/<BR>/g, '\n') : r.result;
				}, g.data());
			}),
			btn('保存', () => {
				ajax('setFormula.ajax', Object.assign({ ssId: P.ssId }, cell), (r) => { out.textContent = r.result; }, g.data());
			}), out]), 900);
	});
}
]]#
