/*
 * Stand-in for the DataWorks OpenAPI SDK client (2024-05-18), and for the DataWorks service
 * behind it, which can't be had here. It has only the calls that DwNewideClient makes.
 *
 * It keeps, per project, workflow definitions, nodes (standalone, or in a workflow), resources,
 * members and import jobs. New workflows and nodes get a new numeric id; a spec's id is kept only
 * where it names an existing object of the project. It refuses a spec that doesn't parse, whose
 * kind doesn't fit the call, or whose script path another object of the project already has.
 * Projects live in the folder named by DATAWORKS_STANDIN_DIR, one JSON file per project (a user
 * may list a project's "members" there before a run), or in memory alone when that is unset.
 * Any access key is accepted.
 */
package com.aliyun.dataworks_public20240518;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.dataworks_public20240518.models.AsyncJob;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponseBody;
import com.aliyun.dataworks_public20240518.models.SpecItem;
import com.aliyun.teaopenapi.models.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Calls here take plain arguments and mostly return plain values, whereas the SDK's generated
 * client takes one request object per call, returns a response object whose body holds the result,
 * and declares throws Exception.
 */
public class Client {
    private static final Map<String, JSONObject> MEMORY = new HashMap<>();
    private static final long FIRST_ID = 10000001L;

    private final String folder = System.getenv("DATAWORKS_STANDIN_DIR");

    /**
     * Only a null check is made, and the config's endpoint and credentials go unused, whereas the
     * SDK's client builds its connection to the service from them.
     */
    public Client(Config config) {
        Objects.requireNonNull(config, "config");
    }

    public synchronized List<String> listProjectMembers(String projectId) {
        return load(projectId).getJSONArray("members").toJavaList(String.class);
    }

    /** A page of the project's nodes in the container, or of its standalone nodes when it is null. */
    public synchronized List<SpecItem> listNodes(String projectId, String containerId, int pageNumber, int pageSize) {
        List<SpecItem> items = new ArrayList<>();
        load(projectId).getJSONObject("nodes").forEach((id, node) -> {
            if (Objects.equals(((JSONObject) node).getString("containerId"), containerId)) {
                items.add(new SpecItem(id, ((JSONObject) node).getJSONObject("spec").toJSONString()));
            }
        });
        return page(items, pageNumber, pageSize);
    }

    /** Creates a node from Node spec JSON in the workflow containerId, or standalone when null. */
    public synchronized String createNode(String projectId, String containerId, String scene, String spec) {
        JSONObject project = load(projectId);
        JSONObject main = parse(spec, "Node");
        if (containerId != null && !project.getJSONObject("workflows").containsKey(containerId)) {
            throw new IllegalArgumentException("workflow " + containerId + " does not exist");
        }
        String id = newId(project);
        storeNode(project, id, containerId, scene, main);
        save(projectId, project);
        return id;
    }

    public synchronized void updateNode(String projectId, String id, String spec) {
        JSONObject project = load(projectId);
        JSONObject node = project.getJSONObject("nodes").getJSONObject(id);
        if (node == null) {
            throw new IllegalArgumentException("node " + id + " does not exist");
        }
        storeNode(project, id, node.getString("containerId"), node.getString("scene"), parse(spec, "Node"));
        save(projectId, project);
    }

    public synchronized List<SpecItem> listWorkflowDefinitions(String projectId, int pageNumber, int pageSize,
                                                               boolean includeScriptContent) {
        JSONObject project = load(projectId);
        List<SpecItem> items = new ArrayList<>();
        for (String id : project.getJSONObject("workflows").keySet()) {
            items.add(new SpecItem(id, readWorkflow(project, id, includeScriptContent)));
        }
        return page(items, pageNumber, pageSize);
    }

    public synchronized GetWorkflowDefinitionResponse getWorkflowDefinition(String projectId, String id,
                                                                            boolean includeScriptContent) {
        JSONObject project = load(projectId);
        if (id == null || !project.getJSONObject("workflows").containsKey(id)) {
            throw new IllegalArgumentException("workflow definition " + id + " does not exist");
        }
        return new GetWorkflowDefinitionResponse(new GetWorkflowDefinitionResponseBody(
                new GetWorkflowDefinitionResponseBody.GetWorkflowDefinitionResponseBodyWorkflowDefinition(id,
                        readWorkflow(project, id, includeScriptContent))));
    }

    /**
     * Submits an import of a workflow spec. The job runs at once; its status and error are read
     * with getJobStatus. The workflow replaces the nodes of an existing one with the spec's nodes.
     */
    public synchronized AsyncJob importWorkflowDefinition(String projectId, String spec) {
        JSONObject project = load(projectId);
        JSONObject main = parse(spec);
        AsyncJob job = new AsyncJob();
        job.setId(newId(project));
        JSONObject workflow = firstWorkflow(main);
        String sentId = workflow == null ? null : workflow.getString("id");
        job.setElementId(sentId != null && project.getJSONObject("workflows").containsKey(sentId) ? sentId : newId(project));
        try {
            checkKind(main, "CycleWorkflow", "ManualWorkflow");
            storeWorkflow(project, job.getElementId(), main, true);
            job.setStatus("Success");
        } catch (RuntimeException e) {
            job.setStatus("Fail");
            job.setError(e.getMessage());
        }
        project.getJSONObject("jobs").put(job.getId(), JSONObject.from(job));
        save(projectId, project);
        return job;
    }

