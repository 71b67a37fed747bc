/*
 * Writes a small type-code spreadsheet and checks that a DataWorksNodeTypeUtils loaded from it
 * returns codes for the region of its current endpoint. Rows with an empty region apply to any
 * region, and types missing from the file fall back to built-in codes. Changing the endpoint after
 * loading changes the codes returned.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter;

import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.EndPoint;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.DwNewideConvertFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

class NodeTypeTableTest {

    /**
     * Builds a one-node package and returns the commandTypeId that the given table puts into the
     * converted script runtime.
     */
    private static Object codeOf(String type, DataWorksNodeTypeUtils types) {
        WorkflowNode node = node("n", type, "");
        return DwNewideConvertFactory.buildConvert(type, pkg(workflow("wf", node)), BwmConfiguration.newDefault(), types)
                .convert(node, null).getScript().getRuntime().get("commandTypeId");
    }

    @Test
    void theTableGivesTheCodesOfTheEndpointsRegion(@TempDir Path dir) throws Exception {
        File xls = dir.resolve("types.xls").toFile();
        try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            Sheet sheet = workbook.createSheet();
            // A header row followed by region, type and code rows. One row has an empty region,
            // and one names a type no converter knows.
            Object[][] rows = {{"region", "type", "code"}, {"cn-shanghai", "ODPS_SQL", 1234}, {"cn-beijing", "ODPS_SQL", 5678},
                {"", "DIDE_SHELL", 4321}, {"cn-shanghai", "NO_SUCH_TYPE", 1}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < 3; j++) {
                    // Integer codes are written as numeric cells and everything else as text
                    // cells.
                    if (rows[i][j] instanceof Integer) {
                        row.createCell(j).setCellValue((Integer) rows[i][j]);
                    } else {
                        row.createCell(j).setCellValue((String) rows[i][j]);
                    }
                }
            }
            workbook.write(out);
        }
        DataWorksNodeTypeUtils types = new DataWorksNodeTypeUtils(xls);
        // ENDPOINT is the Shanghai endpoint, so the cn-shanghai rows apply.
        types.setEndPoint(EndPoint.getEndPoint(ENDPOINT));

        assertEquals(1234, codeOf("ODPS_SQL", types));
        // The empty-region row supplies 4321 even though the endpoint is Shanghai.
        assertEquals(4321, codeOf("DIDE_SHELL", types));
        // PYTHON is not in the file, so the built-in code 1322 is returned.
        assertEquals(1322, codeOf("PYTHON", types));
        // The table also maps a code string back to its type.
        assertEquals(DataWorksNodeTypeUtils.CustomCodeProgramType.ODPS_SQL, types.getNodeType("1234"));
        types.setEndPoint(EndPoint.CN_BEIJING);
        // After switching to Beijing, the same table returns the cn-beijing row's 5678.
        assertEquals(5678, codeOf("ODPS_SQL", types));
    }
}
