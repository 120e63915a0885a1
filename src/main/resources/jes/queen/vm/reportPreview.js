var RP_OPS = [#foreach($o in $operateList)['$!o.operId', '$!o.operName'], #end];
#[[
// 报表预览: the template with input boxes; runs the chosen operate type on the entered values (keys rowId#colId)
function getFocus(i) { i.value = i.value.replace(/,/g, ''); }
function missFocus(i) { if (i.value && !isNaN(i.value)) i.value = Number(i.value).toLocaleString('en-US', { maximumFractionDigits: 10 }); }
function reportPreview() {
	var fm = form([['operId', '公式类型', RP_OPS], ['dataDate', '数据日期', 'date']], { operId: 'calc' });
	var area = el('div'), out = el('div');
	function boxes() {
		var m = {};
		area.querySelectorAll('input').forEach((i) => {
			var td = i.closest('td'), colId = rcId(RC.cols, 'Col', cellPos(td)[1]);
			if (td.parentNode.id && colId) m[td.parentNode.id + '#' + colId] = i;
		});
		return m;
	}
	function run(kind) {
		var p = vals(fm), m = boxes();
		if (!p.dataDate) return alert('请选择数据日期');
		for (var k in m) { m[k].classList.remove('bad'); p[k] = m[k].value.replace(/,/g, ''); }
		p.f = F_D;
		p.caliberId = P.caliberId;
		ajax(kind + '.ajax', p, (d) => {
			out.textContent = '';
			if (d.exception) return out.textContent = d.exception;
			if (kind == 'previewVerify') {
				out.textContent = d.resultFlag ? '校验通过' : '校验未通过：' + Object.keys(d.resultL || {}).map((k) => {
					if (m[k]) m[k].classList.add('bad');
					return k + ' ' + JSON.stringify(d.resultL[k]);
				}).join('；');
			} else for (var k in d) if (m[k]) m[k].value = d[k] == null ? '' : d[k];
		});
	}
	win('报表预览', el('div', {}, [fm, btn('运行计算', () => { run('previewCalc'); }), btn('运行校验', () => { run('previewVerify'); }),
		btn('初始化', () => { run('previewInit'); }), out, area]), 900);
	rcLoad(() => {
		ajax('reportPreview.ajax', { f: F_D, caliberId: P.caliberId }, (h) => { area.innerHTML = h; });
	});
}
]]#