    public synchronized AsyncJob getJobStatus(String projectId, String jobId) {
        JSONObject job = load(projectId).getJSONObject("jobs").getJSONObject(jobId);
        if (job == null) {
            throw new IllegalArgumentException("job " + jobId + " does not exist");
        }
        return job.to(AsyncJob.class);
    }

    /** Updates the definition of an existing workflow; its nodes stay as they are. */
    public synchronized void updateWorkflowDefinition(String projectId, String id, String spec) {
        JSONObject project = load(projectId);
        if (!project.getJSONObject("workflows").containsKey(id)) {
            throw new IllegalArgumentException("workflow definition " + id + " does not exist");
        }
        storeWorkflow(project, id, parse(spec, "CycleWorkflow", "ManualWorkflow"), false);
        save(projectId, project);
    }

    public synchronized List<SpecItem> listResources(String projectId, int pageNumber, int pageSize) {
        List<SpecItem> items = new ArrayList<>();
        load(projectId).getJSONObject("resources").forEach((id, resource) ->
                items.add(new SpecItem(id, ((JSONObject) resource).getJSONObject("spec").toJSONString())));
        return page(items, pageNumber, pageSize);
    }

    public synchronized String getResource(String projectId, String id) {
        JSONObject resource = load(projectId).getJSONObject("resources").getJSONObject(id);
        if (resource == null) {
            throw new IllegalArgumentException("resource " + id + " does not exist");
        }
        return resource.getJSONObject("spec").toJSONString();
    }

    public synchronized String createResource(String projectId, String spec, byte[] content) {
        JSONObject project = load(projectId);
        String id = newId(project);
        storeResource(project, id, parse(spec, "Resource"), content);
        save(projectId, project);
        return id;
    }

    public synchronized void updateResource(String projectId, String id, String spec, byte[] content) {
        JSONObject project = load(projectId);
        if (!project.getJSONObject("resources").containsKey(id)) {
            throw new IllegalArgumentException("resource " + id + " does not exist");
        }
        storeResource(project, id, parse(spec, "Resource"), content);
        save(projectId, project);
    }

    /** The stored file content of a resource. */
    public synchronized byte[] getResourceContent(String projectId, String id) {
        return Base64.getDecoder().decode(load(projectId).getJSONObject("resources").getJSONObject(id).getString("content"));
    }

