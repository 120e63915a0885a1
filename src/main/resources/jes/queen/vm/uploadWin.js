#[[
// 新建报表 from an Excel template
function uploadWin() {
	dialog('新建报表', [['reportId', '报表编号'], ['startDate', '口径开始日期', 'date'], ['file', '报表模板', 'file']], {}, '上传', (p, w) => {
		if (!p.reportId || !p.startDate || !p.file) return alert('请填写报表编号、开始日期并选择模板');
		p.f = '*.R0101.upload';
		p.ssId = RL.ssId;
		send('uploadReportTemplet.do', p, () => { w.remove(); rlLoad(0); });
	});
}
]]#
