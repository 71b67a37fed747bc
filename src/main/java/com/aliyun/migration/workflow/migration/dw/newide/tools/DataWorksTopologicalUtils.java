/*
 * Orders a project's workflows so that each comes after the workflows it depends on, and works out
 * every workflow's full set of downstream workflows. Both sort methods take the same path: map
 * every workflow id and node id to an owning workflow key, build an adjacency list from
 * cross-workflow node relations and from subprocess nodes, then pass it to topologicalSort and
 * findAllDownstreamWorkflow. The two differ in which id serves as the workflow key and in whether
 * business workflows take part. Results are appended to a list and a map that the caller supplies;
 * neither is cleared first.
 */
package com.aliyun.migration.workflow.migration.dw.newide.tools;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWorksTopologicalUtils {
    private static final Logger log = LoggerFactory.getLogger(DataWorksTopologicalUtils.class);


    public static void sortWorkflowByDependency4DataWorksId(WorkflowProjectPackage workflowProjectPackage, DataWorksNodeTypeUtils dataWorksNodeTypeUtils,
                                                            List<String> sortWorkflowIdList, Map<String, Set<String>> downstreamDependencies) {
        // Keyed by original workflow id and by node id, valued by the workflow key. For example,
        // workflow "w1" with TWorkflowId "9001" and node "n5" gives w1→9001 and n5→9001. If a node
        // id repeats across workflows, the last workflow wins.
        Map<String, String> nodeWorkflowMap = new HashMap<>();
        if (workflowProjectPackage.getWorkflowList() != null) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // The key is TWorkflowId when it is non-empty and the workflow id otherwise, so
                // sortWorkflowIdList and downstreamDependencies hold these keys.
                String dataworksWorkflowId = StringUtils.isEmpty(workflow.getTWorkflowId()) ? workflow.getWorkflowId() : workflow.getTWorkflowId();
                nodeWorkflowMap.put(workflow.getWorkflowId(), dataworksWorkflowId);
                if (workflow.getWorkflowNodes() != null) {
                    for (WorkflowNode node : workflow.getWorkflowNodes()) {
                        nodeWorkflowMap.put(node.getNodeId(), dataworksWorkflowId);
                    }
                }
            }
        }

        // Build workflow dependency graph
        Map<String, List<String>> workflowDependencyMap = new HashMap<>();
        if (workflowProjectPackage.getWorkflowList() != null) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                String dataworksWorkflowId = StringUtils.isEmpty(workflow.getTWorkflowId()) ? workflow.getWorkflowId() : workflow.getTWorkflowId();
                // Every workflow gets an entry even without edges, so isolated workflows still
                // appear in the order and in the downstream map.
                if (!workflowDependencyMap.containsKey(dataworksWorkflowId)) {
                    workflowDependencyMap.put(dataworksWorkflowId, new ArrayList<>());
                }

                if (workflow.getNodeRelations() != null) {
                    for (RelationPackage relation : workflow.getNodeRelations()) {
                        String from = relation.getFrom();
                        String to = relation.getTo();
                        // Relations whose ends are not known node or workflow ids are ignored.
                        // Relations inside one workflow are dropped, so only cross-workflow edges
                        // remain, and each pair is stored once.
                        if (nodeWorkflowMap.containsKey(from) && nodeWorkflowMap.containsKey(to)) {
                            String fromWorkflow = nodeWorkflowMap.get(from);
                            String toWorkflow = nodeWorkflowMap.get(to);

                            if (!StringUtils.equals(fromWorkflow, toWorkflow)) {
                                if (!workflowDependencyMap.containsKey(fromWorkflow)) {
                                    workflowDependencyMap.put(fromWorkflow, new ArrayList<>());
                                }
                                if (!workflowDependencyMap.get(fromWorkflow).contains(toWorkflow)) {
                                    workflowDependencyMap.get(fromWorkflow).add(toWorkflow);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (workflowProjectPackage.getWorkflowList() != null) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                String dataworksWorkflowId = StringUtils.isEmpty(workflow.getTWorkflowId()) ? workflow.getWorkflowId() : workflow.getTWorkflowId();
                if (workflow.getWorkflowNodes() != null) {
                    for (WorkflowNode node : workflow.getWorkflowNodes()) {
                        // if subprocess
                        if (Objects.equals(dataWorksNodeTypeUtils.getNodeType(node.getNodeType()), DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS)) {
                            // The subprocess node's script is taken as the referenced id. If it
                            // names a known node or workflow it is resolved to that workflow's
                            // key; otherwise it is used unchanged.
                            String fromWorkflow = node.getScript();
                            if (nodeWorkflowMap.containsKey(fromWorkflow)) {
                                fromWorkflow = nodeWorkflowMap.get(fromWorkflow);
                            }
                            // The edge runs from the referenced workflow to the workflow holding
                            // the subprocess node, so the referenced one is placed earlier in the
                            // order.
                            String toWorkflow = dataworksWorkflowId;
                            if (workflowDependencyMap.containsKey(fromWorkflow)) {
                                if (!workflowDependencyMap.get(fromWorkflow).contains(toWorkflow)) {
                                    workflowDependencyMap.get(fromWorkflow).add(toWorkflow);
                                }
                            } else {
                                // A reference that does not resolve to a graph key adds no edge
                                // and is only logged.
                                log.warn("Subprocess节点{}记录了对workflow{}的引用，但workflow{}不存在，请检查", node.getNodeName(), fromWorkflow, fromWorkflow);
                            }
                        }
                    }
                }
            }
        }
        // Perform topological sort
        sortWorkflowIdList.addAll(topologicalSort(workflowDependencyMap));
        // If fewer ids were sorted than there are graph keys, some workflows lie on a cycle or
        // downstream of one, and they are absent from sortWorkflowIdList.
        if (sortWorkflowIdList.size() != workflowDependencyMap.size()) {
            Map<String, String> workflowIdPathMap = new HashMap<>();
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // The display path is the category plus "/" plus the name when the category is
                // non-empty. For example, category "a/b" and name "wf" give "a/b/wf"; an empty
                // category gives just "wf".
                workflowIdPathMap.put(StringUtils.isEmpty(workflow.getTWorkflowId()) ? workflow.getWorkflowId() : workflow.getTWorkflowId(), (!StringUtils.isEmpty(workflow.getCategoryValue()) ? workflow.getCategoryValue() + "/" : "") + workflow.getWorkflowName());
            }
            List<String> normalNodesName = new ArrayList<>();
            List<String> cycleNodesName = new ArrayList<>();
            // Splits the graph keys by whether they made it into the order, for the two warnings
            // below.
            for (String node : workflowDependencyMap.keySet()) {
                if (!sortWorkflowIdList.contains(node)) {
                    cycleNodesName.add(workflowIdPathMap.get(node));
                } else {
                    normalNodesName.add(workflowIdPathMap.get(node));
                }
            }
            log.warn("无环正常列表（工具正常发布）共计{}个：{}", normalNodesName.size(), normalNodesName);
            log.warn("有环异常列表（工具跳过发布）共计{}个：{}", cycleNodesName.size(), cycleNodesName);
        }
        // The downstream map is built over the whole graph, cycle members included.
        downstreamDependencies.putAll(findAllDownstreamWorkflow(workflowDependencyMap));
    }

    /**
     * Same steps as the method above, but the workflow key is always the original workflow id, and
     * workflows flagged as business are skipped. Relations that touch their nodes find no mapping
     * and add no edge.
     */
    public static void sortWorkflowByDependency4OriginalId(WorkflowProjectPackage workflowProjectPackage, DataWorksNodeTypeUtils dataWorksNodeTypeUtils,
                                                          List<String> sortWorkflowIdList, Map<String, Set<String>> downstreamDependencies) {
        Map<String, String> nodeWorkflowMap = new HashMap<>();
        if (workflowProjectPackage.getWorkflowList() != null) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                // A null flag counts as not business.
                if (workflow.getIsBusiness() != null && workflow.getIsBusiness()) {
                    continue;
                }
                nodeWorkflowMap.put(workflow.getWorkflowId(), workflow.getWorkflowId());
                if (workflow.getWorkflowNodes() != null) {
                    for (WorkflowNode node : workflow.getWorkflowNodes()) {
                        nodeWorkflowMap.put(node.getNodeId(), workflow.getWorkflowId());
                    }
                }
            }
        }

        // Build workflow dependency graph
        Map<String, List<String>> workflowDependencyMap = new HashMap<>();
        if (workflowProjectPackage.getWorkflowList() != null) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                if (workflow.getIsBusiness() != null && workflow.getIsBusiness()) {
                    continue;
                }
                if (!workflowDependencyMap.containsKey(workflow.getWorkflowId())) {
                    workflowDependencyMap.put(workflow.getWorkflowId(), new ArrayList<>());
                }

                if (workflow.getNodeRelations() != null) {
                    for (RelationPackage relation : workflow.getNodeRelations()) {
                        String from = relation.getFrom();
                        String to = relation.getTo();
                        if (nodeWorkflowMap.containsKey(from) && nodeWorkflowMap.containsKey(to)) {
                            String fromWorkflow = nodeWorkflowMap.get(from);
                            String toWorkflow = nodeWorkflowMap.get(to);

                            if (!StringUtils.equals(fromWorkflow, toWorkflow)) {
                                if (!workflowDependencyMap.containsKey(fromWorkflow)) {
                                    workflowDependencyMap.put(fromWorkflow, new ArrayList<>());
                                }
                                if (!workflowDependencyMap.get(fromWorkflow).contains(toWorkflow)) {
                                    workflowDependencyMap.get(fromWorkflow).add(toWorkflow);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (workflowProjectPackage.getWorkflowList() != null) {
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                if (workflow.getIsBusiness() != null && workflow.getIsBusiness()) {
                    continue;
                }
                if (workflow.getWorkflowNodes() != null) {
                    for (WorkflowNode node : workflow.getWorkflowNodes()) {
                        // if subprocess
                        if (Objects.equals(dataWorksNodeTypeUtils.getNodeType(node.getNodeType()), DataWorksNodeTypeUtils.CustomCodeProgramType.SUB_PROCESS)) {
                            String fromWorkflow = node.getScript();
                            if (nodeWorkflowMap.containsKey(fromWorkflow)) {
                                fromWorkflow = nodeWorkflowMap.get(fromWorkflow);
                            }
                            // The plain workflow id is used here, matching the keys this method
                            // builds.
                            String toWorkflow = workflow.getWorkflowId();
                            if (workflowDependencyMap.containsKey(fromWorkflow)) {
                                if (!workflowDependencyMap.get(fromWorkflow).contains(toWorkflow)) {
                                    workflowDependencyMap.get(fromWorkflow).add(toWorkflow);
                                }
                            } else {
                                log.warn("Subprocess节点{}记录了对workflow{}的引用，但workflow{}不存在，请检查", node.getNodeName(), fromWorkflow, fromWorkflow);
                            }
                        }
                    }
                }
            }
        }
        // Perform topological sort
        sortWorkflowIdList.addAll(topologicalSort(workflowDependencyMap));

        if (sortWorkflowIdList.size() != workflowDependencyMap.size()) {
            Map<String, String> workflowIdPathMap = new HashMap<>();
            // Built from all workflows, including business ones, although only non-business ids
            // are looked up below.
            for (Workflow workflow : workflowProjectPackage.getWorkflowList()) {
                workflowIdPathMap.put(workflow.getWorkflowId(), (!StringUtils.isEmpty(workflow.getCategoryValue()) ? workflow.getCategoryValue() + "/" : "") + workflow.getWorkflowName());
            }
            List<String> normalNodesName = new ArrayList<>();
            List<String> cycleNodesName = new ArrayList<>();
            for (String node : workflowDependencyMap.keySet()) {
                if (!sortWorkflowIdList.contains(node)) {
                    cycleNodesName.add(workflowIdPathMap.get(node));
                } else {
                    normalNodesName.add(workflowIdPathMap.get(node));
                }
            }
            log.warn("无环正常列表（工具正常发布）：{}", normalNodesName);
            log.warn("有环异常列表（工具跳过发布）：{}", cycleNodesName);
        }
        downstreamDependencies.putAll(findAllDownstreamWorkflow(workflowDependencyMap));
    }

    /**
     * Kahn's algorithm over edges from upstream to downstream. For {A:[B,C], B:[C], C:[]}, the
     * indegrees are B=1 and C=2. Polling A drops B to 0 and C to 1; polling B drops C to 0. The
     * result is A, B, C. Nodes on a cycle never reach zero and are left out.
     */
    public static List<String> topologicalSort(Map<String, List<String>> graph) {
        Map<String, Integer> indegree = new HashMap<>();

        // Only nodes with at least one incoming edge get an indegree entry; a missing entry means
        // zero, which the containsKey test below relies on.
        for (List<String> dependencies : graph.values()) {
            for (String node : dependencies) {
                indegree.put(node, indegree.getOrDefault(node, 0) + 1);
            }
        }

        Queue<String> queue = new LinkedList<>();

        for (String node : graph.keySet()) {
            if (!indegree.containsKey(node)) {
                queue.offer(node);
            }
        }

        List<String> sortedNodes = new ArrayList<>();

        // Ready nodes start in HashMap key order, so workflows with no mutual dependency do not
        // keep their input order.
        while (!queue.isEmpty()) {
            String node = queue.poll();
            sortedNodes.add(node);
            if (graph.containsKey(node)) {
                for (String neighbor : graph.get(node)) {
                    // Every neighbour was counted in the first pass, so its indegree entry is
                    // always present here.
                    indegree.put(neighbor, indegree.get(neighbor) - 1);
                    if (indegree.get(neighbor) == 0) {
                        queue.offer(neighbor);
                    }
                }
            }
        }
        // A shorter result means some nodes kept a positive indegree because of a cycle.
        if (sortedNodes.size() != graph.size()) {
            log.warn("依赖关系存在环，请检查");
        }
        return sortedNodes;
    }

    /**
     * Computes the transitive closure of each key's successors. For A→B→C, the result is A:{B,C},
     * B:{C}, C:{}.
     */
    public static Map<String, Set<String>> findAllDownstreamWorkflow(Map<String, List<String>> graph) {
        Map<String, Set<String>> allDownstreamNodes = new HashMap<>();
        // Every key gets an empty set first, so the recursion can index any node it reaches.
        for (String node : graph.keySet()) {
            allDownstreamNodes.put(node, new HashSet<>());
        }
        for (String node : graph.keySet()) {
            findDownstreamWorkflow(graph, allDownstreamNodes, node);
        }
        return allDownstreamNodes;
    }

    public static void findDownstreamWorkflow(Map<String, List<String>> graph, Map<String, Set<String>> allDownstreamNodes, String node) {
        // A non-empty set marks a node as already filled and ends the recursion. Nodes with no
        // successors are recomputed on each visit, but that only adds an empty list.
        if (!allDownstreamNodes.get(node).isEmpty()) {
            return;
        }
        // Direct successors are added before recursing, so the set is already non-empty if a cycle
        // leads back to this node, and the recursion stops there.
        allDownstreamNodes.get(node).addAll(graph.get(node));
        for (String downstream : graph.get(node)) {
            findDownstreamWorkflow(graph, allDownstreamNodes, downstream);
            // Merges the successor's own closure after it is filled. For example, A first gets
            // {B}, then B's {C}, giving {B,C}.
            allDownstreamNodes.get(node).addAll(allDownstreamNodes.get(downstream));
        }
    }

}
