/*
 * Checks DwNewideClient end to end, using one project per test. Specs are built from WorkflowNode
 * fixtures the same way the migration builds them, sent through the client, and read back. The
 * tests cover the ids the project assigns, whether script bodies come back, import job errors,
 * script path clashes, resources and members. Workflow imports run as jobs, so each import test
 * waits for completion before it reads the job log. Resource bytes are read through a separately
 * built SDK Client, which sees the same project the client writes to.
 */
package com.aliyun.migration.workflow.migration.dw.newide.handler;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.NodeMainSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.node.ResourceFileType;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;
import com.aliyun.teaopenapi.models.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/** DwNewideClient against the stand-in DataWorks. */
class ClientTest {
    private final DwNewideClient client = client();
    /**
     * The size assertions below count everything stored in this project, so they hold only while
     * no other test writes to it.
     */
    private final String project = newProject();

    /**
     * Produces CycleWorkflow spec JSON by converting the workflow inside a package that holds only
     * it, with no existing definition (null) to merge into.
     */
    private static String workflowSpec(String id, WorkflowNode... nodes) {
        Workflow workflow = workflow(id, nodes);
        return CycleWorkflowMainSpec.getWorkflowMainSpecJson(
                new WorkflowConverter(pkg(workflow), BwmConfiguration.newDefault(), TYPES).convertWorkflow(workflow, null)).toJSONString();
    }

    /**
     * Node calls take a NodeMainSpec of kind NODE holding one converted node; the node is
     * converted inside a one-node workflow named wf.
     */
    private static String nodeSpec(WorkflowNode node) {
        NodeMainSpec main = new NodeMainSpec();
        main.setKind(ElementKind.NODE);
        main.setSpec(List.of(convert(node, pkg(workflow("wf", node)), "{}")));
        return NodeMainSpec.getNodeMainSpecJson(main).toJSONString();
    }

    @Test
    void importedWorkflowIsListedAndReadBackWithNewIds() {
        String id = client.importWorkflowDefinition(project, workflowSpec("wf", node("n1", "DIDE_SHELL", "echo")));
        // Waits so that the import job has finished before its log is read.
        client.waitingForComplete();

        assertNull(client.getDwNewideAsyncJobLogByElementId(id).getErrorMsg());
        List<CycleWorkflowMainSpec> listed = client.listWorkflowMainSpec(project, false);
        assertEquals(1, listed.size());
        assertEquals(id, listed.get(0).getSpec().getId());
        // Listed without script content, the node gets a numeric project id in place of n1, its
        // output reads p.n1_out, and its script body is left out.
        NodeSingleSpec node = listed.get(0).getSpec().getWorkflows().get(0).getNodes().get(0);
        assertTrue(node.getId().matches("\\d+"));
        assertEquals("p.n1_out", node.getOutputs().getNodeOutputs().get(0).getData());
        assertNull(node.getScript().getContent());
        // Reading a single definition with includeScriptContent true brings the script body echo
        // back.
        CycleWorkflowMainSpec read = CycleWorkflowMainSpec.getWorkflowMainSpec(
                client.getWorkflowDefinition(project, id, true).getBody().getWorkflowDefinition().getSpec());
        assertEquals(id, read.getSpec().getWorkflows().get(0).getId());
        assertEquals("echo", read.getSpec().getWorkflows().get(0).getNodes().get(0).getScript().getContent());
        // An id the project doesn't hold throws rather than giving null.
        assertThrows(RuntimeException.class, () -> client.getWorkflowDefinition(project, "404", false));
    }

    @Test
    void aFailedImportJobKeepsItsError() {
        client.importWorkflowDefinition(project, workflowSpec("wf"));
        Workflow other = workflow("other");
        // Renamed to wf, this second workflow asks for the script path the first one already has.
        other.setWorkflowName("wf");
        String spec = CycleWorkflowMainSpec.getWorkflowMainSpecJson(new WorkflowConverter(pkg(other),
                BwmConfiguration.newDefault(), TYPES).convertWorkflow(other, null)).toJSONString();
        // The clashing import still returns an id; the failure shows only in its job log.
        String id = client.importWorkflowDefinition(project, spec);
        client.waitingForComplete();

        assertTrue(client.getDwNewideAsyncJobLogByElementId(id).getErrorMsg().contains("script path wf"));
        // The failed job leaves only the first workflow in the project.
        assertEquals(1, client.listWorkflowMainSpec(project, false).size());
        // Text that isn't JSON throws at once instead of yielding a failed job.
        assertThrows(RuntimeException.class, () -> client.importWorkflowDefinition(project, "{not json"));
    }

    @Test
    void standaloneNodesAreCreatedUpdatedAndRefusedOnATakenPath() {
        // A null container makes the node standalone.
        String id = client.createNode(project, null, nodeSpec(node("n1", "DIDE_SHELL", "echo 1")));
        WorkflowNode changed = node("n1", "DIDE_SHELL", "echo 2");

        // updateNode answers with a boolean: true for the node just made, and false for an unknown
        // id rather than an exception. A second node on n1's path gets null instead of an id.
        assertTrue(client.updateNode(project, id, nodeSpec(changed)));
        assertNull(client.createManualNode(project, null, nodeSpec(node("n1", "PYTHON", ""))));
        assertFalse(client.updateNode(project, "404", nodeSpec(changed)));
        List<NodeSingleSpec> nodes = client.getSingleNodeSpecs(project);
        assertEquals(1, nodes.size());
        assertEquals(id, nodes.get(0).getId());
        // Only one node is stored, and it holds the updated script.
        assertEquals("echo 2", nodes.get(0).getScript().getContent());
    }

    @Test
    void resourcesAreCreatedThenUpdated(@TempDir Path dir) throws Exception {
        File file = dir.resolve("a.jar").toFile();
        Files.writeString(file.toPath(), "v1");
        String id = client.createResource(project, "a.jar", "res/a.jar", ResourceFileType.of("JAR"), file);
        // Rewritten after creation so that the update below has new bytes to send.
        Files.writeString(file.toPath(), "v2");

        // Resources are keyed by the path they were created under.
        assertEquals(Map.of("res/a.jar", id), client.listResourcePathId(project));
        String spec = client.getResourceDetail(project, id);
        // Created with type JAR, the resource's type reads back as lowercase jar.
        assertEquals("jar", JSONObject.parseObject(spec).getJSONArray("spec").getJSONObject(0).getString("type"));
        client.updateResource(project, id, spec, file);
        // A separately built SDK Client reads the stored bytes, which must now be v2.
        assertEquals("v2", new String(new Client(new Config()).getResourceContent(project, id)));
        // A second resource on res/a.jar is refused with an exception.
        assertThrows(RuntimeException.class, () -> client.createResource(project, "b", "res/a.jar", ResourceFileType.FILE, file));
    }

    @Test
    void membersAreThoseOfTheProjectFile() throws Exception {
        String folder = System.getenv("DATAWORKS_STANDIN_DIR");
        // Skipped unless the project folder variable is set, since members come from the project's
        // JSON file in that folder.
        Assumptions.assumeTrue(folder != null, "the stand-in keeps projects in a folder");
        Files.createDirectories(Path.of(folder));
        // A members array written straight into the file is what listProjectMemberId returns, in
        // the same order.
        Files.writeString(Path.of(folder, project + ".json"), "{\"members\":[\"u1\",\"u2\"]}");

        assertEquals(List.of("u1", "u2"), client.listProjectMemberId(project));
    }
}
