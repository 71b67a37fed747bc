/*
 * Converts sub-process nodes into specs that reference another workflow as a subflow, with an
 * empty script and parameters rebuilt from the node's parameter map. The node's script holds the
 * target workflow id, which is matched case-insensitively against the project package's workflows.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.node.SubflowSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubprocessNodeConverter extends DefaultNodeConverter {

    private static final Logger log = LoggerFactory.getLogger(SubprocessNodeConverter.class);


    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        // Renames the caller's node object before the default conversion so the spec gets the
        // suffixed name. Converting the same object twice gives "_SP_SP".
        workflowNode.setNodeName(workflowNode.getNodeName()+"_SP");

        NodeSingleSpec nodeSingleSpec = super.convert(workflowNode, existedNode);

        String subprocessId = workflowNode.getScript();
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        // A null script id becomes the text "null" through String.valueOf, and a null workflow
        // list counts as empty.
        List<Workflow> dependWorkflowList = ListUtils.emptyIfNull(workflowList).stream()
                .filter(x -> x.getWorkflowId().equalsIgnoreCase(String.valueOf(subprocessId)))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dependWorkflowList)) {
            // With the if.force.create.subprocess setting on, an unmatched id is still used as the
            // subflow id, output and name. Otherwise only the id is set and the miss is logged.
            if(taskContextConf.getBool("if.force.create.subprocess", false)){
                nodeSingleSpec.setSubflow(new SubflowSpec());
                nodeSingleSpec.getSubflow().setId(workflowNode.getScript());
                nodeSingleSpec.getSubflow().setOutput(workflowNode.getScript());
                nodeSingleSpec.getSubflow().setName(workflowNode.getScript());
            }else{
                log.error("未找到子流程 {}", subprocessId);
                nodeSingleSpec.setSubflow(new SubflowSpec());
                nodeSingleSpec.getSubflow().setId(subprocessId);
            }
        } else {
            nodeSingleSpec.setSubflow(new SubflowSpec());
            // A match links by the first matching workflow's TWorkflowId rather than by the id
            // written in the script.
            nodeSingleSpec.getSubflow().setId(dependWorkflowList.get(0).getTWorkflowId());
        }
        // 添加空的 script
        nodeSingleSpec.getScript().setContent("");

        // 添加参数
        List<ScriptSpec.ScriptParameterSpec> parameters = nodeSingleSpec.getScript().getParameters();
        if (parameters == null) {
            parameters = new ArrayList<>();
            nodeSingleSpec.getScript().setParameters(parameters);
        }

        Map<String, Object> paramMap = workflowNode.getParamMap();
        // An empty or missing map keeps whatever parameters the default conversion produced; a
        // non-empty map replaces them all.
        if (paramMap == null || paramMap.isEmpty()) {
            return nodeSingleSpec;
        } else {
            nodeSingleSpec.getScript().getParameters().clear();
        }

        paramMap.forEach((key, value) -> {
            ScriptSpec.ScriptParameterSpec parameter = new ScriptSpec.ScriptParameterSpec();
            parameter.setName(key);
            // A null value yields a parameter with only its name. Example: {dt: "${bizdate}", n:
            // 3} gives dt of type System and n of type Constant with value "3".
            if (Objects.nonNull(value)) {
                String valuestr = value.toString();
                parameter.setValue(valuestr);
                if (valuestr.startsWith("${")) {
                    parameter.setType("System");
                } else {
                    parameter.setType("Constant");
                }

                parameter.setScope("NodeParameter");
                parameter.setArtifactType("Variable");
            }
            nodeSingleSpec.getScript().getParameters().add(parameter);
        });

        return nodeSingleSpec;
    }
}
