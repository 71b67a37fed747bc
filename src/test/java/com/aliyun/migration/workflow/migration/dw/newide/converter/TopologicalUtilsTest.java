/*
 * Checks workflow ordering and downstream sets from DataWorksTopologicalUtils. Order is derived
 * from node relations and subprocess calls and is keyed either by DataWorks id or by original id.
 * The generic topological sort drops nodes that take part in a cycle, and downstream sets are
 * computed transitively.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter;

import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.workflow.migration.dw.newide.tools.DataWorksTopologicalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

class TopologicalUtilsTest {

    @Test
    void workflowsSortByRelationsAndSubprocessesUnderTheirDataWorksIds() {
        Workflow a = workflow("A", node("a1", "DIDE_SHELL", ""));
        a.setTWorkflowId("1001");
        Workflow b = workflow("B", node("b1", "DIDE_SHELL", ""));
        // The relation is stored on A but links A's node to B's node, which makes B depend on A.
        a.getNodeRelations().add(relation("a1", "b1", RelationPackage.ReType.NODE));
        // C depends on A through a subprocess node whose script names A.
        Workflow c = workflow("C", node("c1", "SUB_PROCESS", "A"));
        List<String> order = new ArrayList<>();
        Map<String, Set<String>> downstream = new HashMap<>();

        // The package lists C, B, A in that order, so the assertions show the result does not
        // follow input order.
        DataWorksTopologicalUtils.sortWorkflowByDependency4DataWorksId(pkg(c, b, a), TYPES, order, downstream);

        assertEquals(3, order.size());
        // A appears under its DataWorks id "1001". B and C, which have none set, appear under
        // their workflow ids.
        assertTrue(order.indexOf("1001") < order.indexOf("B"));
        assertTrue(order.indexOf("1001") < order.indexOf("C"));
        assertEquals(Set.of("B", "C"), downstream.get("1001"));
    }

    @Test
    void aBusinessWorkflowCallingANormalOneStaysOutOfTheOriginalIdOrder() {
        Workflow business = workflow("biz", node("s1", "SUB_PROCESS", "A"));
        // A business workflow calling a normal one is not placed in the original-id order at all.
        business.setIsBusiness(true);
        List<String> order = new ArrayList<>();
        Map<String, Set<String>> downstream = new HashMap<>();

        DataWorksTopologicalUtils.sortWorkflowByDependency4OriginalId(pkg(workflow("A"), business), TYPES, order, downstream);

        assertEquals(List.of("A"), order);
        // A is present with an empty downstream set rather than missing.
        assertEquals(Set.of(), downstream.get("A"));
    }

    @Test
    void aCycleIsLeftOutOfTheOrder() {
        // A and B depend on each other, so neither is emitted and only C remains.
        Map<String, List<String>> graph = Map.of("A", List.of("B"), "B", List.of("A"), "C", List.of());
        assertEquals(List.of("C"), DataWorksTopologicalUtils.topologicalSort(graph));
    }

    @Test
    void downstreamIsTransitive() {
        Map<String, List<String>> graph = Map.of("A", List.of("B"), "B", List.of("C"), "C", List.of());
        Map<String, Set<String>> downstream = DataWorksTopologicalUtils.findAllDownstreamWorkflow(graph);
        // A reaches C through B. C has no successors and maps to an empty set.
        assertEquals(Set.of("B", "C"), downstream.get("A"));
        assertEquals(Set.of(), downstream.get("C"));
    }
}