    private void storeWorkflow(JSONObject project, String id, JSONObject main, boolean replaceNodes) {
        JSONObject workflow = firstWorkflow(main);
        if (workflow == null) {
            throw new IllegalArgumentException("spec holds no workflow");
        }
        checkPath(project, id, workflow, true);
        String sentId = workflow.getString("id");
        main.getJSONObject("spec").put("id", id);
        workflow.put("id", id);
        renameIn(main.getJSONObject("spec").getJSONArray("flow"), sentId, id);
        JSONArray nodes = (JSONArray) workflow.remove("nodes");
        if (replaceNodes) {
            JSONObject storedNodes = project.getJSONObject("nodes");
            List<String> kept = new ArrayList<>();
            for (int i = 0; nodes != null && i < nodes.size(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                String nodeSentId = node.getString("id");
                JSONObject old = nodeSentId == null ? null : storedNodes.getJSONObject(nodeSentId);
                String nodeId = old != null && id.equals(old.getString("containerId")) ? nodeSentId : newId(project);
                node.put("id", nodeId);
                renameIn(workflow.getJSONArray("dependencies"), nodeSentId, nodeId);
                storedNodes.put(nodeId, new JSONObject().fluentPut("containerId", id).fluentPut("spec", node));
                kept.add(nodeId);
            }
            storedNodes.entrySet().removeIf(entry -> id.equals(((JSONObject) entry.getValue()).getString("containerId"))
                    && !kept.contains(entry.getKey()));
        }
        project.getJSONObject("workflows").put(id, main);
    }

    private void storeNode(JSONObject project, String id, String containerId, String scene, JSONObject main) {
        JSONArray specs = main.getJSONArray("spec");
        if (specs == null || specs.isEmpty()) {
            throw new IllegalArgumentException("spec holds no node");
        }
        JSONObject node = specs.getJSONObject(0);
        if (containerId == null) {
            checkPath(project, id, node, false);
        }
        renameIn(main.getJSONArray("flow"), node.getString("id"), id);
        node.put("id", id);
        project.getJSONObject("nodes").put(id, new JSONObject().fluentPut("containerId", containerId)
                .fluentPut("scene", scene).fluentPut("spec", node).fluentPut("flow", main.getJSONArray("flow")));
    }

    private void storeResource(JSONObject project, String id, JSONObject main, byte[] content) {
        JSONArray specs = main.getJSONArray("spec");
        if (specs == null || specs.isEmpty()) {
            throw new IllegalArgumentException("spec holds no resource");
        }
        String path = path(specs.getJSONObject(0));
        project.getJSONObject("resources").forEach((otherId, other) -> {
            if (!otherId.equals(id) && Objects.equals(path, path(((JSONObject) other).getJSONObject("spec").getJSONArray("spec").getJSONObject(0)))) {
                throw new IllegalArgumentException("script path " + path + " is taken by resource " + otherId);
            }
        });
        specs.getJSONObject(0).put("id", id);
        project.getJSONObject("resources").put(id, new JSONObject().fluentPut("spec", main)
                .fluentPut("content", Base64.getEncoder().encodeToString(content)));
    }

    /** Workflows and standalone nodes share one name space of script paths. */
    private void checkPath(JSONObject project, String id, JSONObject element, boolean isWorkflow) {
        String path = path(element);
        project.getJSONObject("workflows").forEach((otherId, other) -> {
            if (!(isWorkflow && otherId.equals(id)) && Objects.equals(path, path(firstWorkflow((JSONObject) other)))) {
                throw new IllegalArgumentException("script path " + path + " is taken by workflow " + otherId);
            }
        });
        project.getJSONObject("nodes").forEach((otherId, other) -> {
            JSONObject node = (JSONObject) other;
            if (!(!isWorkflow && otherId.equals(id)) && node.get("containerId") == null
                    && Objects.equals(path, path(node.getJSONObject("spec")))) {
                throw new IllegalArgumentException("script path " + path + " is taken by node " + otherId);
            }
        });
    }

    private String readWorkflow(JSONObject project, String id, boolean includeScriptContent) {
        JSONObject main = JSON.parseObject(project.getJSONObject("workflows").getJSONObject(id).toJSONString());
        JSONArray nodes = new JSONArray();
        project.getJSONObject("nodes").forEach((nodeId, node) -> {
            if (id.equals(((JSONObject) node).getString("containerId"))) {
                JSONObject spec = JSON.parseObject(((JSONObject) node).getJSONObject("spec").toJSONString());
                if (!includeScriptContent && spec.getJSONObject("script") != null) {
                    spec.getJSONObject("script").remove("content");
                }
                nodes.add(spec);
            }
        });
        firstWorkflow(main).put("nodes", nodes);
        return main.toJSONString();
    }

    private static JSONObject parse(String spec, String... kinds) {
        JSONObject main;
        try {
            main = JSON.parseObject(spec);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("spec does not parse: " + e.getMessage());
        }
        if (kinds.length > 0) {
            checkKind(main, kinds);
        }
        return main;
    }

    private static void checkKind(JSONObject main, String... kinds) {
        if (main == null || !List.of(kinds).contains(main.getString("kind"))) {
            throw new IllegalArgumentException("spec kind " + (main == null ? null : main.getString("kind"))
                    + " does not fit, expected " + String.join(" or ", kinds));
        }
    }

    private static JSONObject firstWorkflow(JSONObject main) {
        JSONObject spec = main == null ? null : main.getJSONObject("spec");
        JSONArray workflows = spec == null ? null : spec.getJSONArray("workflows");
        return workflows == null || workflows.isEmpty() ? null : workflows.getJSONObject(0);
    }

    private static String path(JSONObject element) {
        return element == null || element.getJSONObject("script") == null ? null : element.getJSONObject("script").getString("path");
    }

    /** Points the dependency entries of the sent id at the stored id. */
    private static void renameIn(JSONArray dependencies, String sentId, String id) {
        for (int i = 0; dependencies != null && sentId != null && i < dependencies.size(); i++) {
            if (sentId.equals(dependencies.getJSONObject(i).getString("nodeId"))) {
                dependencies.getJSONObject(i).put("nodeId", id);
            }
        }
    }

    private static <T> List<T> page(List<T> items, int pageNumber, int pageSize) {
        int from = Math.min(items.size(), (pageNumber - 1) * pageSize);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize)));
    }

    private static String newId(JSONObject project) {
        long id = project.getLongValue("nextId", FIRST_ID);
        project.put("nextId", id + 1);
        return String.valueOf(id);
    }

    private JSONObject load(String projectId) {
        JSONObject project;
        try {
            Path file = folder == null ? null : Path.of(folder, projectId + ".json");
            if (file == null) {
                project = MEMORY.computeIfAbsent(projectId, k -> new JSONObject());
            } else {
                project = Files.exists(file) ? JSON.parseObject(Files.readString(file)) : new JSONObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("project " + projectId + " can't be read: " + e.getMessage());
        }
        for (String key : List.of("workflows", "nodes", "resources", "jobs")) {
            project.putIfAbsent(key, new JSONObject());
        }
        project.putIfAbsent("members", new JSONArray());
        return project;
    }

    private void save(String projectId, JSONObject project) {
        if (folder == null) {
            return;
        }
        try {
            Files.createDirectories(Path.of(folder));
            Files.writeString(Path.of(folder, projectId + ".json"),
                    project.toJSONString(JSONWriter.Feature.PrettyFormat), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("project " + projectId + " can't be written: " + e.getMessage());
        }
    }
}
