/*
 * Base for converters that turn a WorkflowNode into a NodeSingleSpec. Subclasses implement convert
 * and read the configuration, project package and node-type helper that callers inject through the
 * setters before calling convert.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.util.Objects;

public abstract class AbstractNodeConverter {
    protected BwmConfiguration taskContextConf;

    /**
     * ControllerJoinConverter reads the workflow list from this field without a null check, so it
     * must be set before that converter runs.
     */
    protected WorkflowProjectPackage workflowProjectPackage;

    protected DataWorksNodeTypeUtils dataWorksNodeTypeUtils;

    abstract public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode);
    /**
     * A null argument falls back to a default configuration. When the given configuration holds a
     * "conf" entry, that nested section replaces it, so subclasses look up keys relative to it.
     */
    public void setConf(BwmConfiguration taskContextConf) {
        if(Objects.isNull(taskContextConf)){
            this.taskContextConf = BwmConfiguration.newDefault();
        }else if(Objects.nonNull(taskContextConf.get("conf"))){
            this.taskContextConf = taskContextConf.getConfiguration("conf");
        }else {
            this.taskContextConf = taskContextConf;
        }
    }

    public void setDataWorksNodeTypeUtils(DataWorksNodeTypeUtils dataWorksNodeTypeUtils){
        this.dataWorksNodeTypeUtils = dataWorksNodeTypeUtils;
    }

    public void setWorkflowProjectPackage(WorkflowProjectPackage workflowProjectPackage){
        this.workflowProjectPackage = workflowProjectPackage;
    }
}
