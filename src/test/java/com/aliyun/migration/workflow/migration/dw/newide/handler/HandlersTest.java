/*
 * Drives the migration's submitters, WorkflowSubmiter and SingleNodeSubmiter, and DwNewideWriter
 * against a fresh project through DwNewideClient. Each test then checks both the StatisticOp left
 * in the TaskContext and what the project holds afterwards. Several tests import twice, or change
 * an existing definition, to show that the second pass updates what is already stored rather than
 * adding duplicates. Imports write target ids back into the package, so calling() builds a new
 * package for every run. Writer tests add a writer datasource that points at this test's project
 * under a chosen project name.
 */
package com.aliyun.migration.workflow.migration.dw.newide.handler;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponseBody;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.StatisticOp;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.common.utils.DwNewideClient;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;
import com.aliyun.migration.workflow.migration.dw.newide.module.DwNewideWriter;
import com.aliyun.teaopenapi.models.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

/** The submitters and the writer's upload, through the client as the writer joins them. */
class HandlersTest {
    private final DwNewideClient client = client();
    /**
     * Fresh per test instance; the list sizes asserted below count everything in this project.
     */
    private final String project = newProject();

    /**
     * Carries only an empty conf and the package; each run's statistics are read back from this
     * context.
     */
    private TaskContext context(WorkflowProjectPackage pkg) {
        TaskContext context = new TaskContext();
        context.setBwmConfiguration("{\"conf\":{}}");
        context.setWorkflowProjectPackage(pkg);
        return context;
    }

    /** A context for the writer, whose own project is this test's project under the name given. */
    private TaskContext writerContext(WorkflowProjectPackage pkg, String projectName) {
        TaskContext context = context(pkg);
        Datasource datasource = new Datasource();
        // project_name differs from project_id: it is the prefix node outputs get, as
        // p.10to120_out and sales.sell_out show below.
        datasource.getProperties().putAll(Map.of("endpoint", ENDPOINT, "project_id", project, "project_name", projectName));
        context.setWriterDatasource(datasource);
        return context;
    }

    /** main calls child as a sub-process and traverses body; read anew for every run. */
    private WorkflowProjectPackage calling() {
        // main has a sub-process node whose script names child and a traverse node whose script
        // names body; child and body each hold one shell node.
        WorkflowProjectPackage pkg = pkg(workflow("main", node("n1", "DIDE_SHELL", "echo"),
                node("sp", "SUB_PROCESS", "child"), node("fe", "CONTROLLER_TRAVERSE", "body")),
                workflow("child", node("c1", "DIDE_SHELL", "echo")), workflow("body", node("b1", "DIDE_SHELL", "echo")));
        // Every workflow and node is tied to this test's project id.
        pkg.getWorkflowList().forEach(wf -> {
            wf.setProjectId(project);
            wf.getWorkflowNodes().forEach(node -> node.setProjectId(project));
        });
        return pkg;
    }

