/*
 * Collects migration statistics that several threads may update. Every mutator and report are
 * synchronized on the instance, so counts and records stay consistent while report reads them.
 * Totals are added by callers and are not derived from the success or failure records, so a report
 * can show a total that differs from succeeded plus failed.
 */
package com.aliyun.migration.api.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Counts workflows and nodes and keeps, by id, which of them succeeded and which failed with what
 * message.
 */
@Getter
public class StatisticOp {
    private int workflowTotal;
    private int workflowNodeTotal;
    private final List<String> workflowSuccess = new ArrayList<>();
    /**
     * Keyed by id in insertion order. A second failure for the same id replaces the earlier
     * message but keeps the first position, so the failed count counts ids, not failures.
     */
    private final Map<String, String> workflowFailure = new LinkedHashMap<>();
    private final List<String> workflowNodeSuccess = new ArrayList<>();
    private final Map<String, String> workflowNodeFailure = new LinkedHashMap<>();

    public synchronized void addWorkflowTotal(int count) {
        workflowTotal += count;
    }

    public synchronized void addWorkflowNodeTotal(int count) {
        workflowNodeTotal += count;
    }

    public synchronized void addWorkflowSuccess(String id) {
        workflowSuccess.add(id);
    }

    public synchronized void addWorkflowFailure(String id, String message) {
        workflowFailure.put(id, message);
    }

    public synchronized void addWorkflowNodeSuccess(String id) {
        workflowNodeSuccess.add(id);
    }

    public synchronized void addWorkflowNodeFailure(String id, String message) {
        workflowNodeFailure.put(id, message);
    }

    /**
     * The text has two count lines, then the success ids in list form such as "[a, b]", then one
     * line per failed id with its message.
     */
    public synchronized String report() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("workflows: total %d, succeeded %d, failed %d%n",
                workflowTotal, workflowSuccess.size(), workflowFailure.size()));
        sb.append(String.format("nodes: total %d, succeeded %d, failed %d%n",
                workflowNodeTotal, workflowNodeSuccess.size(), workflowNodeFailure.size()));
        sb.append("succeeded workflows: ").append(workflowSuccess).append(System.lineSeparator());
        sb.append("succeeded nodes: ").append(workflowNodeSuccess).append(System.lineSeparator());
        workflowFailure.forEach((id, msg) -> sb.append("failed workflow ").append(id).append(": ").append(msg).append(System.lineSeparator()));
        workflowNodeFailure.forEach((id, msg) -> sb.append("failed node ").append(id).append(": ").append(msg).append(System.lineSeparator()));
        return sb.toString();
    }
}
