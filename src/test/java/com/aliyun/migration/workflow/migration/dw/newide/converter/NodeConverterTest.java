/*
 * Runs single workflow nodes through Fixtures.convert, which uses the factory-built converter for
 * each type, and checks the resulting NodeSingleSpec. The cases cover default scheduling values,
 * task-wide settings from the configuration, datasource types, parameter rewriting, and the DI,
 * control-flow, EMR, assignment, component, Lindorm, subprocess and notebook types. Output names
 * follow the pattern project + "." + node id + "_out", using project "p" from the fixtures.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.RelationPackage;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.DwNewideConvertFactory;
import com.aliyun.migration.workflow.migration.dw.newide.converter.node.NotebookNodeConverter;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static com.aliyun.migration.workflow.migration.dw.newide.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

class NodeConverterTest {

    /**
     * Names are kept in list order, so assertions on the result also check parameter ordering.
     */
    private static List<String> names(List<ScriptSpec.ScriptParameterSpec> parameters) {
        return parameters.stream().map(ScriptSpec.ScriptParameterSpec::getName).collect(Collectors.toList());
    }

    @Test
    void defaultConversionOfAnOdpsSqlNode() {
        WorkflowNode node = node("n1", "ODPS_SQL", "select 1");
        node.getCustomProperties().putAll(map("datasource", "odps_ds", "context.out", "[]"));
        // map() builds a HashMap, so the order written here is not kept; the assertion pins the
        // converted parameter order to a, b.
        node.setParamMap(map("b", "2", "a", "1"));
        node.setTrigger(trigger("Scheduler", "0 5 8 * * ?"));
        node.getTrigger().setStartTime(LocalDateTime.of(2024, 1, 2, 0, 0));
        // A parent id "p.n0" turns into an input named "p.n0_out".
        node.getParentTargetIds().add("p.n0");

        NodeSingleSpec spec = convert(node, pkg(workflow("wf", node)), "{}");

        assertEquals("n1", spec.getId());
        assertEquals(List.of("a", "b"), names(spec.getScript().getParameters()));
        assertEquals("NodeParameter", spec.getScript().getParameters().get(0).getScope());
        // With an empty configuration these are the default recurrence, instance mode and rerun
        // mode.
        assertEquals("Normal", spec.getRecurrence());
        assertEquals("T+1", spec.getInstanceMode());
        assertEquals("Allowed", spec.getRerunMode());
        assertEquals("ODPS_SQL", spec.getScript().getRuntime().get("command"));
        // 10 is the ODPS_SQL code in the default type table held by TYPES.
        assertEquals(10, spec.getScript().getRuntime().get("commandTypeId"));
        assertEquals("00 05 08 * * ?", spec.getTrigger().getCron());
        // The start time is formatted as "yyyy-MM-dd HH:mm:ss". No end time was set, so the
        // 9999-01-01 default is used.
        assertEquals("2024-01-02 00:00:00", spec.getTrigger().getStartTime());
        assertEquals("9999-01-01 00:00:00", spec.getTrigger().getEndTime());
        assertEquals("odps", spec.getDatasource().getType());
        assertEquals("p.n0_out", spec.getInputs().getNodeOutputs().get(0).getData());
        // The node's own output is built from project "p" and id "n1", and it is also exposed as a
        // variable reference.
        assertEquals("p.n1_out", spec.getOutputs().getNodeOutputs().get(0).getData());
        assertEquals("p.n1_out", spec.getOutputs().getVariables().get(0).getReferenceVariable().getNodeOutputName());
    }

    @Test
    void taskWideSettingsComeBeforeTheNodesOwn() {
        WorkflowNode node = node("n1", "DIDE_SHELL", "echo");
        // The node is marked SKIP, but the task-wide scheduler.type PAUSE decides the recurrence,
        // which is "Pause".
        node.setState(WorkflowNode.State.SKIP);
        // The configuration sets no rerun count, so the node's own 7 is kept.
        node.setRerunTimes(7);

        NodeSingleSpec spec = convert(node, pkg(workflow("wf", node)),
                "{\"conf\":{\"scheduler.type\":\"PAUSE\",\"resource.group.identifier\":\"rg\"}}");

        assertEquals("Pause", spec.getRecurrence());
        assertEquals(7, spec.getRerunTimes());
        assertEquals("rg", spec.getRuntimeResource().getResourceGroup());
        // The node has no parent ids, so its single input is the project root output "p_root".
        assertEquals("p_root", spec.getInputs().getNodeOutputs().get(0).getData());
    }

    @ParameterizedTest
    @CsvSource({"DIDE_SHELL,dide_shell", "CLICK_SQL,clickhouse", "ADB_MYSQL,adb_mysql",
        "HYBRIDDB_FOR_POSTGRESQL,hybriddb_for_postgresql", "StarRocks,starrocks"})
    void datasourceTypeFollowsTheEngine(String type, String datasourceType) {
        WorkflowNode node = node("n", type, "");
        node.getCustomProperties().put("datasource", "ds");
        assertEquals(datasourceType, convert(node, pkg(workflow("wf", node)), "{}").getDatasource().getType());
    }

    @Test
    void shellAndPythonParametersBecomePositional() {
        // Both the ${a} and $[b] forms are rewritten for shell.
        WorkflowNode shell = node("s", "DIDE_SHELL", "echo ${a} $[b]");
        shell.setParamMap(map("a", "x", "b", "y"));
        WorkflowNode python = node("py", "PYTHON", "print(${a}, $(b))");
        python.setParamMap(map("a", "x", "b", "y"));
        WorkflowProjectPackage pkg = pkg(workflow("wf", shell, python));

        NodeSingleSpec shellSpec = convert(shell, pkg, "{}");
        NodeSingleSpec pythonSpec = convert(python, pkg, "{}");

        // Parameters become positional arguments numbered from 1 in the order a, b, and the
        // parameter names become "1" and "2".
        assertEquals("echo $1 $2", shellSpec.getScript().getContent());
        assertEquals(List.of("1", "2"), names(shellSpec.getScript().getParameters()));
        // For Python, the ${a} and $(b) forms become sys.argv[1] and sys.argv[2].
        assertEquals("print(sys.argv[1], sys.argv[2])", pythonSpec.getScript().getContent());
    }

    @Test
    void diFillsMissingExtendValues() {
        WorkflowNode node = node("di", "DI", "{\"extend\":{\"mode\":\"wizard\"}}");
        // The DI compute size comes from the runtime resource as the string "2" and is expected
        // back as the float 2.0.
        node.setRuntimeResource(new HashMap<>(java.util.Map.of("workflow.di.cu", "2")));

        NodeSingleSpec spec = convert(node, pkg(workflow("wf", node)), "{\"conf\":{\"di.resource.group.identifier\":\"di_rg\"}}");

        JSONObject extend = JSONObject.parseObject(spec.getScript().getContent()).getJSONObject("extend");
        assertEquals("wizard", extend.getString("mode"));
        // An existing extend value ("mode") is kept, and missing values are filled in. The
        // resource group comes from the DI-specific key di.resource.group.identifier.
        assertEquals("di_rg", extend.getString("resourceGroup"));
        assertEquals(2.0f, extend.getFloat("cu"));
        assertEquals(2, extend.getIntValue("oneStopPageNum"));

        WorkflowNode generic = node("di2", "DI", "{}");
        // Without the DI-specific key, the general resource.group.identifier is used for the
        // resource group.
        NodeSingleSpec genericSpec = convert(generic, pkg(workflow("wf", generic)), "{\"conf\":{\"resource.group.identifier\":\"rg\"}}");
        assertEquals("rg", JSONObject.parseObject(genericSpec.getScript().getContent()).getJSONObject("extend").getString("resourceGroup"));
    }

    @Test
    void controllerJoinPointsTheFirstBranchAtTheNodesProject() {
        WorkflowNode upstream = node("n42", "DIDE_SHELL", "");
        upstream.setProjectName("p2");
        // The script is JSON whose branchList is itself a JSON string, so it has to be parsed
        // twice. The branch names project p1.
        WorkflowNode join = node("j", "CONTROLLER_JOIN", "{\"branchList\":\"[{\\\"node\\\":\\\"p1.n42_out\\\"}]\"}");

        NodeSingleSpec spec = convert(join, pkg(workflow("wf", upstream, join)), "{}");

        JSONArray branches = JSONArray.parseArray(JSONObject.parseObject(spec.getScript().getContent()).getString("branchList"));
        // The upstream node n42 sits in project p2, so the branch is rewritten to the project of
        // the node with that id.
        assertEquals("p2.n42_out", branches.getJSONObject(0).getString("node"));
    }

    @Test
    void foreachTakesItsBodyAndTheStarRocksUpstream() {
        WorkflowNode starRocks = node("sr", "StarRocks", "select 1");
        // The script "body" names the workflow whose nodes make up the loop body.
        WorkflowNode foreach = node("fe", "CONTROLLER_TRAVERSE", "body");
        Workflow main = workflow("wf", starRocks, foreach);
        // The sr → fe relation is what makes sr the source of the loop data.
        main.getNodeRelations().add(relation("sr", "fe", RelationPackage.ReType.NODE));
        Workflow body = workflow("body", node("b1", "DIDE_SHELL", "echo"));

        NodeSingleSpec spec = convert(foreach, pkg(main, body), "{}");

        assertEquals("b1", spec.getForeach().getNodes().get(0).getName());
        // Nodes inside the loop body get an empty script path.
        assertEquals("", spec.getForeach().getNodes().get(0).getScript().getPath());
        // loopDataArray is the last parameter, and it references the output of the upstream
        // StarRocks node.
        ScriptSpec.ScriptParameterSpec loop = spec.getScript().getParameters().get(spec.getScript().getParameters().size() - 1);
        assertEquals("loopDataArray", loop.getName());
        assertEquals("p.sr_out", loop.getReferenceVariable().getNode().getOutput());
    }

    @Test
    void doWhileMarksItsStartAndEndNodes() {
        Workflow body = workflow("loop", node("start", "CONTROLLER_CYCLE_START", ""),
                node("work", "DIDE_SHELL", "echo"), node("end", "CONTROLLER_CYCLE_END", ""));
        WorkflowNode doWhile = node("dw", "CONTROLLER_CYCLE", "loop");

        NodeSingleSpec spec = convert(doWhile, pkg(workflow("wf", doWhile), body), "{}");

        // The start node is renamed "cycle_start" and stays in the body list. The end node is
        // taken out of the list.
        assertEquals(List.of("cycle_start", "work"),
                spec.getDowhile().getNodes().stream().map(NodeSingleSpec::getName).collect(Collectors.toList()));
        assertEquals("cycle_end", spec.getDowhile().getWhileEndNode().getName());
        // The end node becomes the whileEndNode, with both its name and its script path set to
        // "cycle_end".
        assertEquals("cycle_end", spec.getDowhile().getWhileEndNode().getScript().getPath());

        // Both variants reuse the body workflow id "loop", so each conversion finds only the body
        // built for it.
        Workflow noStart = workflow("loop", node("work", "DIDE_SHELL", "echo"), node("end", "CONTROLLER_CYCLE_END", ""));
        NodeSingleSpec noStartSpec = convert(doWhile, pkg(workflow("wf", doWhile), noStart), "{}");
        // When the body has no start node, no "cycle_start" entry is added.
        assertEquals(List.of("work"), noStartSpec.getDowhile().getNodes().stream().map(NodeSingleSpec::getName).collect(Collectors.toList()));
        Workflow noEnd = workflow("loop", node("start", "CONTROLLER_CYCLE_START", ""), node("work", "DIDE_SHELL", "echo"));
        NodeSingleSpec noEndSpec = convert(doWhile, pkg(workflow("wf", doWhile), noEnd), "{}");
        // When the body has no end node, a "cycle_end" end node is still produced.
        assertEquals("cycle_end", noEndSpec.getDowhile().getWhileEndNode().getName());
    }

    @Test
    void emrShellRunsItsFirstArgument() {
        // Only the first entry of the arguments array becomes the script content; "x" is dropped.
        WorkflowNode node = node("emr", "EMR_SHELL", "{\"properties\":{\"arguments\":[\"echo hi\",\"x\"]}}");
        node.getCustomProperties().put("datasource", "emr_ds");

        NodeSingleSpec spec = convert(node, pkg(workflow("wf", node)), "{}");

        assertEquals("echo hi", spec.getScript().getContent());
        assertEquals("emr", spec.getDatasource().getType());
    }

    @Test
    void assignmentComponentAndLindormKeepTheirExtras() {
        WorkflowNode assignment = node("as", "CONTROLLER_ASSIGNMENT", "x=1");
        // The script language comes from the "language" custom property.
        assignment.getCustomProperties().put("language", "python");
        WorkflowNode component = node("cs", "COMPONENT_SQL", "");
        component.getCustomProperties().put("component", "{\"id\":\"c1\",\"name\":\"comp\"}");
        WorkflowNode lindorm = node("ls", "LINDORM_SPARK_SQL", "select 1");
        // sparkConf is given as a JSON string and is expected in the runtime as a parsed
        // JSONObject.
        lindorm.getCustomProperties().putAll(map("sparkConf", "{\"spark.executor.memory\":\"2g\"}", "datasource", "ld"));
        WorkflowProjectPackage pkg = pkg(workflow("wf", assignment, component, lindorm));

        assertEquals("python", convert(assignment, pkg, "{}").getScript().getLanguage());
        assertEquals("comp", convert(component, pkg, "{}").getComponent().getName());
        NodeSingleSpec lindormSpec = convert(lindorm, pkg, "{}");
        assertEquals("2g", ((JSONObject) lindormSpec.getScript().getRuntime().get("sparkConf")).getString("spark.executor.memory"));
        assertEquals("lindorm_for_engine", lindormSpec.getDatasource().getType());
    }

    @Test
    void subprocessCallsTheWorkflowItNames() {
        Workflow child = workflow("child");
        // The child workflow has id "child" and DataWorks id "9001".
        child.setTWorkflowId("9001");
        // The script "CHILD" differs in case from the child workflow id "child", yet the subflow
        // below resolves to 9001.
        WorkflowNode found = node("sp", "SUB_PROCESS", "CHILD");
        found.setParamMap(map("day", "${bizdate}", "n", "3"));
        WorkflowNode missing = node("sp2", "SUB_PROCESS", "nope");
        WorkflowProjectPackage pkg = pkg(workflow("wf", found, missing), child);

        // The same package is used for all three conversions. The forced node sp3 is not part of
        // any workflow in it.
        NodeSingleSpec foundSpec = convert(found, pkg, "{}");
        NodeSingleSpec missingSpec = convert(missing, pkg, "{}");
        NodeSingleSpec forcedSpec = convert(node("sp3", "SUB_PROCESS", "nope"), pkg, "{\"conf\":{\"if.force.create.subprocess\":true}}");

        assertEquals("9001", foundSpec.getSubflow().getId());
        assertEquals("sp_SP", foundSpec.getName());
        // A resolved subprocess has its script content emptied.
        assertEquals("", foundSpec.getScript().getContent());
        // The parameter whose value is ${bizdate} is typed "System".
        assertEquals("System", foundSpec.getScript().getParameters().stream()
                .filter(p -> p.getName().equals("day")).findFirst().orElseThrow().getType());
        assertEquals("nope", missingSpec.getSubflow().getId());
        // When no workflow matches, the subflow id keeps the script text "nope" and no output is
        // set.
        assertNull(missingSpec.getSubflow().getOutput());
        // With if.force.create.subprocess set to true, the unmatched name is also used as the
        // output.
        assertEquals("nope", forcedSpec.getSubflow().getOutput());
    }

    @Test
    void notebookHasItsOwnConverter() {
        WorkflowNode node = node("nb", "NOTEBOOK", "{}");
        WorkflowProjectPackage pkg = pkg(workflow("wf", node));

        assertInstanceOf(NotebookNodeConverter.class,
                DwNewideConvertFactory.buildConvert("NOTEBOOK", pkg, BwmConfiguration.newDefault(), TYPES));
        // 1323 is the NOTEBOOK code in the default type table.
        assertEquals(1323, convert(node, pkg, "{}").getScript().getRuntime().get("commandTypeId"));
    }

    @Test
    void anUnknownTypeIsNotSupported() {
        // An unknown type fails when the converter is built, before any node is converted, so an
        // empty package is enough.
        BwmException e = assertThrows(BwmException.class, () -> DwNewideConvertFactory.buildConvert("NO_SUCH_TYPE",
                pkg(), BwmConfiguration.newDefault(), TYPES));
        assertEquals(BwmServiceErrorCode.BWM_TYPE_NOT_SUPPORTED_ERROR, e.getErrorCode());
    }
}
