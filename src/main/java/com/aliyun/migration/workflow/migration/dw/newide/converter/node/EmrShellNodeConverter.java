/*
 * Converts EMR shell nodes by running the default conversion first. When the script content is
 * JSON in the EMR code format, that content is then replaced with its first argument.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks.common.spec.domain.dw.codemodel.EmrCode;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmrShellNodeConverter extends DefaultNodeConverter{
    private static final Logger log = LoggerFactory.getLogger(EmrShellNodeConverter.class);

    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {
        NodeSingleSpec result = super.convert(workflowNode, existedNode);


        //从Code里面获取配置并删除
        getEmrConfigFromScript(result);

        return result;
    }
    /**
     * Returns null both for empty input and for any text that fails to parse as a JSON object, so
     * callers read null as plain script content.
     */
    public JSONObject parseJson(String jsonString) {
        if (StringUtils.isEmpty(jsonString)){
            return null;
        }
        try {
            return JSONObject.parseObject(jsonString);
        }catch (Exception exception){
            return null;
        }
    }

    /**
     * Non-JSON script content, and JSON content without EMR arguments, is left unchanged. Other
     * JSON content is replaced by the first EMR argument.
     */
    public void getEmrConfigFromScript(NodeSingleSpec spec) {

        // Assumes the spec has a script. The JSON parse only decides whether the content goes on
        // to EmrCode, which parses the same string again.
        JSONObject scriptContent = parseJson(spec.getScript().getContent());
        if (scriptContent == null) {
            return;
        }


        EmrCode emrCode = new EmrCode();
        emrCode.parse(spec.getScript().getContent());
        if (CollectionUtils.isNotEmpty(emrCode.getProperties().getArguments())) {
            spec.getScript().setContent((String)emrCode.getProperties().getArguments().get(0));
        }
    }
}
