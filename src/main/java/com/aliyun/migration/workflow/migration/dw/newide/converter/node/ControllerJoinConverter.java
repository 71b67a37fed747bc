/*
 * Rewrites a join controller's script before the default conversion, so that its first branch
 * names its node output qualified by that node's actual project. It indexes each node of each
 * workflow in the injected project package by id, then edits the script JSON. It stores the edited
 * script back on the incoming workflow node and finally delegates to the default converter, which
 * therefore sees the edited script.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerJoinConverter extends DefaultNodeConverter {

  private static final Logger log = LoggerFactory.getLogger(ControllerJoinConverter.class);

  @Override
  public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
    // 缓存所有节点的 Id 和项目名
    Map<String, String> nodeIdProjectNameMap = new HashMap<>();
    // If a node id appears in more than one workflow, later entries overwrite earlier ones, so the
    // last workflow listing it decides the project name.
    if (CollectionUtils.isNotEmpty(workflowProjectPackage.getWorkflowList())) {
      workflowProjectPackage.getWorkflowList().forEach(wf -> {
        if (CollectionUtils.isNotEmpty(wf.getWorkflowNodes())) {
          wf.getWorkflowNodes().forEach(packageNode -> nodeIdProjectNameMap.put(packageNode.getNodeId(), packageNode.getProjectName()));
        }
      });
    }

    if (StringUtils.isNotBlank(workflowNode.getScript())) {
      JSONObject controllerJoinScriptJson = JSONObject.parseObject(workflowNode.getScript());
      if (controllerJoinScriptJson != null && controllerJoinScriptJson.containsKey("branchList")) {
        String branchListJsonStr = controllerJoinScriptJson.getString("branchList");
        JSONArray branchListJson = JSONArray.parseArray(branchListJsonStr);
        if (branchListJson != null && branchListJson.size() > 0) {
          // Only the first branch is inspected and rewritten; any further branches keep their
          // original node references.
          JSONObject branchJson = branchListJson.getJSONObject(0);
          if (branchJson != null && branchJson.containsKey("node")) {
            String nodeOutputName = branchJson.getString("node");
            if (StringUtils.isNotBlank(nodeOutputName) && nodeOutputName.contains(".") && nodeOutputName.endsWith("_out")) {
              // Takes the text between the first dot and the trailing "_out". For example,
              // "proj.123_out" gives id "123", which becomes "<projectName>.123_out" when that id
              // is in the map. Unknown ids are left unchanged.
              String nodeId = nodeOutputName.substring(nodeOutputName.indexOf(".") + 1, nodeOutputName.length() - 4);
              if (nodeIdProjectNameMap.containsKey(nodeId)) {
                String projectName = nodeIdProjectNameMap.get(nodeId);
                branchJson.put("node", String.format("%s.%s_out", projectName, nodeId));
              }
            }
          }
        }
        if (branchListJson != null) {
          // The list is stored back as a serialized JSON string, not as a nested array.
          controllerJoinScriptJson.put("branchList", branchListJson.toJSONString());
        }
      }
      // This mutates the caller's WorkflowNode, which is what lets super.convert pick up the
      // rewritten branch.
      workflowNode.setScript(controllerJoinScriptJson.toJSONString());
    } else {
      log.warn("ControllerJoinConverter script is null");
    }

    return super.convert(workflowNode, existedNode);
  }
}
