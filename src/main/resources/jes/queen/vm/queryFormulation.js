// 公式查询: built into document.body by the page that loads this script
var QF = { ssId: '$!ssId', f: '*.R1104.queryFormulation', start: 0, limit: 20 };
#parse("jes/queen/vm/common.js")
#[[
function qfLoad(start) {
	if (start != null) QF.start = Math.max(0, start);
	var p = { f: QF.f, ssId: QF.ssId, start: QF.start, limit: QF.limit }, type = document.getElementById('qfType').value;
	if (type) p.calcType = type;
	ajax('queryFormula.ajax', p, (d) => {
		var box = document.getElementById('qfList');
		box.innerHTML = '';
		box.appendChild(grid(d.listQueryFormula || []));
		box.appendChild(el('div', {}, ['共 ' + d.count + ' 条 ', btn('上一页', () => { qfLoad(QF.start - QF.limit); }),
			btn('下一页', () => { if (QF.start + QF.limit < d.count) qfLoad(QF.start + QF.limit); })]));
	});
}
(() => {
	var type = el('select', { id: 'qfType', onchange: () => { qfLoad(0); } }, [el('option', { value: '' }, ['全部'])]);
	var file = el('input', { type: 'file' });
	var start = () => {
		document.body.appendChild(el('div', {}, ['公式类型 ', type, btn('查询', () => { qfLoad(0); }), ' ', file,
			btn('导入', () => {
				if (!file.files[0]) return alert('请选择文件');
				ajax('importExcel', { f: QF.f, formula: file.files[0] }, (d) => { done(d, () => { qfLoad(); }); });
			}),
			btn('导出', () => { download('exportExcel', { f: QF.f, ssId: QF.ssId }); })]));
		document.body.appendChild(el('div', { id: 'qfList' }));
		ajax('getFormulaType.ajax', { f: QF.f }, (list) => {
			list.forEach((t) => { type.appendChild(el('option', { value: t.INFO_KEY }, [t.INFO_VALUE])); });
		});
		qfLoad(0);
	};
	if (document.body) start(); else document.addEventListener('DOMContentLoaded', start);
})();
]]#
