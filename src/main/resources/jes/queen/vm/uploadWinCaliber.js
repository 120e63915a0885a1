#[[
// 导入导出 of the current caliber
function uploadWinCaliber() {
	var types = [['template', '模板'], ['style', '样式'], ['formula', '公式'], ['all', '全部']], p = { f: F_D, caliberId: P.caliberId, reportId: P.reportId };
	if (P.btn.uploadReport) dialog('导入', [['type', '导入内容', types], ['file', '文件', 'file']], {}, '导入', (v) => {
		send('uploadQuick.do', Object.assign({ ssId: P.ssId }, p, v), () => { loadView('template'); });
	});
	if (P.btn.makeExcel) dialog('导出', [['type', '导出内容', [types[0], types[1], types[3]]]], {}, '导出', (v) => {
		download('exportQuick.do', Object.assign({}, p, v));
	}).appendChild(btn('下载模板', () => { download('exportReportTempletByCaliber.do', p); }));
}
]]#
