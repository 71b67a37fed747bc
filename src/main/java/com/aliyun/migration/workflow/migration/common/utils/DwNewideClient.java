/*
 * Wraps the DataWorks OpenAPI client for writers. Every call first goes through pace, which keeps
 * call starts at least intervalNanos apart (five a second until qpsControl changes it). Listings
 * are read 100 items a page through listAll. importWorkflowDefinition only submits a job and
 * records it in pendingJobs. waitingForComplete then polls each job until it succeeds or fails and
 * keeps its error by element id for getDwNewideAsyncJobLogByElementId. Node creation, node updates
 * and workflow updates log a RuntimeException and return null or false; the other calls let the
 * client's exceptions through.
 */
package com.aliyun.migration.workflow.migration.common.utils;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.dataworks_public20240518.models.AsyncJob;
import com.aliyun.dataworks_public20240518.models.GetWorkflowDefinitionResponse;
import com.aliyun.dataworks_public20240518.models.SpecItem;
import com.aliyun.migration.spec.domain.dataworks.CycleWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.ManualWorkflowMainSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.node.NodeSingleSpec;
import com.aliyun.migration.spec.domain.dataworks.node.ResourceFileType;
import com.aliyun.migration.spec.domain.dataworks.resource.FileSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.ResourceMainSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.ResourceSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.StorageSpec;
import com.aliyun.teaopenapi.models.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The writer's access to the DataWorks OpenAPI. Every call is paced to the qps limit, and the
 * import jobs submitted since the last waitingForComplete are awaited there.
 */
public class DwNewideClient {
    private static final Logger log = LoggerFactory.getLogger(DwNewideClient.class);
    private static final int PAGE_SIZE = 100;
    private static final long POLL_MILLIS = 1000;

    private final Client client;
    /**
     * The gap between call starts: 1_000_000_000 / 5 gives 200 ms.
     */
    private long intervalNanos = 1_000_000_000L / 5;
    /**
     * The earliest start of the next call on the System.nanoTime clock; it starts at construction
     * time, so the first call does not wait.
     */
    private long nextCallNanos = System.nanoTime();
    /** Submitted import jobs not yet awaited: project id and job id. */
    private final List<Pair<String, String>> pendingJobs = new ArrayList<>();
    /**
     * Nothing here removes entries, and a later job for the same element replaces the earlier log.
     */
    private final Map<String, DwNewideAsyncJobLog> jobLogs = new HashMap<>();

    public DwNewideClient(String ak, String sk, String securityToken, String endpoint, String regionId) {
        client = new Client(new Config().setAccessKeyId(ak).setAccessKeySecret(sk).setSecurityToken(securityToken)
                .setEndpoint(endpoint).setRegionId(regionId));
    }

    /** At most qps OpenAPI calls a second from now on. */
    public void qpsControl(int qps) {
        // qps must be positive, since 0 throws ArithmeticException; qps 4, for example, gives 250
        // ms.
        intervalNanos = 1_000_000_000L / qps;
    }

