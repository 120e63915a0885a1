#[[
// 单元格属性 of the chosen cells (unit and precision -1: as the row, column or report)
function cellEditor() {
	var s = sel();
	if (s) ajax('getCell.ajax', { f: F_C, caliberId: P.caliberId, rowId: SEL[0].rowId, colId: SEL[0].colId }, (d) => {
		dialog('单元格属性 ' + s.rowId + ' / ' + s.colId, [['dataType', '数据类型', [['N', '数值'], ['C', '字符']]],
			['unit', '单位', [['-1', '继承'], ['0', '使用表定义'], ['1', '元'], ['4', '万元'], ['8', '亿元']]], ['precisionNum', '精度'],
			['viewFormat', '显示格式', [['', '无'], ['T', '千分比'], ['P', '百分比']]], ['readOnly', '只读', YN], ['inReport', '报表单元格', YN]], d.data, '保存', (p, w) => {
			p = nz(p);
			p.f = F_C;
			p.ssId = P.ssId;
			p.caliberId = P.caliberId;
			p.rowId = s.rowId;
			p.colId = s.colId;
			send('setCell.ajax', p, () => { w.remove(); });
		});
	});
}
]]#
