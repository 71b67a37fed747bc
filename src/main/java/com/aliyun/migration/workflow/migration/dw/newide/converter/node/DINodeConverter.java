/*
 * Completes a data integration node after the default conversion by filling defaults into the
 * "extend" object of its script content JSON. Existing mode, resourceGroup and cu values are kept.
 * Missing ones come from the fixed code mode, the task configuration, or the node's runtime
 * resource map. Any exception is logged, and the default conversion's result is returned.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.constant.BwmCommonConstant;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DINodeConverter extends DefaultNodeConverter{
    private static final Logger log = LoggerFactory.getLogger(DINodeConverter.class);

    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        NodeSingleSpec result = super.convert(workflowNode, existedNode);
        try {
            String content = result.getScript().getContent();
            // Content that does not parse into a JSON object makes the following steps fail, and
            // control goes to the catch block below.
            JSONObject contentJson = JSONObject.parseObject(content);
            if(!contentJson.containsKey("extend")){
                contentJson.put("extend", new JSONObject());
            }
            if(!contentJson.getJSONObject("extend").containsKey("mode")){
                // CODE 模式, 固定值
                contentJson.getJSONObject("extend").put("mode", "code");
            }

            if(workflowNode.getRuntimeResource() == null){
                // An empty map lets the runtime resource lookups below run without null checks.
                // Note that it is set on the caller's WorkflowNode.
                workflowNode.setRuntimeResource(new HashMap<>());
            }
            if(!contentJson.getJSONObject("extend").containsKey("resourceGroup")){
                String targetDIResourceGroup = taskContextConf.getValue("di.resource.group.identifier",
                        workflowNode.getRuntimeResource().get("di.resource.group.identifier"),
                        null,
                        String.class,
                        BwmServiceErrorCode.CONFIG_ERROR);

                String targetResourceGroup = taskContextConf.getValue("resource.group.identifier",
                        workflowNode.getRuntimeResource().get("resource.group.identifier"),
                        "",
                        String.class,
                        BwmServiceErrorCode.CONFIG_ERROR);
                // A DI-specific resource group takes priority over the general one. If both come
                // back null, no resourceGroup is written.
                if(targetDIResourceGroup != null){
                    contentJson.getJSONObject("extend").put("resourceGroup", targetDIResourceGroup);
                }else if(targetResourceGroup != null){
                    contentJson.getJSONObject("extend").put("resourceGroup", targetResourceGroup);
                }
            }
            if(!contentJson.getJSONObject("extend").containsKey("cu")){
                // The runtime resource value is parsed only when the key exists. A non-numeric
                // string throws NumberFormatException, which the catch block handles.
                // WORKFLOW_DI_CU_DEFAULT is passed as the fallback.
                Float cu = taskContextConf.getValue("workflow.di.cu",
                        workflowNode.getRuntimeResource().containsKey("workflow.di.cu") ? Float.parseFloat(workflowNode.getRuntimeResource().get("workflow.di.cu")) : null,
                        BwmCommonConstant.Dataworks.WORKFLOW_DI_CU_DEFAULT,
                        Float.class,
                        BwmServiceErrorCode.CONFIG_ERROR);
                contentJson.getJSONObject("extend").put("cu", cu);
            }
            // 固定为 2
            contentJson.getJSONObject("extend").put("oneStopPageNum", 2);
            // The script content is replaced only after every step above succeeds, so any failure
            // leaves the content from the default conversion untouched.
            result.getScript().setContent(contentJson.toJSONString());
        }catch (Exception e){
            log.error("get di content error, filled with template", e);
        }
        return result;
    }
}
