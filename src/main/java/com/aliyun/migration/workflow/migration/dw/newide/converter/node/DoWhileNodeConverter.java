/*
 * Converts a do-while node by running the default conversion and then attaching its loop body. The
 * node's script holds the id of a workflow in workflowProjectPackage, which is converted through
 * WorkflowConverter, seeded with the inner nodes and flow of any copied dowhile. The converted
 * body is then reshaped: the cycle start spec is renamed cycle_start, the end spec is renamed
 * cycle_end and stored as whileEndNode, and every script path is set to its node's name. If the
 * script is empty or no workflow matches, the default result is returned as it is.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.DowhileNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class DoWhileNodeConverter extends DefaultNodeConverter {

    /**
     * The default conversion runs first, so the do-while node has its own scheduling, inputs and
     * outputs before the loop body is attached.
     */
    @Override public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {

        /**
         * WorkflowNode 源-> NodeSingle
         * Workflow 源 -> CycleWorkflowSingleSpec
         * 最后合并 放入到DowhileNodeSpec
         * */

        NodeSingleSpec result = super.convert(workflowNode, existedNode);

        // For this node type the script field carries the id of the loop-body workflow, which the
        // default conversion has also stored as the script content.
        String doWhileWorkflowId = workflowNode.getScript();

        if(!StringUtils.isEmpty(doWhileWorkflowId)){
            // The first workflow in the package with that id is taken as the body; without a
            // match, any dowhile copied from the existing spec stays unchanged.
            Optional<Workflow> dowhileWorkflowFind = workflowProjectPackage.getWorkflowList().stream()
                    .filter(workflow -> workflow.getWorkflowId().equals(doWhileWorkflowId))
                    .findFirst();
             if(dowhileWorkflowFind.isPresent()){

                 Workflow dowhileWorkflow = dowhileWorkflowFind.get();

                 // Inner nodes and flow from an earlier conversion are handed to the workflow
                 // converter as its existing spec.
                 CycleWorkflowSingleSpec existedDowhileWorkflowSpec = new CycleWorkflowSingleSpec();
                 if (result.getDowhile() != null) {
                     existedDowhileWorkflowSpec.setNodes(result.getDowhile().getNodes());
                     existedDowhileWorkflowSpec.setDependencies(result.getDowhile().getFlow());
                 }
                 // A new converter over the same package, configuration and type utilities
                 // converts the body.
                 WorkflowConverter workflowConverter = new WorkflowConverter(workflowProjectPackage,
                         taskContextConf,
                         dataWorksNodeTypeUtils);
                 CycleWorkflowSingleSpec spec = workflowConverter.convertSingleWorkflow(dowhileWorkflow,
                         existedDowhileWorkflowSpec);
                 DowhileNodeSpec dowhileNodeSpec = new DowhileNodeSpec();
                 dowhileNodeSpec.setNodes(spec.getNodes());
                 if (null != dowhileWorkflow.getWorkflowNodes()){
                     //处理循环开始节点
                     WorkflowNode startNode = dowhileWorkflow.getWorkflowNodes().stream()
                        .filter(x -> x.getNodeType()
                            .equals(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_CYCLE_START.name())).findFirst()
                        .orElse(null);
                     if(Objects.nonNull(startNode)){
                         spec.getNodes().stream()
                            .filter(x -> x.getName().equals(startNode.getNodeName()))
                            .map(x -> {
                                x.setName("cycle_start");
                                ScriptSpec script = x.getScript();
                                script.setPath(x.getName());
                                return x;
                            }).findFirst().orElse(null);
                     }
                     //处理循环结束节点
                     WorkflowNode endNode = dowhileWorkflow.getWorkflowNodes().stream()
                        .filter(x -> x.getNodeType()
                            .equals(DataWorksNodeTypeUtils.CustomCodeProgramType.CONTROLLER_CYCLE_END.name())).findFirst()
                        .orElse(null);
                     NodeSingleSpec endNodeSpec;
                     List<NodeSingleSpec> nodes = spec.getNodes();
                     // When no CYCLE_END node exists, the last converted node, if any, becomes the
                     // end node and also stays in the node list.
                     endNodeSpec = nodes.isEmpty() ? null : nodes.get(nodes.size()-1);
                     // With a CYCLE_END node, the spec of that name becomes the end node, or null
                     // if none matches, and the node list is replaced by an unmodifiable list
                     // without it.
                     if(Objects.nonNull(endNode)){
                         endNodeSpec = spec.getNodes().stream()
                            .filter(x -> x.getName().equals(endNode.getNodeName())).findFirst()
                            .orElse(null);
                         //同时去除node
                         List<NodeSingleSpec> nodeList = spec.getNodes().stream()
                            .filter(x -> !x.getName().equals(endNode.getNodeName())).toList();
                         dowhileNodeSpec.setNodes(nodeList);
                     }
                     //处理其它节点path
                     dowhileNodeSpec.getNodes().stream().filter(x -> (startNode == null || !x.getName().equals(startNode.getNodeName()))
                            && (endNode == null || !x.getName().equals(endNode.getNodeName())))
                        .map(x -> {
                            // Every other node has its path reset here.
                            ScriptSpec script = x.getScript();
                            script.setPath(x.getName());
                            return x;
                        }).toList();
                     // The end node's name and path become cycle_end before it is stored as
                     // whileEndNode.
                     if(Objects.nonNull(endNodeSpec)){
                         endNodeSpec.setName("cycle_end");
                         endNodeSpec.getScript().setPath(endNodeSpec.getName());
                         dowhileNodeSpec.setWhileEndNode(endNodeSpec);
                     }
                 }

                 // The body's converted dependencies become the loop flow.
                 dowhileNodeSpec.setFlow(spec.getDependencies());

                 result.setDowhile(dowhileNodeSpec);

             }
        }
        return result;
    }




}