    /**
     * synchronized so that callers on several threads share one schedule; the sleep happens while
     * holding the lock, so later callers queue behind it.
     */
    private synchronized void pace() {
        long wait = nextCallNanos - System.nanoTime();
        if (wait > 0) {
            // The wait is split into whole milliseconds and the nanosecond remainder, e.g.
            // 150_300_000 ns sleeps 150 ms plus 300_000 ns.
            sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        // The next slot counts from the later of the planned slot and now, so idle time earns no
        // burst: after a 5 s pause, the call following this one still waits 200 ms.
        nextCallNanos = Math.max(nextCallNanos, System.nanoTime()) + intervalNanos;
    }

    public List<String> listProjectMemberId(String projectId) {
        pace();
        return client.listProjectMembers(projectId);
    }

    /** The project's standalone nodes. */
    public List<NodeSingleSpec> getSingleNodeSpecs(String projectId) {
        List<NodeSingleSpec> nodes = new ArrayList<>();
        listAll(page -> client.listNodes(projectId, null, page, PAGE_SIZE))
                .forEach(item -> nodes.add(NodeSingleSpec.getNodeSingleSpec(item.getSpec())));
        return nodes;
    }

    /** Creates a node in the workflow containerId, or standalone when it is null; null when refused. */
    public String createNode(String projectId, String containerId, String spec) {
        return createNode(projectId, containerId, "DATAWORKS_PROJECT", spec);
    }

    /** Creates a manual node; null when refused. */
    public String createManualNode(String projectId, String containerId, String spec) {
        return createNode(projectId, containerId, "DATAWORKS_MANUAL_TASK", spec);
    }

    private String createNode(String projectId, String containerId, String scene, String spec) {
        pace();
        try {
            return client.createNode(projectId, containerId, scene, spec);
        } catch (RuntimeException e) {
            log.error("create node refused projectId={}: {}", projectId, e.getMessage());
            return null;
        }
    }

    public boolean updateNode(String projectId, String nodeId, String spec) {
        pace();
        try {
            client.updateNode(projectId, nodeId, spec);
            return true;
        } catch (RuntimeException e) {
            log.error("update node refused projectId={} nodeId={}: {}", projectId, nodeId, e.getMessage());
            return false;
        }
    }

    /** Every workflow definition of the project, manual ones in the cycle form. */
    public List<CycleWorkflowMainSpec> listWorkflowMainSpec(String projectId, boolean includeScriptContent) {
        List<CycleWorkflowMainSpec> specs = new ArrayList<>();
        for (SpecItem item : listAll(page -> client.listWorkflowDefinitions(projectId, page, PAGE_SIZE, includeScriptContent))) {
            // Each spec is parsed here to read its kind and parsed again by the converter, so
            // callers deal only with the cycle form.
            if (ElementKind.MANUAL_WORKFLOW.getKind().equals(JSONObject.parseObject(item.getSpec()).getString("kind"))) {
                specs.add(ManualWorkflowMainSpec.toCycleWorkflowMainSpec(ManualWorkflowMainSpec.getManualWorkflowMainSpec(item.getSpec())));
            } else {
                specs.add(CycleWorkflowMainSpec.getWorkflowMainSpec(item.getSpec()));
            }
        }
        return specs;
    }

    /** Submits the import job and returns the id of the workflow that it creates or updates. */
    public String importWorkflowDefinition(String projectId, String spec) {
        pace();
        // Only submission happens here: the element id comes back at once, but whether the import
        // worked is known only once waitingForComplete has seen the job end.
        AsyncJob job = client.importWorkflowDefinition(projectId, spec);
        pendingJobs.add(Pair.of(projectId, job.getId()));
        return job.getElementId();
    }

    /** Waits until every job submitted since the last wait has finished, and keeps its log. */
    public void waitingForComplete() {
        // Jobs are awaited one at a time in submission order, each one polled about once a second
        // plus pacing. Only "Success" and "Fail" end the wait, and any other status is polled
        // again.
        for (Pair<String, String> pending : pendingJobs) {
            while (true) {
                pace();
                AsyncJob job = client.getJobStatus(pending.getKey(), pending.getValue());
                if ("Success".equals(job.getStatus()) || "Fail".equals(job.getStatus())) {
                    jobLogs.put(job.getElementId(), new DwNewideAsyncJobLog(job.getError()));
                    break;
                }
                sleep(POLL_MILLIS, 0);
            }
        }
        // The list is cleared only after every job has ended, so an exception from getJobStatus
        // leaves all of them, finished ones included, to be polled on the next call.
        pendingJobs.clear();
    }

    public DwNewideAsyncJobLog getDwNewideAsyncJobLogByElementId(String elementId) {
        return jobLogs.get(elementId);
    }

    /** Throws when the project has no such workflow. */
    public GetWorkflowDefinitionResponse getWorkflowDefinition(String projectId, String id, boolean includeScriptContent) {
        pace();
        return client.getWorkflowDefinition(projectId, id, includeScriptContent);
    }

    public boolean updateWorkflowDefinition(String projectId, String id, String spec) {
        pace();
        try {
            client.updateWorkflowDefinition(projectId, id, spec);
            return true;
        } catch (RuntimeException e) {
            log.error("update workflow refused projectId={} id={}: {}", projectId, id, e.getMessage());
            return false;
        }
    }

    /** Resource path to resource id. */
    public Map<String, String> listResourcePathId(String projectId) {
        Map<String, String> pathIds = new LinkedHashMap<>();
        for (SpecItem item : listAll(page -> client.listResources(projectId, page, PAGE_SIZE))) {
            ResourceMainSpec spec = JSONObject.parseObject(item.getSpec()).to(ResourceMainSpec.class);
            // The key is the first resource's script path; two resources with the same path keep
            // the later id, and the map keeps listing order.
            pathIds.put(spec.getSpec().get(0).getScript().getPath(), item.getId());
        }
        return pathIds;
    }

    /** The resource's spec JSON. */
    public String getResourceDetail(String projectId, String id) {
        pace();
        return client.getResource(projectId, id);
    }

    /** Uploads the file as a new resource at path; returns its id. */
    public String createResource(String projectId, String name, String path, ResourceFileType type, File file) {
        ResourceSpec resource = new ResourceSpec();
        resource.setName(name);
        resource.setType(type.name().toLowerCase());
        resource.setScript(new ScriptSpec());
        // The same path goes into the script and the file spec, and listResourcePathId later keys
        // resources by the script path.
        resource.getScript().setPath(path);
        resource.setFileSpec(new FileSpec());
        resource.getFileSpec().setPath(path);
        resource.getFileSpec().setStorage(new StorageSpec());
        resource.getFileSpec().getStorage().setType("local");
        ResourceMainSpec spec = new ResourceMainSpec();
        spec.setVersion("1.1.0");
        spec.setKind(ElementKind.RESOURCE);
        spec.setSpec(List.of(resource));
        pace();
        // The file is read whole into memory and sent with the spec; a read failure surfaces as
        // UncheckedIOException.
        return client.createResource(projectId, ResourceMainSpec.getResourceMainSpecJson(spec)
                .toJSONString(), read(file));
    }

    /** Uploads the file's content with the resource's spec. */
    public void updateResource(String projectId, String id, String spec, File file) {
        pace();
        client.updateResource(projectId, id, spec, read(file));
    }

    /**
     * Pages start at 1 and are read until one holds fewer than PAGE_SIZE items. For example, 230
     * items take pages of 100, 100 and 30, while exactly 200 need a third, empty page to stop.
     */
    private List<SpecItem> listAll(IntFunction<List<SpecItem>> pageReader) {
        List<SpecItem> items = new ArrayList<>();
        for (int page = 1; ; page++) {
            pace();
            List<SpecItem> pageItems = pageReader.apply(page);
            items.addAll(pageItems);
            if (pageItems.size() < PAGE_SIZE) {
                return items;
            }
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void sleep(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            // An interrupted sleep returns early with the interrupt flag restored, so a pace or
            // poll can end sooner than planned.
            Thread.currentThread().interrupt();
        }
    }
}
