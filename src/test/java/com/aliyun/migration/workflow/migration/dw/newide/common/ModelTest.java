/*
 * Checks three pieces of the model layer. The first is how a configuration value is chosen among
 * the configured entry, the node's own value and a default. The second is a full round trip of a
 * workflow through its spec JSON text and back into the package model. The third is conversion of
 * a file on disk into a resource spec.
 */
package com.aliyun.migration.workflow.migration.dw.newide.common;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.dw.newide.converter.resource.ResourceFileConverter;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

class ModelTest {

    @Test
    void configurationComesFirstThenTheNodeThenTheDefault() {
        BwmConfiguration conf = BwmConfiguration.from("{\"auto.rerun.times\":\"5\",\"bad\":\"abc\"}");
        // The arguments are key, node value, default, target type and error code. "5" is present,
        // so it wins over node value 2 and default 3 and is parsed into the Integer 5.
        assertEquals(5, conf.getValue("auto.rerun.times", 2, 3, Integer.class, BwmServiceErrorCode.CONFIG_ERROR));
        // The key is absent, so the node value 2 is used.
        assertEquals(2, conf.getValue("other", 2, 3, Integer.class, BwmServiceErrorCode.CONFIG_ERROR));
        // The key is absent and the node value is null, so the default 3 is used.
        assertEquals(3, conf.getValue("other", null, 3, Integer.class, BwmServiceErrorCode.CONFIG_ERROR));
        // "abc" cannot become an Integer, so the lookup throws instead of falling back to the node
        // value or the default.
        BwmException e = assertThrows(BwmException.class,
                () -> conf.getValue("bad", 1, 1, Integer.class, BwmServiceErrorCode.CONFIG_ERROR));
        assertEquals(BwmServiceErrorCode.CONFIG_ERROR, e.getErrorCode());
    }

    @Test
    void specsReadBackIntoThePackageModel() {
        WorkflowNode node = node("n1", "ODPS_SQL", "select 1");
        node.setOwner("u1");
        node.setParamMap(map("a", "1"));
        node.setTrigger(trigger("Scheduler", "0 0 3 * * ?"));
        node.getTrigger().setStartTime(LocalDateTime.of(2024, 5, 6, 7, 8, 9));
        node.getTrigger().setTimezone(ZoneId.of("Asia/Shanghai"));
        node.setRuntimeResource(new java.util.HashMap<>(java.util.Map.of("resource.group.identifier", "rg")));
        // Values of three kinds (String, int, boolean) are set so that the read-back can show each
        // kind survives the text form.
        node.getCustomProperties().putAll(map("datasource", "ds", "rerun.mode", 0, "startImmediately", true));
        Workflow workflow = workflow("wf", node);
        workflow.setOwner("u1");
        workflow.setTriggers(List.of(node.getTrigger()));
        workflow.setParamMap(map("w", "x"));

        // A null second argument means there is no existing spec to reuse.
        CycleWorkflowMainSpec spec = new WorkflowConverter(pkg(workflow), BwmConfiguration.newDefault(), TYPES)
                .convertWorkflow(workflow, null);
        // The spec is serialized to a JSON string and parsed again, so the assertions below cover
        // only what survives the text form.
        CycleWorkflowMainSpec read = CycleWorkflowMainSpec.getWorkflowMainSpec(
                CycleWorkflowMainSpec.getWorkflowMainSpecJson(spec).toJSONString());

        Workflow back = CycleWorkflowMainSpec.getWorkflowList(read).get(0);
        assertEquals("wf", back.getWorkflowId());
        assertEquals("u1", back.getOwner());
        assertEquals(map("w", "x"), back.getParamMap());
        assertEquals(node.getTrigger().getStartTime(), back.getTriggers().get(0).getStartTime());
        // instance.mode was never set on the workflow; "T_PLUS_1" appears on read-back as a value
        // added during conversion.
        assertEquals("T_PLUS_1", back.getCustomProperties().get("instance.mode"));
        WorkflowNode nodeBack = NodeSingleSpec.getWorkflowNode(read.getSpec().getWorkflows().get(0).getNodes().get(0));
        assertEquals("n1", nodeBack.getNodeId());
        assertEquals("u1", nodeBack.getOwner());
        assertEquals(map("a", "1"), nodeBack.getParamMap());
        // The trigger was "0 0 3 * * ?"; conversion pads each field to two digits.
        assertEquals("00 00 03 * * ?", nodeBack.getTrigger().getCron());
        assertEquals(ZoneId.of("Asia/Shanghai"), nodeBack.getTrigger().getTimezone());
        assertEquals("rg", nodeBack.getRuntimeResource().get("resource.group.identifier"));
        // State was never set on the node; NORMAL is what conversion writes by default.
        assertEquals(WorkflowNode.State.NORMAL, nodeBack.getState());
        assertEquals(0, nodeBack.getCustomProperties().get("rerun.mode"));
        assertEquals(true, nodeBack.getCustomProperties().get("startImmediately"));
        assertEquals("ds", nodeBack.getCustomProperties().get("datasource"));
    }

    @Test
    void resourceFileBecomesAResourceSpec(@TempDir Path dir) throws Exception {
        File file = dir.resolve("a.txt").toFile();
        Files.writeString(file.toPath(), "hello");
        WorkflowFileResource resource = new WorkflowFileResource();
        resource.setName("a.txt");
        resource.setFolder("/res/");
        resource.setPath(file.getPath());
        resource.setFileType("file");
        ResourceFileConverter converter = new ResourceFileConverter();
        // This converter reads its settings nested under a "conf" key, unlike the top-level keys
        // used in the configuration test above.
        converter.setConf(BwmConfiguration.from("{\"conf\":{\"resource.group.identifier\":\"rg\",\"resource.datasource.name\":\"emr_ds\"}}"));

        // convert returns a JSON string whose "spec" array holds the resource entry.
        JSONObject main = JSONObject.parseObject(converter.convert(resource, "r1"));
        JSONObject spec = main.getJSONArray("spec").getJSONObject(0);
        assertEquals("Resource", main.getString("kind"));
        assertEquals("r1", spec.getString("id"));
        // The leading slash of folder "/res/" is dropped before the name is appended, giving
        // "res/a.txt". The content is the text read from the file.
        assertEquals("res/a.txt", spec.getJSONObject("script").getString("path"));
        assertEquals("hello", spec.getJSONObject("script").getString("content"));
        assertEquals("rg", spec.getJSONObject("runtimeResource").getString("resourceGroup"));
        assertEquals("emr_ds", spec.getJSONObject("datasource").getString("name"));

        // Pointing at a file that does not exist makes conversion throw IllegalStateException.
        resource.setPath(dir.resolve("missing").toString());
        assertThrows(IllegalStateException.class, () -> converter.convert(resource, "r1"));
    }
}
