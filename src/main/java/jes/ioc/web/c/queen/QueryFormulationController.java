/*
 * Spring MVC controller for the query-formula screen. Every mapping also requires a request
 * parameter f matching "*.R1104.queryFormulation". It renders the page script from a classpath
 * template and serves paged formulas with a total count plus the formula type list. It imports an
 * uploaded workbook and hands export to the service, which writes the file to the response.
 */
package jes.ioc.web.c.queen;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.QueryFormula;
import jes.ioc.s.queen.QueryFormulationService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.StringUtil;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class QueryFormulationController {
    private static final Logger logger = Logger.getLogger(QueryFormulationController.class);

    public static final String VM_PATH = "jes/queen/vm/";

    @Autowired
    private QueryFormulationService formulationService;

    @RequestMapping(value = "queryFormulation.do", params = { "f=*.R1104.queryFormulation" })
    public String queryFormulation(ModelMap map, @RequestParam("ssId") String ssId){
        HashMap<String, Object> templateMap = new HashMap<>();
        templateMap.put("ssId", ssId);
        // The template queryFormulation.js under VM_PATH is merged with ssId. The text goes to the
        // "nojspDownload" view as "content".
        String content = TextTemplateUtil.mergingByClassPath(VM_PATH
                + "queryFormulation.js", templateMap);
        map.put("content", content);
        return "nojspDownload";
    }

    @ResponseBody
    @RequestMapping(value = "queryFormula.ajax", params = { "f=*.R1104.queryFormulation" })
    public Map<String, Object> listqueryFormula(@RequestParam("ssId") String ssId, @RequestParam("start") int start, @RequestParam("limit") int limit, @RequestParam  Map<String, String> condition){
        Map<String, Object> result=new HashMap<>();
        // The condition map holds every request parameter, including start, limit and f. ssId is
        // put again explicitly before the map goes to both list and count.
        condition.put("ssId",ssId);
        List<QueryFormula> listQueryFormula=formulationService.listqueryFormula(start, limit,condition );
        int count=formulationService.countqueryFormula(start, limit,condition );
        result.put("count",count);
        result.put("listQueryFormula", listQueryFormula);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "getFormulaType.ajax", params = { "f=*.R1104.queryFormulation" })
    public List<Map<String, Object>> getFormulaType(){
        return formulationService.getFormulaType();
    }

    @ResponseBody
    @RequestMapping(value = "importExcel", params = { "f=*.R1104.queryFormulation" })
    public String importExcel(HttpServletRequest request , @RequestParam("formula") MultipartFile file){
        // When the upload is missing or empty, nothing is imported and null is serialized as the
        // response.
        EasyResult4FormSubmit result=null;
        try {
            if(null!=file&&file.getSize()>0){
                result=formulationService.importExcel(file.getInputStream());
            }
        } catch (IOException e) {
            // Only an IOException from opening the upload stream is caught here. Exceptions thrown
            // during parsing or the batch update propagate.
            result=new EasyResult4FormSubmit(false, "导入失败");
            logger.error("importExcel(HttpServletRequest, MultipartFile)", e);
        }
        // The result is returned as a JSON string body rather than a view.
        return StringUtil.jsonFromObject(result);

    }

    @RequestMapping(value = "exportExcel", params = { "f=*.R1104.queryFormulation" })
    public void exportExcel(HttpServletResponse response, @RequestParam("ssId") String ssId){

        // No view is returned because the service writes the spreadsheet directly into the
        // response.
        formulationService.exportExcel(response, ssId);
    }
}
