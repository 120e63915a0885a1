// 报表定义清单: built into document.body by the page that loads this script
var RL = {
	ssId: '$!ssId', start: 0, limit: 20,
	freqs: #if($freqList)$freqList#{else}[]#end,
	endDates: #if($endDateList)$endDateList#{else}[]#end,
	btn: { addReport: '$!addReport' == 'true', uploadReport: '$!uploadReport' == 'true', newReport: '$!newReport' == 'true',
		makeExcel: '$!makeExcel' == 'true', excelUpload: '$!excelUpload' == 'true' }
};
#parse("jes/queen/vm/common.js")
#parse("jes/queen/vm/reportInfoEditor.js")
$!uploadWin
$!onlineLogWin
#[[
function rlChecked() {
	var ids = [].map.call(document.querySelectorAll('#rlList input:checked'), (c) => c.value);
	if (!ids.length) alert('请先选择报表');
	return ids.length ? ids.join(',') : null;
}
function rlLoad(start) {
	if (start != null) RL.start = Math.max(0, start);
	var p = { f: '*.R0101.query', ssId: RL.ssId, start: RL.start, limit: RL.limit }, freq = document.getElementById('rlFreq').value;
	if (freq) p['f.REPORT_FREQENCE:eq'] = freq;
	ajax('getReportDesignList.ajax', p, (d) => {
		var box = document.getElementById('rlList');
		box.innerHTML = '';
		box.appendChild(grid(d.datas || [], ['reportId', 'reportName', 'reportFreqence', 'baseUnit', 'precisionNum', 'baseReport', 'usingFlag'], (r) => {
			return [el('input', { type: 'checkbox', value: r.reportId }),
				// a derived report has no design of its own: 定义 edits its info
				r.baseReport ? btn('定义', () => { ajax('getReportInfo.ajax', { f: '*.R0101.design', reportId: r.reportId }, (d) => { rieDerived(d.data || {}, RL.ssId); }); })
					: el('a', { href: 'reportDesign.do?' + qs({ f: '*.R0101.design', ssId: RL.ssId, reportId: r.reportId }), target: '_blank' }, ['定义']),
				btn('发布', () => { rlRelease(r.reportId); }), btn('删除', () => { rlDelete(r.reportId); })];
		}));
		box.appendChild(el('div', {}, ['共 ' + d.total + ' 条 ', btn('上一页', () => { rlLoad(RL.start - RL.limit); }),
			btn('下一页', () => { if (RL.start + RL.limit < d.total) rlLoad(RL.start + RL.limit); })]));
	});
}
function rlDelete(reportId) {
	if (confirm('删除报表 ' + reportId + ' 及其衍生报表？')) send('deleteReport.ajax', { f: '*.R0101.delete', reportId: reportId,
		deleteMess: confirm('同时删除这些报表的物理表？') ? 'Y' : 'N' }, () => { rlLoad(); });
}
// background jobs answer with the online-log thread id as msg
function rlJob(title, url, p, w) {
	p.ssId = RL.ssId;
	ajax(url, p, (d) => {
		if (!d.success) return done(d);
		if (w) w.remove();
		onlineLogWin(d.msg, title);
	});
}
function rlRelease(ids) { if (ids) rlJob('报表发布', 'batchReportRelease.ajax', { f: '*.R0101.batchRelease', reportIds: ids }); }
function rlBatchUnit(ids) {
	if (ids) dialog('批量设置单位精度', [['baseUnit', '单位', [['', '不修改'], ['1', '元'], ['4', '万元'], ['8', '亿元']]], ['precisionNum', '精度']], {}, '保存', (p, w) => {
		p.f = '*.R0101.batchReport';
		p.reportIds = ids;
		send('batchUpdateReportInfo.ajax', p, () => { w.remove(); rlLoad(); });
	});
}
function rlUpload(title, url, f, extra) {
	dialog(title, [['file', '文件', 'file']].concat(extra || []), {}, '上传', (p, w) => { p.f = f; rlJob(title, url, p, w); });
}
function rlMakeBee(ids) {
	if (ids) dialog('生成制度包', [['bankName', '授权机构名称'], ['makeType', '导出口径', [['new', '最新口径'], ['all', '全部口径']]], ['file', '升级脚本', 'file']], {}, '生成', (p, w, fm) => {
		delete p.file;
		p.f = '*.R0101.makeBee';
		p.ssId = RL.ssId;
		p.reportIds = ids;
		download('makeBee.do', p, fm.querySelector('input[type=file]'));
		w.remove();
	});
}
function rlDownload(url, f) {
	var ids = rlChecked();
	if (ids) download(url, { f: f, ssId: RL.ssId, reportIds: ids });
}
(() => {
	var cover = [['cover', '覆盖'], ['update', '更新'], ['skip', '跳过']], b = RL.btn;
	var bar = el('div', {}, ['频度 ', el('select', { id: 'rlFreq', onchange: () => { rlLoad(0); } },
			[el('option', { value: '' }, ['全部'])].concat(RL.freqs.map((f) => { return el('option', { value: f.code }, [f.name]); }))),
		' 口径截止日期 ', el('select', {}, RL.endDates.map((m) => { return el('option', {}, [m.endDate]); })),
		btn('查询', () => { rlLoad(0); }), el('br'),
		b.addReport ? btn('新建报表', uploadWin) : null,
		b.uploadReport ? btn('制度升级', () => {
			rlUpload('制度升级', 'beeUpload.do', '*.R0101.beeUpload', [['coverOrskip', '已存在的口径', cover], ['initValue', '初始值'], ['baseUnit', '单位'],
				['precisionNum', '精度'], ['copyFormula', '保留原公式', YN], ['copyReadOnly', '保留只读', YN], ['copyPrecisionNum', '保留精度', YN]]);
		}) : null,
		b.uploadReport ? btn('历史口径导入', () => {
			rlUpload('历史口径导入', 'historyUpload.do', '*.R0101.pastUpload', [['coverOrskip', '已存在的口径', [cover[0], cover[2]]]]);
		}) : null,
		b.newReport ? btn('生成制度包', () => { rlMakeBee(rlChecked()); }) : null,
		b.makeExcel ? btn('批量导出口径', () => { rlDownload('makeExcel.do', '*.R0101.makeExcel'); }) : null,
		b.excelUpload ? btn('口径Excel导入', () => { rlUpload('口径Excel导入', 'excelUpload.do', '*.R0101.excelUpload'); }) : null,
		btn('批量发布', () => { rlRelease(rlChecked()); }),
		btn('批量设置单位精度', () => { rlBatchUnit(rlChecked()); }),
		btn('生成公式描述', () => {
			var ids = rlChecked();
			if (ids) rlJob('生成公式描述', 'batchCreateFmlDesc.ajax', { f: '*.R0101.batchCreateFmlDesc', reportIds: ids });
		}),
		btn('导出公式', () => { rlDownload('bacthExportFormula.do', '*.R0101.bacthExportFormula'); }),
		btn('公式导入', () => { rlUpload('公式导入', 'uploadFormulas.do', '*.R0101.uploadFormulas', [['flag', '系统公式', YN]]); })]);
	var start = () => {
		document.body.appendChild(bar);
		document.body.appendChild(el('div', { id: 'rlList' }));
		rlLoad(0);
	};
	if (document.body) start(); else document.addEventListener('DOMContentLoaded', start);
})();
]]#
