/*
 * Creates or updates standalone nodes for each node of the business workflows in a project
 * package. importSingleNodes walks the workflows and fetches each project's existing standalone
 * nodes once through the client. It matches every node to an existing one, and createOrUpdateNode
 * converts the node with a type-specific converter before calling create or update on the client.
 * Conversion and creation write the target node id back onto the workflow node, and convertNode
 * also stores the converted spec JSON in the node's custom properties. Outcomes are recorded in
 * the task context's statistics, so a missing converter or a failed create or update is counted
 * without stopping the loop.
 */
package com.aliyun.migration.workflow.migration.dw.newide.handler;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.NodeMainSpec;
import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.common.DependencySingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.AbstractNodeConverter;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.DwNewideConvertFactory;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleNodeSubmiter {
    private static final Logger log = LoggerFactory.getLogger(SingleNodeSubmiter.class);

    private WorkflowProjectPackage workflowProjectPackage;

    private TaskContext taskContext;

    protected DataWorksNodeTypeUtils dataWorksNodeTypeUtils;

    protected DwNewideClient client;

    protected Boolean crazyMode = false;

    /**
     * Same selection rule as elsewhere: a default configuration for null, the nested "conf"
     * section when present, otherwise the argument itself.
     */
    public void setConf(BwmConfiguration bwmConfiguration) {
        if (Objects.isNull(bwmConfiguration)) {
            this.taskContextConf = BwmConfiguration.newDefault();
        } else if (Objects.nonNull(bwmConfiguration.get("conf"))) {
            this.taskContextConf = bwmConfiguration.getConfiguration("conf");
        } else {
            this.taskContextConf = bwmConfiguration;
        }
    }

    /**
     * Resolved once by the constructor through setConf, and passed to the converter factory for
     * every node.
     */
    protected BwmConfiguration taskContextConf;

    /**
     * taskContext must be non-null, because its configuration is read here to initialize
     * taskContextConf.
     */
    public SingleNodeSubmiter(WorkflowProjectPackage workflowProjectPackage,
                              TaskContext taskContext, DataWorksNodeTypeUtils dataWorksNodeTypeUtils,
                              DwNewideClient client, Boolean crazyMode) {
        this.workflowProjectPackage = workflowProjectPackage;
        this.taskContext = taskContext;
        this.dataWorksNodeTypeUtils = dataWorksNodeTypeUtils;
        this.client = client;
        this.crazyMode = crazyMode;
        setConf(BwmConfiguration.from(taskContext.getBwmConfiguration()));
    }

    /**
     * Skips workflows whose business flag is null or false, workflows without nodes, and nodes
     * with a blank project id. Nodes are handled in list order, each one converted and then
     * created or updated immediately.
     */
    public void importSingleNodes() {
        List<Workflow> workflowList = workflowProjectPackage.getWorkflowList();
        Map<String, List<NodeSingleSpec>> existedSingleNodeInProject = new HashMap<>();
        for (Workflow workflow : workflowList) {
            if (workflow.getIsBusiness() == null || !workflow.getIsBusiness()) {
                continue;
            }
            if (CollectionUtils.isEmpty(workflow.getWorkflowNodes())) {
                continue;
            }
            for (WorkflowNode node : workflow.getWorkflowNodes()) {
                if (StringUtils.isBlank(node.getProjectId())) {
                    continue;
                }
                // The list of existing nodes is fetched on the first node seen for each project id
                // and reused for every later node of that project.
                if (!existedSingleNodeInProject.containsKey(node.getProjectId())) {
                    log.info("为判断创建/更新，获取project下已经存在的独立节点");
                    existedSingleNodeInProject.put(node.getProjectId(), client.getSingleNodeSpecs(node.getProjectId()));
                }
                NodeSingleSpec existTargetNode = getExistTargetNodeSpec(
                        existedSingleNodeInProject.get(node.getProjectId()), node, workflow);
                createOrUpdateNode(node, existTargetNode, workflow);
            }
        }
    }

    /**
     * Finds the existing node to update. The first pass returns the first existing node whose id
     * equals either the node's target id or its own node id. Failing that, it returns one whose
     * script path equals the path makePath gives this node and whose trigger type fits: "Manual"
     * for manual nodes, "Scheduler" otherwise. Null means no match, which leads to creation.
     */
    private NodeSingleSpec getExistTargetNodeSpec(List<NodeSingleSpec> existedNodeList,
                                                  WorkflowNode workflowNode, Workflow workflow) {
        for (NodeSingleSpec existNode : existedNodeList) {
            if (StringUtils.equals(existNode.getId(), workflowNode.getTNodeId())) {
                return existNode;
            }
            if (StringUtils.equals(existNode.getId(), workflowNode.getNodeId())) {
                return existNode;
            }
        }
        String uploadPath = makePath(workflow, workflowNode);
        for (NodeSingleSpec existNode : existedNodeList) {
            if (StringUtils.equals(existNode.getScript().getPath(), uploadPath)) {
                // isManual ignores case on the workflow node's trigger type, but the existing
                // node's type must match "Manual" or "Scheduler" exactly.
                if (isManual(workflowNode) && StringUtils.equals(existNode.getTrigger().getType(), "Manual")) {
                    return existNode;
                }
                if (!isManual(workflowNode) && StringUtils.equals(existNode.getTrigger().getType(), "Scheduler")) {
                    return existNode;
                }
            }
        }
        return null;
    }

    /**
     * Returns null, after recording a failure, only when no converter can be built for the node
     * type; exceptions thrown by the converter's own convert call are not caught here.
     */
    private NodeSingleSpec convertNode(WorkflowNode workflowNode, NodeSingleSpec existedNode, Workflow workflow) {
        AbstractNodeConverter converter;
        try {
            converter = DwNewideConvertFactory.buildConvert(workflowNode.getNodeType(),
                    workflowProjectPackage, taskContextConf, dataWorksNodeTypeUtils);
        } catch (Exception e) {
            log.error("Node Converter Error! {}", workflowNode.getNodeType(), e);
            taskContext.getStatisticOp().addWorkflowNodeFailure(workflowNode.getNodeId(), "node converter error: " + e.getMessage());
            return null;
        }
        // The target id is set before conversion so the converter sees it. Clearing it for
        // unmatched nodes matters because createOrUpdateNode uses a non-null target id as the
        // dependency's node id.
        if (existedNode != null) {
            workflowNode.setTNodeId(existedNode.getId());
        } else {
            workflowNode.setTNodeId(null);
        }
        NodeSingleSpec nodeSpec = converter.convert(workflowNode, existedNode);

        // The script path is replaced by makePath's result, the same value that
        // getExistTargetNodeSpec compares when matching by path.
        nodeSpec.getScript().setPath(makePath(workflow, workflowNode));

        if (workflowNode.getCustomProperties() == null) {
            workflowNode.setCustomProperties(new HashMap<>());
        }
        // The converted spec is kept on the workflow node as JSON under the "spec" key, creating
        // the property map if it is absent.
        workflowNode.getCustomProperties().put("spec",
                NodeSingleSpec.getNodeSingleSpecJson(nodeSpec)
                        .toJSONString());
        return nodeSpec;
    }

    /**
     * Wraps the converted spec in a versioned NodeMainSpec with one flow entry listing its
     * upstream dependencies. It creates the node when no existing node was matched and updates the
     * matched one otherwise.
     */
    private void createOrUpdateNode(WorkflowNode workflowNode, NodeSingleSpec existedNode, Workflow workflow) {
        NodeSingleSpec nodeSpec = convertNode(workflowNode, existedNode, workflow);
        if (nodeSpec == null) {
            return;
        }

        NodeMainSpec nodeMainSpec = new NodeMainSpec();
        nodeMainSpec.setVersion("1.1.0");
        nodeMainSpec.setKind(ElementKind.NODE);
        nodeMainSpec.setSpec(List.of(nodeSpec));
        DependencyNodeSpec dependency = new DependencyNodeSpec();
        // A matched node uses its target id here, and an unmatched one falls back to its source
        // node id.
        if (workflowNode.getTNodeId() != null) {
            dependency.setNodeId(workflowNode.getTNodeId());
        } else {
            dependency.setNodeId(workflowNode.getNodeId());
        }
        dependency.setDepends(new ArrayList<>());
        // Each parent target id becomes a "Normal" dependency on that parent's output. For
        // example, parent id "p1" gives output "p1_out".
        for (String parentId : workflowNode.getParentTargetIds()) {
            DependencySingleSpec parentDependency = new DependencySingleSpec();
            parentDependency.setType("Normal");
            parentDependency.setOutput(parentId + "_out");
            dependency.getDepends().add(parentDependency);
        }
        nodeMainSpec.setFlow(List.of(dependency));
        String result = null;
        if (existedNode == null) {
            log.info("create node projectId={} workflowName={} nodeName={}",
                    workflowNode.getProjectId(),
                    workflowNode.getWorkflowName(),
                    workflowNode.getNodeName());
            // Manual nodes go to createManualNode and all others go to createNode; a null result
            // from either counts as a failure.
            if (isManual(workflowNode)) {
                result = client.createManualNode(workflowNode.getProjectId(), null,
                        NodeMainSpec.getNodeMainSpecJson(nodeMainSpec).toJSONString());
            } else {
                result = client.createNode(workflowNode.getProjectId(), null,
                        NodeMainSpec.getNodeMainSpecJson(nodeMainSpec).toJSONString());
            }
            if (result != null) {
                // The new id from the client becomes the node's target id. Successes are keyed by
                // node id and node name joined with an underscore, failures by node id alone.
                workflowNode.setTNodeId(result);
                taskContext.getStatisticOp().addWorkflowNodeSuccess(workflowNode.getNodeId() + "_" + workflowNode.getNodeName());
            } else {
                taskContext.getStatisticOp().addWorkflowNodeFailure(workflowNode.getNodeId(), "create node error");
            }
        } else {
            log.info("update node projectId={} workflowName={} nodeName={}",
                    workflowNode.getProjectId(),
                    workflowNode.getWorkflowName(),
                    workflowNode.getNodeName());
            if (client.updateNode(workflowNode.getProjectId(), existedNode.getId(),
                    NodeMainSpec.getNodeMainSpecJson(nodeMainSpec).toJSONString())) {
                taskContext.getStatisticOp().addWorkflowNodeSuccess(workflowNode.getNodeId() + "_" + workflowNode.getNodeName());
            } else {
                taskContext.getStatisticOp().addWorkflowNodeFailure(workflowNode.getNodeId(), "update node error");
            }
        }
    }
    /**
     * Builds the node's folder path from the workflow category, then the workflow name unless it
     * is one of three reserved collection names, then the node category, then the standardized
     * node name. Repeated slashes are collapsed and one leading slash is removed.
     */
    private String makePath(Workflow workflow, WorkflowNode workflowNode) {
        String nodePath = "";
        if (StringUtils.isNotBlank(workflow.getCategoryValue())) {
            nodePath = workflow.getCategoryValue() + "/";
        }
        // Nodes in the three reserved collections sit directly under the workflow category, with
        // no workflow-name folder.
        if (!StringUtils.equals(workflow.getWorkflowName(), "DataWorks独立周期节点集") &&
                !StringUtils.equals(workflow.getWorkflowName(), "DataWorks独立手动节点集") &&
                !StringUtils.equals(workflow.getWorkflowName(), "DataWorks临时查询")) {
            nodePath += workflow.getWorkflowName() + "/";
        }
        if (StringUtils.isNotBlank(workflowNode.getCategoryValue())) {
            nodePath += workflowNode.getCategoryValue();
            // Drops a last folder equal to the node name from the category, so the name is not
            // repeated before it is appended again.
            if (("/" + nodePath).endsWith("/" + workflowNode.getNodeName())) {
                // For example, workflow category "biz", workflow "wf", node category "etl/load"
                // and node name "load" give "biz/wf/etl/load". This ends with "/load", so it is
                // cut to "biz/wf/etl/", and the next step appends "/" and the standardized name.
                nodePath = nodePath.substring(0, nodePath.length() - workflowNode.getNodeName().length());
            }
            nodePath = nodePath + "/" + WorkflowConverter.nameStandard(workflowNode.getNodeName());
        } else {
            nodePath = nodePath + WorkflowConverter.nameStandard(workflowNode.getNodeName());
        }

        // Collapses runs of slashes, such as the "//" produced in the example above, so that case
        // ends as "biz/wf/etl/" followed by the standardized name.
        nodePath = nodePath.replaceAll("/+", "/");
        if (nodePath.startsWith("/")) {
            nodePath = nodePath.substring(1);
        }
        return nodePath;
    }

    /**
     * True only for a non-null node whose trigger type equals "Manual" ignoring case; a node
     * without a trigger counts as not manual.
     */
    private Boolean isManual(WorkflowNode node) {
        if (node != null && node.getTrigger() != null && StringUtils.equalsIgnoreCase(node.getTrigger().getType(), "Manual")) {
            return true;
        }
        return false;
    }
}
