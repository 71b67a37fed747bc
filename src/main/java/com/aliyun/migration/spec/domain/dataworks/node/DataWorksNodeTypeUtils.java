package com.aliyun.migration.spec.domain.dataworks.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node types of DataWorks and their numeric codes. Built from an .xls table, the codes that the
 * table lists for the chosen endpoint replace the built-in ones.
 */
public class DataWorksNodeTypeUtils {
    private static final Logger log = LoggerFactory.getLogger(DataWorksNodeTypeUtils.class);

    /** Table codes by region id; "" holds the rows that apply to every endpoint. */
    private final Map<String, Map<CustomCodeProgramType, Integer>> tableCodes = new HashMap<>();

    /** The table codes of the current endpoint. */
    private final Map<CustomCodeProgramType, Integer> codes = new HashMap<>();

    public DataWorksNodeTypeUtils() {
    }

    /**
     * Reads the first sheet: after a header row, each row holds a region id (blank: every
     * endpoint), a node type name and its code at that endpoint.
     */
    public DataWorksNodeTypeUtils(File xlsFile) throws IOException {
        DataFormatter formatter = new DataFormatter();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xlsFile))) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                if (row.getRowNum() == 0) {
                    continue;
                }
                String region = formatter.formatCellValue(row.getCell(0)).trim();
                String typeName = formatter.formatCellValue(row.getCell(1)).trim();
                String code = formatter.formatCellValue(row.getCell(2)).trim();
                CustomCodeProgramType type = CustomCodeProgramType.find(typeName);
                if (type == null || !StringUtils.isNumeric(code)) {
                    log.warn("node type table row {} skipped: {} {} {}", row.getRowNum() + 1, region, typeName, code);
                    continue;
                }
                tableCodes.computeIfAbsent(region, k -> new HashMap<>()).put(type, Integer.valueOf(code));
            }
        }
        codes.putAll(tableCodes.getOrDefault("", Map.of()));
    }

    /** Chooses the table codes of the endpoint's region; rows for every endpoint stay under them. */
    public void setEndPoint(EndPoint endPoint) {
        codes.clear();
        codes.putAll(tableCodes.getOrDefault("", Map.of()));
        codes.putAll(tableCodes.getOrDefault(endPoint.getName(), Map.of()));
    }

    /** The type named by its name or by its code at the current endpoint; null for blank or unknown text. */
    public CustomCodeProgramType getNodeType(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        for (Map.Entry<CustomCodeProgramType, Integer> entry : codes.entrySet()) {
            if (entry.getValue().toString().equals(text.trim())) {
                return entry.getKey();
            }
        }
        return CustomCodeProgramType.find(text);
    }

    /** The code of the type named by the text at the current endpoint; null for unknown text. */
    public Integer getCode(String text) {
        CustomCodeProgramType type = getNodeType(text);
        if (type == null) {
            return null;
        }
        return codes.getOrDefault(type, type.getCode());
    }

    public String getName(CustomCodeProgramType type) {
        return type.getName();
    }

    public enum CalcEngineType {
        GENERAL, ODPS, EMR, CLICKHOUSE, ADB_MYSQL, HYBRIDDB_FOR_POSTGRESQL, STAR_ROCKS, DATABASE
    }

    @Getter
    @AllArgsConstructor
    public enum CustomCodeProgramType {
        DIDE_SHELL("DIDE_SHELL", 6, CalcEngineType.GENERAL),
        VIRTUAL("VIRTUAL", 99, CalcEngineType.GENERAL),
        SUB_PROCESS("SUB_PROCESS", 1122, CalcEngineType.GENERAL),
        DI("DI", 23, CalcEngineType.GENERAL),
        CONTROLLER_JOIN("CONTROLLER_JOIN", 1102, CalcEngineType.GENERAL),
        CONTROLLER_TRAVERSE("CONTROLLER_TRAVERSE", 1106, CalcEngineType.GENERAL),
        CONTROLLER_CYCLE("CONTROLLER_CYCLE", 1103, CalcEngineType.GENERAL),
        CONTROLLER_CYCLE_START("CONTROLLER_CYCLE_START", 1104, CalcEngineType.GENERAL),
        CONTROLLER_CYCLE_END("CONTROLLER_CYCLE_END", 1105, CalcEngineType.GENERAL),
        CONTROLLER_BRANCH("CONTROLLER_BRANCH", 1101, CalcEngineType.GENERAL),
        CONTROLLER_ASSIGNMENT("CONTROLLER_ASSIGNMENT", 1100, CalcEngineType.GENERAL),
        EMR_SHELL("EMR_SHELL", 257, CalcEngineType.EMR),
        PYTHON("PYTHON", 1322, CalcEngineType.GENERAL),
        COMPONENT_SQL("COMPONENT_SQL", 1010, CalcEngineType.ODPS),
        LINDORM_SPARK_SQL("LINDORM_SPARK_SQL", 1271, CalcEngineType.DATABASE),
        LINDORM_OLAP("LINDORM_OLAP", 1272, CalcEngineType.DATABASE),
        LINDORM_SPARK("LINDORM_SPARK", 1270, CalcEngineType.DATABASE),
        ODPS_SQL("ODPS_SQL", 10, CalcEngineType.ODPS),
        StarRocks("StarRocks", 10004, CalcEngineType.STAR_ROCKS),
        NOTEBOOK("NOTEBOOK", 1323, CalcEngineType.GENERAL),
        CLICK_SQL("CLICK_SQL", 1301, CalcEngineType.CLICKHOUSE),
        ADB_MYSQL("ADB_MYSQL", 1000126, CalcEngineType.ADB_MYSQL),
        HYBRIDDB_FOR_POSTGRESQL("HYBRIDDB_FOR_POSTGRESQL", 1000127, CalcEngineType.HYBRIDDB_FOR_POSTGRESQL);

        private final String name;
        private final int code;
        private final CalcEngineType calcEngineType;

        /** The type named by the text (name ignoring case, or built-in code); VIRTUAL when none is. */
        public static CustomCodeProgramType getNodeType(String text) {
            CustomCodeProgramType type = find(text);
            return type == null ? VIRTUAL : type;
        }

        static CustomCodeProgramType find(String text) {
            if (StringUtils.isBlank(text)) {
                return null;
            }
            for (CustomCodeProgramType type : values()) {
                if (type.name().equalsIgnoreCase(text.trim()) || type.getName().equalsIgnoreCase(text.trim())
                        || String.valueOf(type.getCode()).equals(text.trim())) {
                    return type;
                }
            }
            return null;
        }
    }
}
