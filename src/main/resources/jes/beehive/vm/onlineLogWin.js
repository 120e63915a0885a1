#[[
// 在线日志: shows a background job's log lines by its thread id, polling until a closing line stays last
function onlineLogWin(threadId, title) {
	var pre = document.createElement('pre'), box = document.createElement('div'), close = document.createElement('button');
	box.style.cssText = 'position:fixed;top:60px;left:50%;transform:translateX(-50%);width:600px;max-height:80%;overflow:auto;'
		+ 'background:#fff;border:1px solid #888;padding:8px;z-index:10';
	close.textContent = '关闭';
	close.onclick = () => { polls = 0; box.remove(); };
	box.appendChild(document.createTextNode((title || '在线日志') + ' '));
	box.appendChild(close);
	box.appendChild(pre);
	document.body.appendChild(box);
	var polls = 300, count = -1, ended = false;
	(function poll() {
		fetch('getOnlineLog.ajax?f=*.onlineLog&threadId=' + encodeURIComponent(threadId), { credentials: 'same-origin' })
			.then((r) => r.json())
			.then((lines) => {
				pre.textContent = lines.join('\n');
				var last = lines[lines.length - 1] || '';
				// the closing lines that the background jobs write last; stop once nothing follows such a line
				var stop = ended && lines.length == count;
				ended = /^(一键发布结束|生成公式描述结束|制度升级完成|历史口径导入完成|公式导入完成|批量导入完成|单元格解析结束)[！!]$|(未识别的文件扩展名|文件解析失败)[！!]$/.test(last);
				count = lines.length;
				if (!stop && --polls > 0) setTimeout(poll, 2000);
			})
			.catch((e) => { pre.textContent += '\n' + e.message; });
	})();
}
]]#