    private Workflow named(WorkflowProjectPackage pkg, String id) {
        // Looks up by source workflow id and throws if none matches.
        return pkg.getWorkflowList().stream().filter(wf -> wf.getWorkflowId().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Runs one WorkflowSubmiter pass on a fresh context and returns that pass's statistics;
     * crazyMode is passed straight through.
     */
    private StatisticOp importWorkflows(WorkflowProjectPackage pkg, boolean crazyMode) {
        TaskContext context = context(pkg);
        new WorkflowSubmiter(pkg, context, TYPES, client, crazyMode).importWorkflows();
        return context.getStatisticOp();
    }

    private CycleWorkflowSingleSpec stored(String id) {
        // Reads a definition back with script content and returns its first workflow.
        return CycleWorkflowMainSpec.getWorkflowMainSpec(client.getWorkflowDefinition(project, id, true)
                .getBody().getWorkflowDefinition().getSpec()).getSpec().getWorkflows().get(0);
    }

    @Test
    void workflowsAreCreatedThenUpdatedByPath() {
        WorkflowProjectPackage first = calling();
        StatisticOp created = importWorkflows(first, false);

        // Three workflows are counted, yet only child and main succeed as workflows, child first;
        // body appears only inside fe, and b1 is not among the node successes.
        assertEquals(3, created.getWorkflowTotal());
        assertEquals(List.of("child", "main"), created.getWorkflowSuccess());
        assertEquals(List.of("c1", "n1", "sp", "fe"), created.getWorkflowNodeSuccess());
        assertTrue(created.getWorkflowFailure().isEmpty());
        // getTWorkflowId is the id the import stored the workflow under, written back into the
        // package.
        String childId = named(first, "child").getTWorkflowId();
        String mainId = named(first, "main").getTWorkflowId();
        // The called workflow child is stored as citable, with trigger type None.
        assertTrue(stored(childId).getCitable());
        assertEquals("None", stored(childId).getTrigger().getType());
        // The sub-process node points at child's target id, not at its source id.
        NodeSingleSpec subprocess = stored(mainId).getNodes().stream().filter(n -> n.getSubflow() != null).findFirst().orElseThrow();
        assertEquals(childId, subprocess.getSubflow().getId());
        // The traverse node carries body's node b1 inside its foreach.
        assertEquals("b1", stored(mainId).getNodes().stream().filter(n -> n.getForeach() != null).findFirst()
                .orElseThrow().getForeach().getNodes().get(0).getName());

        // A new copy of the same package, imported again, must match what is stored: main keeps
        // its target id, its nodes keep theirs, and the project still holds two workflows.
        WorkflowProjectPackage second = calling();
        StatisticOp updated = importWorkflows(second, false);

        assertEquals(List.of("child", "main"), updated.getWorkflowSuccess());
        assertEquals(mainId, named(second, "main").getTWorkflowId());
        assertEquals(named(first, "main").getWorkflowNodes().stream().map(WorkflowNode::getTNodeId).collect(Collectors.toList()),
                named(second, "main").getWorkflowNodes().stream().map(WorkflowNode::getTNodeId).collect(Collectors.toList()));
        assertEquals(2, client.listWorkflowMainSpec(project, false).size());
    }

    @Test
    void workflowSplitAcrossTwoProjectsIsImportedInEach() {
        // This second project receives the node whose project name is finance, through the
        // project.mapping entry below.
        String finance = newProject();
        WorkflowNode book = node("book", "DIDE_SHELL", "echo book");
        book.setProjectName("finance");
        Workflow sales = workflow("wf_sales", node("sell", "DIDE_SHELL", "echo sell"), book);
        // The edge from sell to book crosses projects, so book's input has to name the output of
        // sell in sales.
        sales.getNodeRelations().add(relation("sell", "book", RelationPackage.ReType.NODE));
        TaskContext context = writerContext(pkg(sales), "sales");
        // Maps the source project finance to the second project's id and name.
        context.setBwmConfiguration("{\"conf\":{},\"project.mapping\":[{\"source\":\"finance\","
                + "\"targetProjectId\":\"" + finance + "\",\"targetProjectName\":\"finance\"}]}");

        // Runs init and then write, the writer's whole path.
        new DwNewideWriter().init(context).write();

        StatisticOp statistic = context.getStatisticOp();
        // The split workflow is counted once for each project it lands in.
        assertEquals(List.of("wf_sales", "wf_sales"), statistic.getWorkflowSuccess());
        // Compared after sorting, so the order in which the two projects are written doesn't
        // matter.
        assertEquals(List.of("book", "sell"), statistic.getWorkflowNodeSuccess().stream().sorted().collect(Collectors.toList()));
        assertTrue(statistic.getWorkflowNodeFailure().isEmpty());
        List<NodeSingleSpec> salesNodes = client.listWorkflowMainSpec(project, false).get(0).getSpec().getWorkflows().get(0).getNodes();
        List<NodeSingleSpec> financeNodes = client.listWorkflowMainSpec(finance, false).get(0).getSpec().getWorkflows().get(0).getNodes();
        assertEquals(List.of("sell"), salesNodes.stream().map(NodeSingleSpec::getName).collect(Collectors.toList()));
        assertEquals(List.of("book"), financeNodes.stream().map(NodeSingleSpec::getName).collect(Collectors.toList()));
        // book's input is sell's output under the sales project name: sales.sell_out.
        assertEquals("sales.sell_out", financeNodes.get(0).getInputs().getNodeOutputs().get(0).getData());
    }

    @Test
    void writerInitKeepsANodesOwnTriggerAndEachBranchOutput() {
        // The branch script lists each branch's output under the source prefix x; the target
        // project name here is p.
        WorkflowNode branch = node("10", "CONTROLLER_BRANCH",
                "[{\"nodeoutput\":\"x.10to20_out\"},{\"nodeoutput\":\"x.10to120_out\"}]");
        WorkflowNode own = node("20", "DIDE_SHELL", "echo");
        // This node's own trigger, 05:00, differs from the workflow's 02:00 trigger and must
        // survive.
        own.setTrigger(trigger("Scheduler", "0 0 5 * * ?"));
        Workflow workflow = workflow("wf", branch, own, node("120", "DIDE_SHELL", "echo"));
        workflow.setTriggers(List.of(trigger("Scheduler", "0 0 2 * * ?")));
        workflow.getNodeRelations().addAll(List.of(relation("10", "20", RelationPackage.ReType.NODE),
                relation("10", "120", RelationPackage.ReType.NODE)));

        // init alone, without write, already rewrites the nodes in place.
        new DwNewideWriter().init(writerContext(pkg(workflow), "p"));

        assertEquals("0 0 5 * * ?", own.getTrigger().getCron());
        // Node 20's parent is the branch output 10to20 under the target name p, without the _out
        // suffix.
        assertEquals(List.of("p.10to20"), own.getParentTargetIds());
        // The second branch entry is renamed from x.10to120_out to p.10to120_out.
        assertEquals("p.10to120_out", JSONArray.parseArray(branch.getScript()).getJSONObject(1).getString("nodeoutput"));
    }

    @Test
    void crazyModeImportsWithoutChecking() {
        WorkflowProjectPackage pkg = calling();
        // With crazyMode true the import still stores main, but records no workflow success.
        StatisticOp statistic = importWorkflows(pkg, true);

        assertTrue(statistic.getWorkflowSuccess().isEmpty());
        assertEquals("main", stored(named(pkg, "main").getTWorkflowId()).getName());
    }

    @Test
    void standaloneNodesAreCreatedThenUpdated() {
        // Two runs: the second must update the two nodes made by the first, not add more, and
        // carry the new script echo 1.
        for (int run = 0; run < 2; run++) {
            WorkflowNode scheduled = node("s1", "DIDE_SHELL", "echo " + run);
            scheduled.setTrigger(trigger("Scheduler", "0 0 1 * * ?"));
            WorkflowNode manual = node("m1", "PYTHON", "print(1)");
            manual.setTrigger(trigger("Manual", null));
            Workflow business = workflow("biz", scheduled, manual);
            // The business workflow's nodes are imported by SingleNodeSubmiter and read back as
            // standalone nodes.
            business.setIsBusiness(true);
            business.getWorkflowNodes().forEach(node -> node.setProjectId(project));
            TaskContext context = context(pkg(business));

            new SingleNodeSubmiter(context.getWorkflowProjectPackage(), context, TYPES, client, false).importSingleNodes();

            assertEquals(List.of("s1_s1", "m1_m1"), context.getStatisticOp().getWorkflowNodeSuccess());
            List<NodeSingleSpec> nodes = client.getSingleNodeSpecs(project);
            assertEquals(2, nodes.size());
            // Indexes follow creation order, s1 then m1, which the update keeps.
            assertEquals("echo " + run, nodes.get(0).getScript().getContent());
            // The script path joins the business workflow's name and the node's name: biz/s1.
            assertEquals("biz/s1", nodes.get(0).getScript().getPath());
            // The manual node keeps its Manual trigger.
            assertEquals("Manual", nodes.get(1).getTrigger().getType());
        }
    }

    @Test
    void resourcesAreUploadedThenUpdatedAndMissingFilesSkipped(@TempDir Path dir) throws Exception {
        Path local = dir.resolve("a.sh");
        Files.writeString(local, "v1");
        List<WorkflowFileResource> files = new ArrayList<>();
        // One file exists and one path points at nothing; the missing one must be skipped.
        for (String path : List.of(local.toString(), dir.resolve("missing.sh").toString())) {
            WorkflowFileResource file = new WorkflowFileResource();
            file.setName(Path.of(path).getFileName().toString());
            // The folder /res becomes the res/ prefix of the stored path.
            file.setFolder("/res");
            file.setPath(path);
            file.setProjectId(project);
            files.add(file);
        }
        WorkflowProjectPackage pkg = pkg();
        pkg.setFiles(files);
        // init links the writer to this project through the datasource.
        DwNewideWriter writer = (DwNewideWriter) new DwNewideWriter().init(writerContext(pkg, "p"));

        // Uploads twice with new content in between; the second upload finds res/a.sh and updates
        // it in place.
        writer.UploadResource(pkg);
        Files.writeString(local, "v2");
        writer.UploadResource(pkg);

        Map<String, String> resources = client.listResourcePathId(project);
        // Only a.sh is stored, so missing.sh was skipped without failing the upload.
        assertEquals(List.of("res/a.sh"), new ArrayList<>(resources.keySet()));
        assertEquals("v2", new String(new Client(new Config()).getResourceContent(project, resources.get("res/a.sh"))));
    }

    @Test
    void updateWorkflowUpdatesKnownNodesAndCreatesNewOnes() {
        Workflow workflow = workflow("wf", node("n1", "DIDE_SHELL", "echo"));
        workflow.setProjectId(project);
        // Importing wf first gives existing, a stored workflow holding n1.
        importWorkflows(pkg(workflow), false);
        CycleWorkflowSingleSpec existing = client.listWorkflowMainSpec(project, false).get(0).getSpec().getWorkflows().get(0);
        workflow.getWorkflowNodes().add(node("n2", "DIDE_SHELL", "echo 2"));
        WorkflowProjectPackage pkg = pkg(workflow);
        // Converted against existing, n1 matches its stored node while n2 is new.
        CycleWorkflowSingleSpec changed = new WorkflowConverter(pkg, BwmConfiguration.newDefault(), TYPES)
                .convertWorkflow(workflow, existing).getSpec().getWorkflows().get(0);
        TaskContext context = context(pkg);

        // updateWorkflow is called directly with the new and the stored definitions.
        new WorkflowSubmiter(pkg, context, TYPES, client, false).updateWorkflow(workflow, changed, existing);

        assertEquals(List.of("wf"), context.getStatisticOp().getWorkflowSuccess());
        assertEquals(List.of("n1", "n2"), context.getStatisticOp().getWorkflowNodeSuccess());
        // Both nodes now sit in the stored workflow.
        assertEquals(2, stored(existing.getId()).getNodes().size());
    }

    @Test
    void manualWorkflowIsReadBackInTheCycleForm() {
        Workflow manual = workflow("wf", node("n1", "DIDE_SHELL", "echo"));
        manual.setProjectId(project);
        // With a Manual trigger, the definition is stored with kind ManualWorkflow.
        manual.setTriggers(List.of(trigger("Manual", null)));
        WorkflowProjectPackage pkg = pkg(manual);

        assertEquals(List.of("wf"), importWorkflows(pkg, false).getWorkflowSuccess());
        GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition definition =
                client.getWorkflowDefinition(project, manual.getTWorkflowId(), false).getBody().getWorkflowDefinition();
        assertEquals("ManualWorkflow", JSONObject.parseObject(definition.getSpec()).getString("kind"));
        WorkflowSubmiter submiter = new WorkflowSubmiter(pkg, context(pkg), TYPES, client, false);
        // getWorkflowWithSpec turns it into the cycle form, keeping the Manual trigger.
        assertEquals("Manual", submiter.getWorkflowWithSpec(definition).getSpec().getWorkflows().get(0).getTrigger().getType());
        // A spec of another kind, or a blank one, gives null rather than throwing.
        definition.setSpec("{\"kind\":\"Node\"}");
        assertNull(submiter.getWorkflowWithSpec(definition));
        definition.setSpec(" ");
        assertNull(submiter.getWorkflowWithSpec(definition));
    }

    @Test
    void workflowCarryingASpecIsImportedFromIt() {
        // Each run converts the workflow beforehand, so the import works from the spec it carries;
        // the second run replaces the first.
        for (int run = 0; run < 2; run++) {
            Workflow workflow = workflow("mx", node("n1", "DIDE_SHELL", "echo " + run));
            workflow.setProjectId(project);
            WorkflowProjectPackage pkg = pkg(workflow);
            new WorkflowConverter(pkg, BwmConfiguration.newDefault(), TYPES).convertSingleWorkflow(workflow, null);

            assertEquals(List.of("mx"), importWorkflows(pkg, false).getWorkflowSuccess());
        }
        // Listed with script content, so the node body can be compared: one workflow, holding the
        // second run's echo 1.
        List<CycleWorkflowMainSpec> listed = client.listWorkflowMainSpec(project, true);
        assertEquals(1, listed.size());
        assertEquals("echo 1", listed.get(0).getSpec().getWorkflows().get(0).getNodes().get(0).getScript().getContent());
    }
}
