#[[
// 行列属性, and the choice of template cells (a cell must lie in a defined row and column)
var RC = { rows: null, cols: null };
function rcLoad(cb) {
	if (RC.rows) return cb();
	ajax('getRows.ajax', { f: F_C, caliberId: P.caliberId, num: -1 }, (rows) => {
		ajax('getCols.ajax', { f: F_C, caliberId: P.caliberId, num: -1 }, (cols) => {
			RC.rows = rows;
			RC.cols = cols;
			cb();
		});
	});
}
function rcId(list, T, num) {
	var o = list.filter((x) => x['real' + T + 'Num'] == num)[0];
	return o && o[T.toLowerCase() + 'Id'];
}
function pickCell(td, add) {
	var pos = cellPos(td);
	ajax('isWithin.ajax', { f: F_C, caliberId: P.caliberId, row: pos[0], col: pos[1] }, (r) => {
		if (r != 'within') return alert(r == 'row' ? '该单元格不在已定义的行中，请先定义行属性' : '该单元格不在已定义的列中，请先定义列属性');
		rcLoad(() => {
			if (!add) { SEL.forEach((s) => { s.td.classList.remove('sel'); }); SEL = []; }
			SEL.push({ rowId: rcId(RC.rows, 'Row', pos[0]), colId: rcId(RC.cols, 'Col', pos[1]), td: td });
			td.classList.add('sel');
		});
	});
}
function rowColEditor() {
	var body = el('div');
	[['Row', '行', '取行名的列号', ['rowId', 'rowName', 'realRowNum', 'dataType', 'unit', 'precisionNum', 'readOnly', 'viewFormat', 'expendFlag']],
		['Col', '列', '取列名的行号', ['colId', 'colName', 'realColNum', 'colWidth', 'dataType', 'unit', 'precisionNum', 'readOnly', 'viewFormat', 'expendFlag']]
	].forEach((s) => {
		var T = s[0], id = T.toLowerCase() + 'Id', num = el('input', { size: 3, value: 1 }), box = el('div'), g;
		function load(n) {
			ajax('get' + T + 's.ajax', { f: F_C, caliberId: P.caliberId, num: n }, (list) => {
				list.forEach((o) => { o['old' + T + 'Id'] = o[id]; });
				g = egrid(list, s[3]);
				box.innerHTML = '';
				box.appendChild(g);
			});
		}
		body.appendChild(el('div', {}, [el('b', {}, [s[1] + '属性 ']), s[2] + ' ', num,
			btn('读取(无则生成)', () => { load(num.value); }),
			btn('新增', () => { g.add({ caliberId: P.caliberId }); }),
			btn('保存', () => {
				ajax('set' + T + 's.ajax', { f: F_C, caliberId: P.caliberId }, (r) => {
					alert(r == 'success' ? '保存成功' : '保存失败');
					RC.rows = null;
				}, g.data());
			}), box]));
		load(-1);
	});
	win('行列属性', body, 900);
}
]]#
