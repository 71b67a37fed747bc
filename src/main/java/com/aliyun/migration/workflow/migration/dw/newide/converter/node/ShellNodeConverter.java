package com.aliyun.migration.workflow.migration.dw.newide.converter.node;

import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

public class ShellNodeConverter extends DefaultNodeConverter {

    @Override
    public NodeSingleSpec convert(WorkflowNode workflowNode, NodeSingleSpec existedNode) {

        NodeSingleSpec result = super.convert(workflowNode, existedNode);
        // Rewrites parameter references into positional shell arguments. Example: parameters [a,
        // b] and "echo ${a} $[b]" become "echo $1 $2". The parameters are then renamed "1" and
        // "2". From the tenth on, the reference is braced ("${10}"), as the shell reads "$10" as
        // "$1" then "0".
        if (null != result.getScript() && null != result.getScript().getParameters() && null != result.getScript().getContent()) {
            String scriptContent = result.getScript().getContent();
            for (Integer index = 0; index < result.getScript().getParameters().size(); index++) {
                // Plain-text replacement of the three reference forms. List order decides the
                // position.
                String position = index < 9 ? "$" + String.valueOf(index + 1) : "${" + String.valueOf(index + 1) + "}";
                scriptContent = scriptContent.replace("${" + result.getScript().getParameters().get(index).getName() + "}", position);
                scriptContent = scriptContent.replace("$[" + result.getScript().getParameters().get(index).getName() + "]", position);
                scriptContent = scriptContent.replace("$(" + result.getScript().getParameters().get(index).getName() + ")", position);
                result.getScript().getParameters().get(index).setName(String.valueOf(index + 1));
            }
            result.getScript().setContent(scriptContent);
        }

        return result;
    }
}
