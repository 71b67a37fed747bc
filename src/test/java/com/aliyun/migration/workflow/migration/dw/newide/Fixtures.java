/*
 * Static helpers that build the in-memory migration model the converter tests feed in. They create
 * nodes and workflows, all tagged with project id "1" and project name "p", plus relations,
 * triggers, packages and loose key-value maps. workflow() stamps its own id and name onto every
 * node passed to it, so nodes are built first and then handed in. convert() is the entry most
 * tests use: it picks a converter through the factory and runs the node with a configuration
 * parsed from a JSON string and the shared TYPES table.
 */
package com.aliyun.migration.workflow.migration.dw.newide;

import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.spec.domain.dataworks.node.DataWorksNodeTypeUtils;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowTrigger;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.DwNewideConvertFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Builds package objects for the tests, in project "p". */
public class Fixtures {
    /**
     * Type table built with the no-argument constructor and shared by every test here; tests that
     * need other codes build their own table and pass it directly to the factory.
     */
    public static final DataWorksNodeTypeUtils TYPES = new DataWorksNodeTypeUtils();

    /**
     * Seeded with the current time in milliseconds, so ids keep increasing within a run and are
     * unlikely to repeat across runs. incrementAndGet is atomic, so parallel callers each receive
     * a distinct value.
     */
    private static final AtomicLong PROJECTS = new AtomicLong(System.currentTimeMillis());

    public static final String ENDPOINT = "dataworks.cn-shanghai.aliyuncs.com";

    /** A project id no other test uses. */
    public static String newProject() {
        return String.valueOf(PROJECTS.incrementAndGet());
    }

    /** A client of the stand-in DataWorks, not paced. */
    public static DwNewideClient client() {
        DwNewideClient client = new DwNewideClient("ak", "sk", null, ENDPOINT, "cn-shanghai");
        client.qpsControl(100000);
        return client;
    }

    /**
     * The id doubles as the node name. Custom properties and parent ids start as fresh mutable
     * collections because tests add to them in place.
     */
    public static WorkflowNode node(String id, String type, String script) {
        WorkflowNode node = new WorkflowNode();
        node.setNodeId(id);
        node.setNodeName(id);
        node.setNodeType(type);
        node.setScript(script);
        node.setProjectId("1");
        // Project name "p" is the prefix that shows up in converted output names such as
        // "p.n1_out".
        node.setProjectName("p");
        node.setCustomProperties(new HashMap<>());
        node.setParentTargetIds(new ArrayList<>());
        return node;
    }

    public static Workflow workflow(String id, WorkflowNode... nodes) {
        Workflow workflow = new Workflow();
        workflow.setWorkflowId(id);
        workflow.setWorkflowName(id);
        workflow.setProjectId("1");
        workflow.setProjectName("p");
        // List.of is immutable, so it is copied into an ArrayList. The relations list is also
        // mutable because tests append to it after building the workflow.
        workflow.setWorkflowNodes(new ArrayList<>(List.of(nodes)));
        workflow.setNodeRelations(new ArrayList<>());
        // A node passed to two workflows keeps the id and name of the last one built.
        for (WorkflowNode node : nodes) {
            node.setWorkflowId(id);
            node.setWorkflowName(id);
        }
        return workflow;
    }

    public static RelationPackage relation(String from, String to, RelationPackage.ReType type) {
        return new RelationPackage(from, to, type);
    }

    public static WorkflowTrigger trigger(String type, String cron) {
        WorkflowTrigger trigger = new WorkflowTrigger();
        trigger.setType(type);
        trigger.setCron(cron);
        return trigger;
    }

    public static WorkflowProjectPackage pkg(Workflow... workflows) {
        WorkflowProjectPackage pkg = new WorkflowProjectPackage();
        // Copied into a mutable list for the same reason as the node list in workflow().
        pkg.setWorkflowList(new ArrayList<>(List.of(workflows)));
        return pkg;
    }

    /**
     * Arguments are read as key/value pairs: even positions are cast to String keys, odd positions
     * are values. For example, map("a", "1", "b", 2) gives {a=1, b=2}. An odd count fails on the
     * missing value, a non-String key fails the cast, and a repeated key keeps its last value.
     * Because the result is a HashMap, argument order is not kept.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Converts the node as the writer does: the converter the factory builds for its type. */
    public static NodeSingleSpec convert(WorkflowNode node, WorkflowProjectPackage pkg, String conf) {
        // The configuration string is parsed on every call, so each test chooses its own settings;
        // "{}" leaves everything at defaults.
        return DwNewideConvertFactory.buildConvert(node.getNodeType(), pkg, BwmConfiguration.from(conf), TYPES)
                .convert(node, null);
    }
}
