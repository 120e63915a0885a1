#[[
// 口径: new (optionally a copy of the last one), change, delete
function dayBefore(d) {
	var t = new Date(d + 'T00:00:00Z');
	t.setUTCDate(t.getUTCDate() - 1);
	return t.toISOString().slice(0, 10);
}
var CE_SIZE = [['fixRows', '固定行'], ['fixCols', '固定列'], ['maxRows', '最大行'], ['maxCols', '最大列']];
function caliberEditor() {
	ajax('getCalibers.ajax', { f: F_D, reportId: P.reportId }, (list) => {
		win('口径', el('div', {}, [grid(list, ['caliberId', 'startDate', 'endDate', 'fixRows', 'fixCols', 'maxRows', 'maxCols'], (c) => {
			return [btn('修改', () => { ceChange(c.caliberId); }), btn('删除', () => { ceDelete(c, list); })];
		}), btn('新增口径', ceNew)]), 600);
	});
}
function ceSave(p) {
	p.f = F_D;
	p.ssId = P.ssId;
	p.reportId = P.reportId;
	ajax('setCaliber.ajax', p, (d) => { done(d, () => { location.reload(); }); });
}
function ceNew() {
	ajax('getLastCaliber.ajax', { f: F_D, reportId: P.reportId }, (last) => {
		var fm = form([['startDate', '开始日期', 'date'], ['endDate', '结束日期', 'date'], ['copyCaliber', '复制上一口径', 'checkbox']].concat(CE_SIZE),
			{ endDate: '2099-12-31', copyCaliber: 'Y' });
		win('新增口径', el('div', {}, [fm, btn('保存', () => {
			var p = vals(fm);
			if (!p.startDate || !(last && last.startDate < p.startDate)) return alert('开始日期须晚于上一口径的开始日期');
			p.lastCaliberId = last.caliberId;
			p.lastEndDate = dayBefore(p.startDate);
			ceSave(p);
		})]));
	});
}
function ceChange(caliberId) {
	ajax('getCaliber.ajax', { f: F_D, caliberId: caliberId }, (c) => {
		var fm = form([['caliberId', '口径', 'readonly']].concat(CE_SIZE), c);
		win('修改口径', el('div', {}, [fm, btn('保存', () => { ceSave(vals(fm)); })]));
	});
}
// deleting a caliber gives its end date back to the caliber before it
function ceDelete(c, list) {
	if (!confirm('删除口径 ' + c.caliberId + '？')) return;
	var prev = list.filter((x) => x.endDate == dayBefore(c.startDate))[0];
	ajax('deleteCaliber.ajax', { f: '*.R0101.delete', ssId: P.ssId, caliberId: c.caliberId,
		lastCaliberId: prev ? prev.caliberId : '', lastEndDate: c.endDate }, (r) => {
		alert(r == 'success' ? '删除成功' : '删除失败');
		if (r == 'success') location.reload();
	});
}
]]#
