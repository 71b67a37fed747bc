/*
 * Converts foreach nodes: after the default conversion it embeds the converted inner loop workflow
 * as the node's foreach body and adds a loopDataArray parameter. The node's script holds the id of
 * the inner workflow. That id is looked up in the project package and converted through
 * WorkflowConverter, starting from any foreach body already on the spec. The loop input is wired,
 * when one can be found, to the output of an upstream StarRocks node located through the current
 * workflow's relations.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.ForeachNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 *
 * desc: foreach节点的内容抽取
 *
 * </pre>
 *
 */
public class ForeachNodeConverter extends DefaultNodeConverter {

    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        NodeSingleSpec result = super.convert(workflowNode, existedNode);

        // 添加 foreach 子流程 spec
        String foreachWorkflowId = workflowNode.getScript();
        // An empty script, or an id that matches no workflow, leaves the foreach body as the
        // default conversion produced it. The lookup assumes every workflow in the package has a
        // non-null id.
        if (!StringUtils.isEmpty(foreachWorkflowId)) {
            Optional<Workflow> foreachWorkflowFind = workflowProjectPackage.getWorkflowList().stream()
                    .filter(workflow -> workflow.getWorkflowId().equals(foreachWorkflowId)).findFirst();

            if (foreachWorkflowFind.isPresent()) {
                Workflow foreachWorkflow = foreachWorkflowFind.get();

                // 若已存在foreach内容，则作为已有spec传入转换
                CycleWorkflowSingleSpec existedForeachWorkflowSpec = new CycleWorkflowSingleSpec();
                if (result.getForeach() != null) {
                    existedForeachWorkflowSpec.setNodes(result.getForeach().getNodes());
                    existedForeachWorkflowSpec.setDependencies(result.getForeach().getFlow());
                }

                // A new converter per call shares this converter's package, task configuration and
                // type utils, so inner nodes are converted with the same settings.
                WorkflowConverter workflowConverter = new WorkflowConverter(workflowProjectPackage, taskContextConf, dataWorksNodeTypeUtils);
                CycleWorkflowSingleSpec spec = workflowConverter.convertSingleWorkflow(foreachWorkflow, existedForeachWorkflowSpec);

                ForeachNodeSpec foreachNodeSpec = new ForeachNodeSpec();
                foreachNodeSpec.setNodes(spec.getNodes());
                // Assumes every converted inner node has a non-null script, since its path is set
                // without a check.
                foreachNodeSpec.getNodes().forEach(node -> {
                    node.getScript().setPath("");
                });
                foreachNodeSpec.setFlow(spec.getDependencies());
                // The new body replaces any earlier foreach content, which served only as the
                // starting spec for the inner conversion.
                result.setForeach(foreachNodeSpec);
            }
        }

        // 添加参数
        ScriptSpec script = result.getScript();
        if (script != null) {
            List<ScriptSpec.ScriptParameterSpec> parameters = script.getParameters();
            // A missing list is replaced with a new one, which reaches the spec only through
            // setParameters at the end.
            if (parameters == null) {
                parameters = new ArrayList<>();
            }

            ScriptSpec.ReferenceVariable referenceVariable = null;
            Workflow currentWorkflow = workflowProjectPackage.getWorkflowList().stream()
                    .filter(workflow -> workflow.getWorkflowId().equals(workflowNode.getWorkflowId())).findFirst().orElse(null);
            if (null != currentWorkflow) {
                // 寻找上游 StarRocks 节点
                List<RelationPackage> nodeRelations = currentWorkflow.getNodeRelations();
                // Collects the ids of nodes with an edge into this node. A null relation list
                // counts as no edges, but each relation needs a non-null target.
                Set<String> fromNodeIds = Optional.ofNullable(nodeRelations).orElse(Collections.emptyList()).stream()
                        .filter(relationPackage -> relationPackage.getTo().equals(workflowNode.getNodeId())).map(RelationPackage::getFrom)
                        .collect(Collectors.toSet());
                // Only the first upstream node whose type equals the StarRocks name is used;
                // upstream nodes of other types are ignored.
                WorkflowNode upstreamNode = Optional.ofNullable(currentWorkflow.getWorkflowNodes()).orElse(Collections.emptyList()).stream()
                        .filter(x -> fromNodeIds.contains(x.getNodeId()))
                        .filter(x -> x.getNodeType().equals(DataWorksNodeTypeUtils.CustomCodeProgramType.StarRocks.getName())).findFirst()
                        .orElse(null);
                if (null != upstreamNode) {
                    // Fills node_output_format with this node's project name and the upstream node
                    // id, falling back to the upstream node name when the id is null.
                    String upstreamOutput = String.format(node_output_format, workflowNode.getProjectName(),
                            Objects.nonNull(upstreamNode.getNodeId()) ? upstreamNode.getNodeId() : upstreamNode.getNodeName());
                    ScriptSpec.ReferenceVariableSpecNode refNode = new ScriptSpec.ReferenceVariableSpecNode(null, upstreamOutput,
                            upstreamNode.getNodeName());
                    referenceVariable = new ScriptSpec.ReferenceVariable("outputs", "Variable", "NodeContext", "NodeOutput", "${outputs}",
                            refNode);
                }
            }

            // Appended on every call, whatever the list already holds. The reference stays null
            // when neither the current workflow nor a StarRocks upstream node is found.
            parameters.add(new ScriptSpec.ScriptParameterSpec("loopDataArray", "Variable", "NodeContext", "NodeOutput", "${outputs}", null,
                    referenceVariable));

            script.setParameters(parameters);
        }

        return result;
    }
}
