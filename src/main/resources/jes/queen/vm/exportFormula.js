var EF_OPS = [#foreach($o in $operateList)['$!o.operId', '$!o.operName'], #end];
#[[
// 导出公式 of the chosen operate types
function exportFormula() {
	var box = el('div', {}, EF_OPS.map((o) => {
		return el('label', { style: 'display:block' }, [el('input', { type: 'checkbox', value: o[0], checked: true }), o[1]]);
	}));
	var w = win('导出公式', el('div', {}, [box, btn('导出', () => {
		var ids = [].map.call(box.querySelectorAll('input:checked'), (i) => i.value);
		if (!ids.length) return alert('请选择公式类型');
		download('exportQuick.do', { f: F_D, caliberId: P.caliberId, reportId: P.reportId, type: 'formula', formulas: ids.join(',') });
		w.remove();
	})]));
}
]]#
