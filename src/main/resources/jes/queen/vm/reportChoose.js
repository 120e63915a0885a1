<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>选择单元格 $!reportId</title>
<style>body{font:13px sans-serif} table{border-collapse:collapse} td{border:1px solid #ccc} td[choose]{cursor:pointer;background:#eef} td[choose]:hover{background:#fc6}</style>
</head><body>
<div>$!html</div>
<script>
#[[
// choosing a cell hands its choose attribute to the page that opened this one
document.body.addEventListener('click', (e) => {
	var td = e.target.closest('[choose]');
	if (!td) return;
	var w = window.opener || (window.parent !== window ? window.parent : null);
	if (w && w.chooseCell) w.chooseCell(td.getAttribute('choose'));
	window.close();
});
]]#
</script>
</body></html>
