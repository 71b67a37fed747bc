/*
 * Picks the converter that turns one source workflow node into a DataWorks node spec, keyed by the
 * program type that DataWorksNodeTypeUtils resolves from the node's type string. A static map
 * holds one converter instance per supported type, created once at class load. buildConvert sets
 * the configuration, project package and type utils on that instance before returning it. Callers
 * must go through buildConvert before calling convert, and they get back a shared object rather
 * than a fresh one.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *
 * 节点转换加载的入口方法
 *
 * </pre>
 *
 */
public class DwNewideConvertFactory {

    private static final Logger log = LoggerFactory.getLogger(DwNewideConvertFactory.class);

    /**
     * Each entry is one instance reused by every call. A type the type utils know but this map
     * lacks falls back to a new default converter.
     */
    private static Map<DataWorksNodeTypeUtils.CustomCodeProgramType, AbstractNodeConverter> CONVERTMAP = new HashMap<>();

    static {
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.DIDE_SHELL, new ShellNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.VIRTUAL, new DefaultNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS, new SubprocessNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.DI, new DINodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_JOIN, new ControllerJoinConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_TRAVERSE, new ForeachNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_CYCLE, new DoWhileNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.EMR_SHELL,new EmrShellNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.PYTHON,new PythonNdeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_ASSIGNMENT,new ControllerAssignmentConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.COMPONENT_SQL,new ComponentSqlNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.LINDORM_SPARK_SQL, new LindormSparkSqlNodeConverter());
        CONVERTMAP.put(DataWorksNodeTypeUtils.CustomCodeProgramType.NOTEBOOK, new NotebookNodeConverter());
    }

    public static AbstractNodeConverter buildConvert(String type, WorkflowProjectPackage workflowProjectPackage, BwmConfiguration bwmConfiguration,
                                                     DataWorksNodeTypeUtils dataWorksNodeTypeUtils) {
        // A blank type returns a fresh default converter that has no configuration, project
        // package or type utils set.
        if (StringUtils.isBlank(type)) {
            log.error("type is null {}", type);
            return new DefaultNodeConverter();
        }
        // A null result means the type utils do not know the string; that case throws below
        // instead of falling back to the default converter.
        DataWorksNodeTypeUtils.CustomCodeProgramType resType = dataWorksNodeTypeUtils.getNodeType(type);
        if (!Objects.isNull(resType)) {
            AbstractNodeConverter converter = CONVERTMAP.getOrDefault(resType, new DefaultNodeConverter());
            // These setters change the shared instance, so it carries the context of the latest
            // buildConvert call for this type.
            converter.setConf(bwmConfiguration);
            converter.setWorkflowProjectPackage(workflowProjectPackage);
            converter.setDataWorksNodeTypeUtils(dataWorksNodeTypeUtils);
            return converter;
        }
        log.info("type not supported: {}", type);
        throw BwmException.asBwmException(BwmServiceErrorCode.BWM_TYPE_NOT_SUPPORTED_ERROR);
    }
}
