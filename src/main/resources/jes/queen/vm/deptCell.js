#[[
// 适用机构: the departments that fill the chosen cells (none: all)
function deptCell() {
	var s = sel();
	if (!s) return;
	ajax('getDeptCell.ajax', { f: F_DC, caliberId: P.caliberId, rowId: SEL[0].rowId, colId: SEL[0].colId }, (d) => {
		var cur = ((d.data || {}).deptId || '').split(',');
		var box = el('div', {}, P.depts.map((t) => {
			return el('label', { style: 'display:block' }, [el('input', { type: 'checkbox', value: t.deptId, checked: cur.indexOf(t.deptId) >= 0 }), t.deptName]);
		}));
		var w = win('适用机构 ' + s.rowId + ' / ' + s.colId, el('div', {}, [box, btn('保存', () => {
			var ids = [].map.call(box.querySelectorAll('input:checked'), (i) => i.value);
			ajax('setDeptCell.ajax', { f: F_DC, caliberId: P.caliberId, rowId: s.rowId, colId: s.colId, deptId: ids.join(',') }, (r) => {
				done(r, () => { w.remove(); });
			});
		})]));
	});
}
]]#
