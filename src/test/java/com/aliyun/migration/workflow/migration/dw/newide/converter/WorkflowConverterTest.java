/*
 * Checks WorkflowConverter against target specs that may already exist. The cases cover reusing
 * existing workflow and node ids, manual workflows, rebuilding a workflow for Mx from an existing
 * spec, matching existing nodes to source nodes in both directions, and normalizing cron
 * expressions and paths. existingNode models a node already in the target, identified by its id
 * and a single output name.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter;

import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.output.NodeOutputSpec;
import com.aliyun.migration.spec.domain.dataworks.common.output.OutputBatchSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.dw.newide.converter.workflow.WorkflowConverter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

class WorkflowConverterTest {

    static NodeSingleSpec existingNode(String id, String output) {
        NodeSingleSpec node = new NodeSingleSpec();
        node.setId(id);
        node.setOutputs(new OutputBatchSpec());
        NodeOutputSpec nodeOutput = new NodeOutputSpec();
        nodeOutput.setData(output);
        node.getOutputs().setNodeOutputs(List.of(nodeOutput));
        return node;
    }

    static WorkflowConverter converter(Workflow... workflows) {
        // The configuration has an empty "conf" object, so every setting takes its default.
        return new WorkflowConverter(pkg(workflows), BwmConfiguration.from("{\"conf\":{}}"), TYPES);
    }

    @Test
    void cyclicWorkflowReusesTheExistingSpec() {
        WorkflowNode node = node("n1", "DIDE_SHELL", "echo");
        node.getParentTargetIds().add("p.n0");
        Workflow workflow = workflow("wf", node);
        // The leading slash of the category is dropped in the script path ("dir/wf").
        workflow.setCategoryValue("/dir/wf");
        workflow.setTriggers(List.of(trigger("Scheduler", "0 0 2 * * ?")));
        // The workflow-level parentTargetIds become dependencies of the workflow flow as a whole.
        workflow.setCustomProperties(map("parentTargetIds", new ArrayList<>(List.of("q.up"))));
        CycleWorkflowSingleSpec existing = new CycleWorkflowSingleSpec();
        existing.setId("777");
        existing.setOwner("owner1");
        // This existing node's output "p.n1_out" matches node n1, which is how id 888 gets reused.
        existing.setNodes(List.of(existingNode("888", "p.n1_out")));

        CycleWorkflowMainSpec spec = converter(workflow).convertWorkflow(workflow, existing);

        CycleWorkflowSingleSpec single = spec.getSpec().getWorkflows().get(0);
        assertEquals(ElementKind.CYCLE_WORKFLOW, spec.getKind());
        assertEquals("777", single.getId());
        // The reused id is also written back onto the source workflow, so the input object is
        // changed.
        assertEquals("777", workflow.getTWorkflowId());
        assertEquals("owner1", single.getOwner());
        assertEquals("dir/wf", single.getScript().getPath());
        assertEquals("00 00 02 * * ?", single.getTrigger().getCron());
        // The workflow's own output is built from project "p" and its id as "p.wf_out".
        assertEquals("p.wf_out", single.getOutputs().getNodeOutputs().get(0).getData());
        assertEquals("888", single.getNodes().get(0).getId());
        assertEquals("888", single.getDependencies().get(0).getNodeId());
        // Dependencies are keyed by the reused node id 888, and the parent "p.n0" becomes
        // "p.n0_out".
        assertEquals("p.n0_out", single.getDependencies().get(0).getDepends().get(0).getOutput());
        assertEquals("q.up_out", spec.getSpec().getFlow().get(0).getDepends().get(0).getOutput());
        // The converted spec is stored on the workflow under the "spec" custom property.
        assertTrue(workflow.getCustomProperties().containsKey("spec"));
    }

    @Test
    void manualWorkflowIsAManualSpec() {
        Workflow workflow = workflow("wf", node("n1", "DIDE_SHELL", "echo"));
        // A trigger of type "manual" with no cron makes the whole workflow a manual one.
        workflow.setTriggers(List.of(trigger("manual", null)));

        CycleWorkflowMainSpec spec = converter(workflow).convertWorkflow(workflow, null);

        assertEquals(ElementKind.MANUAL_WORKFLOW, spec.getKind());
        assertEquals("Manual", spec.getSpec().getWorkflows().get(0).getTrigger().getType());
        assertEquals("MANUAL_WORKFLOW", spec.getSpec().getWorkflows().get(0).getScript().getRuntime().get("command"));
        // With no existing spec, the workflow keeps its source id.
        assertEquals("wf", spec.getSpec().getWorkflows().get(0).getId());
    }

    @Test
    void mxWorkflowIsRebuiltFromItsStoredSpec() {
        WorkflowNode node = node("n1", "DIDE_SHELL", "echo old");
        Workflow workflow = workflow("wf", node);
        WorkflowConverter converter = converter(workflow);
        // convertSingleWorkflow runs before the script changes; its return value is not used.
        converter.convertSingleWorkflow(workflow, null);
        node.setScript("echo new");
        CycleWorkflowSingleSpec existing = new CycleWorkflowSingleSpec();
        existing.setId("555");
        // The existing node's output here is "wf.n1", not the "p.n1_out" form, and it is still
        // matched to n1.
        existing.setNodes(List.of(existingNode("666", "wf.n1")));

        CycleWorkflowMainSpec spec = converter.convertWorkflow4Mx(workflow, existing);

        CycleWorkflowSingleSpec single = spec.getSpec().getWorkflows().get(0);
        assertEquals("555", single.getId());
        assertEquals("666", single.getNodes().get(0).getId());
        // The Mx conversion carries the script as it stands after the change.
        assertEquals("echo new", single.getNodes().get(0).getScript().getContent());
        // The matched existing id is written back onto the source node.
        assertEquals("666", node.getTNodeId());
    }

    @Test
    void existingNodesAreFoundByStoredSpecOrOutputAndBack() {
        WorkflowNode node = node("n1", "DIDE_SHELL", "echo");
        NodeSingleSpec byOutput = existingNode("900", "p.n1_out");
        // The first candidate's output "p.x_out" does not match, so the candidate whose output is
        // "p.n1_out" is returned.
        assertSame(byOutput, WorkflowConverter.findExistedNode(node, List.of(existingNode("901", "p.x_out"), byOutput)));

        node.getCustomProperties().put("spec", NodeSingleSpec.getNodeSingleSpecJson(existingNode("n1", "old.n1_out")).toJSONString());
        NodeSingleSpec byStoredOutput = existingNode("902", "old.n1_out");
        // Once the node carries a stored spec, its stored output "old.n1_out" decides the match,
        // even though byOutput comes first in the list.
        assertSame(byStoredOutput, WorkflowConverter.findExistedNode(node, List.of(byOutput, byStoredOutput)));
        assertNull(WorkflowConverter.findExistedNode(node, List.of()));

        WorkflowNode other = node("n2", "DIDE_SHELL", "echo");
        other.setTNodeId("900");
        // other's tNodeId equals the existing id 900, so other is returned rather than node, whose
        // output would also match.
        assertSame(other, WorkflowConverter.findBwmNode(byOutput, List.of(node, other)));
        // No node has tNodeId 903, so the match falls back to the output "p.n1_out" and returns
        // node.
        assertSame(node, WorkflowConverter.findBwmNode(existingNode("903", "p.n1_out"), List.of(node, other)));
    }

    @Test
    void cronAndPathAreStandardized() {
        // A seven-field cron loses its trailing year field, and single digits are padded to two.
        assertEquals("00 00 01 * * ?", WorkflowConverter.cronStandard("0 0 1 * * ? *"));
        // An empty cron becomes daily at midnight.
        assertEquals("00 00 00 * * ?", WorkflowConverter.cronStandard(""));
        // Each end of a range is padded, so "1-5" becomes "01-05".
        assertEquals("00 10-20 01-05 * * ?", WorkflowConverter.cronStandard("0 10-20 1-5 * * ?"));
        // Spaces become underscores and non-ASCII characters are kept.
        assertEquals("a/b_c/数据", WorkflowConverter.pathStandard("a/b c/数据"));
    }
}
