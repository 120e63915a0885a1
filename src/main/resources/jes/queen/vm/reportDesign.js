<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>报表定义 $!reportId</title>
<style>
body{font:13px sans-serif;margin:8px} #tpl table{border-collapse:collapse} #tpl td{border:1px solid #ccc;min-width:20px}
#tpl td.sel{outline:2px solid #f60;background:#ffe} .win td{vertical-align:top} .bad{background:#fcc}
</style></head>
<body>
<div id="tpl">$!html</div>
<script>
var F_D = '*.R0101.design', F_C = '*.R0101.design.cell', F_DC = '*.R0101.design.deptCell';
var P = {
	ssId: '$!ssId', reportId: '$!reportId', caliberId: '$!caliberId', startDate: '$!startDate', endDate: '$!endDate',
	lengthFlag: '$!lengthFlag',
	calibers: #if($calibers)$calibers#{else}[]#end,
	functions: #if($functions)$functions#{else}[]#end,
	brParas: #if($brParas)$brParas#{else}[]#end,
	insts: #if($instsList)$instsList#{else}[]#end,
	depts: #if($departIdStore)$departIdStore#{else}[]#end,
	btn: { uploadReport: '$!uploadReport' == 'true', makeExcel: '$!makeExcel' == 'true' }
};
#parse("jes/queen/vm/common.js")
$!reportInfoEditor
$!caliberEditor
$!uploadWinCaliber
$!rowColEditor
$!cellEditor
$!deptCell
$!formulaEditor
$!exportFormula
$!reportPreview
#[[
var SEL = [];
// 1-based sheet row and column of a td, honouring rowspan and colspan
function cellPos(td) {
	var occ = [], res;
	[].forEach.call(td.closest('table').rows, (tr, r) => {
		var c = 0;
		[].forEach.call(tr.cells, (cell) => {
			while ((occ[r] || [])[c]) c++;
			if (cell === td) res = [r + 1, c + 1];
			for (var i = 0; i < cell.rowSpan; i++) for (var j = 0; j < cell.colSpan; j++) (occ[r + i] = occ[r + i] || [])[c + j] = 1;
			c += cell.colSpan;
		});
	});
	return res;
}
// the chosen cells: row ids and column ids joined with '#'
function sel(single) {
	if (!SEL.length || (single && SEL.length > 1)) {
		alert(single ? '请点击选择一个单元格' : '请先点击选择单元格(按住Ctrl可多选)');
		return null;
	}
	var u = (a) => { return a.filter((x, i) => a.indexOf(x) == i).join('#'); };
	return { rowId: u(SEL.map((s) => s.rowId)), colId: u(SEL.map((s) => s.colId)) };
}
function show(h) {
	SEL = [];
	document.getElementById('tpl').innerHTML = h;
}
function loadView(type) { ajax('loaderTemplate.ajax', { f: F_D, caliberId: P.caliberId, loaderType: type }, show); }
function popView(kind, title) {
	ajax(kind + '.ajax', { f: F_D, caliberId: P.caliberId }, (h) => {
		var d = el('div');
		d.innerHTML = h;
		win(title, d, 800);
	});
}
function getCellStyleValue(i) { alert(i.title); }
// a TreeModel: a list of nodes {id, text, leaf, children}
function treeUl(nodes, click) {
	return el('ul', {}, (nodes || []).map((n) => {
		var li = el('li', {}, [el('a', { href: '#', onclick: (e) => { e.preventDefault(); click(n, li); } }, [n.text])]);
		if (n.children && n.children.length) li.appendChild(treeUl(n.children, click));
		return li;
	}));
}
// 口径树: the subsystem's reports and calibers; cb gets the chosen caliber id
function caliberTree(cb) {
	ajax('getCaliberTree.ajax', { f: F_C, ssId: P.ssId }, (t) => {
		var w = win('选择报表口径', treeUl(t, (n) => {
			if (n.leaf) { w.remove(); cb(n.id); }
		}));
	});
}
// 科目指标
function indexInfo() {
	var type = el('select', {}, [el('option', { value: 'km' }, ['科目']), el('option', { value: 'zb' }, ['指标'])]);
	var tree = el('div'), info = el('div', { style: 'margin-left:12px' });
	function load(node, li) {
		ajax('getIndexInfoTree.ajax', { f: '*.R0101.design.kmzd', ssId: P.ssId, type: type.value, node: node }, (t) => {
			if (li) li.appendChild(treeUl(t, open));
			else { tree.innerHTML = ''; tree.appendChild(treeUl(t, open)); }
		});
	}
	function open(n, li) {
		if (!li.opened) { li.opened = true; load(n.id, li); }
		if (String(n.id).indexOf('root:') < 0)
			ajax('getIndexInfoGrid.ajax', { f: '*.R0101.design.kmzd', ssId: P.ssId, id: n.id, type: type.value == 'km' ? 'Y' : 'N', source: 'form' }, (d) => {
				info.innerHTML = '';
				info.appendChild(grid(d.datas || []));
			});
	}
	type.onchange = () => { load('root'); };
	win('科目指标', el('div', {}, [type, el('div', { style: 'display:flex' }, [tree, info])]), 700);
	load('root');
}
(() => {
	var tpl = document.getElementById('tpl');
	tpl.onclick = (e) => {
		var td = e.target.closest('td');
		if (td && tpl.contains(td)) pickCell(td, e.ctrlKey || e.metaKey);
	};
	var view = el('select', { onchange: () => { loadView(view.value); } }, [['template', '模板'], ['viewFormula', '公式'],
		['getCellStyle', '单元格样式'], ['viewDeptCell', '适用机构'], ['reportPreview', '预览']].map((o) => { return el('option', { value: o[0] }, [o[1]]); }));
	var cal = el('select', { onchange: () => {
		var c = P.calibers[cal.selectedIndex];
		P.caliberId = c.caliberId; P.startDate = c.startDate; P.endDate = c.endDate;
		RC.rows = null;
		view.value = 'template';
		loadView('template');
	} }, P.calibers.map((c) => { return el('option', { value: c.caliberId }, [c.startDate + ' ~ ' + c.endDate]); }));
	cal.value = P.caliberId;
	document.body.insertBefore(el('div', {}, [el('b', {}, ['报表 ' + P.reportId + (P.lengthFlag == 'true' ? '(变长表) ' : ' ')]),
		'口径 ', cal, ' 视图 ', view, el('br'),
		btn('基本信息', reportInfoEditor), btn('口径', caliberEditor), P.btn.uploadReport || P.btn.makeExcel ? btn('导入导出', uploadWinCaliber) : null, btn('行列属性', rowColEditor),
		btn('单元格属性', cellEditor), btn('适用机构', deptCell), btn('公式', formulaEditor), btn('导出公式', exportFormula),
		btn('报表预览', reportPreview), btn('查看公式', () => { popView('viewFormula', '查看公式'); }),
		btn('查看适用机构', () => { popView('viewDeptCell', '查看适用机构'); }),
		btn('单元格样式', () => { popView('getCellStyle', '单元格样式'); }), btn('科目指标', indexInfo),
		btn('刷新', () => { ajax('refreshTemplate.ajax', { f: F_D, caliberId: P.caliberId }, show); view.value = 'template'; }),
		btn('发布', () => { ajax('reportRelease.ajax', { f: F_D, reportId: P.reportId, caliberId: P.caliberId }, done); })]), tpl);
})();
]]#
</script>
</body></html>
