#[[
// 基本信息; 衍生报表: a report sharing this one's definition with other behaviour parameter values
function rieDict(baseReport, box, cur, ssId) {
	['1', '2'].forEach((n) => {
		var s = box.querySelector('[name=brPara' + n + ']');
		ajax('getBrParaListKeys.ajax', { f: '*.R0101.getBrParaListKeys', baseReport: baseReport, dictType: '', brParaNum: n, ssId: ssId }, (list) => {
			list.forEach((e) => { s.appendChild(el('option', { value: e.key || '' }, [e.key_value || e.value])); });
			s.value = cur['brPara' + n] || '';
		});
	});
}
// a derived report: its name and parameter values; the rest follows its base report (also opened from the report list)
function rieDerived(r, ssId) {
	var w = dialog('衍生报表信息', [['reportId', '报表编号', 'readonly'], ['reportName', '报表名称'], ['baseReport', '被衍生报表', 'readonly'],
		['brPara1', '行为参数1', []], ['brPara2', '行为参数2', []]], r, '保存', (p) => {
		p.f = '*.R0101.updateBrParas';
		send('updateReportBrParasInfo.ajax', p);
	});
	rieDict(r.baseReport, w, r, ssId);
}
function reportInfoEditor() {
	ajax('getReportInfo.ajax', { f: F_D, reportId: P.reportId }, (d) => {
		var r = d.data || {}, w, fm;
		if (r.baseReport)
			return rieDerived(r, P.ssId);
		var dicts = P.brParas.map((b) => [b.DICT_KEY, b.DICT_KEY_VALUE]);
		w = dialog('报表基本信息', [['reportId', '报表编号', 'readonly'], ['reportName', '报表名称'], ['reportFreqence', '频度'], ['reportBatch', '批次'],
			['baseUnit', '单位', [['1', '元'], ['4', '万元'], ['8', '亿元']]], ['precisionNum', '精度'],
			['lengthFlag', '变长', [['N', '固定'], ['C', '列变长'], ['R', '行变长'], ['A', '行列变长']]], ['tolerance', '容差'],
			['saveType', '存储方式', [['R', '行存'], ['P', '点存']]], ['needTotalVerify', '总分校验', YN], ['canForceSubmit', '允许强制提交', YN],
			['usingFlag', '启用', YN], ['status1', '授权部门'], ['brPara1', '行为参数1字典', dicts], ['brPara2', '行为参数2字典', dicts]], r, '保存', (p) => {
			p = nz(p);
			p.f = F_D;
			p.ssId = P.ssId;
			send('setReportInfo.ajax', p);
		});
		fm = form([['reportId', '衍生报表编号'], ['reportName', '衍生报表名称'], ['brPara1', '行为参数1', []], ['brPara2', '行为参数2', []]]);
		rieDict(P.reportId, fm, {}, P.ssId);
		w.appendChild(el('div', {}, [el('h4', {}, ['衍生报表']), fm, btn('衍生', () => {
			var p = vals(fm);
			p.f = '*.R0101.setBrParas';
			p.baseReport = P.reportId;
			send('setReportBrParasInfo.ajax', p);
		})]));
	});
}
]]#
