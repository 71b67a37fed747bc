/*
 * Picks the target project for a workflow, node or file resource from the project.mapping rules.
 * The writer's own project id and name, given at construction, serve as the fallback. Rules are
 * parsed once and kept in order, and each lookup scans them for the first match.
 */
package com.aliyun.migration.workflow.migration.common.config;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.migration.teleport.common.element.meta.workflow.Workflow;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The "project.mapping" rules: a JSON array of {"source", "targetProjectId", "targetProjectName"}.
 * The first rule whose source is the object's project name or id gives its target project; with
 * no such rule, the writer's own project.
 */
public class WriterProjectMappingRuleGroup {
    private final List<JSONObject> rules = new ArrayList<>();
    private final Pair<String, String> defaultTarget;

    public WriterProjectMappingRuleGroup(String rulesJson, String projectId, String projectName) {
        this.defaultTarget = Pair.of(projectId, projectName);
        // Null or blank text leaves the list empty, so every lookup returns the default pair.
        if (StringUtils.isNotBlank(rulesJson)) {
            JSONArray array = JSONArray.parseArray(rulesJson);
            for (int i = 0; i < array.size(); i++) {
                rules.add(array.getJSONObject(i));
            }
        }
    }

    public Pair<String, String> getTargetProjectId4Workflow(Workflow workflow) {
        return target(workflow.getProjectName(), workflow.getProjectId());
    }

    public Pair<String, String> getTargetProjectId4Node(WorkflowNode node) {
        return target(node.getProjectName(), node.getProjectId());
    }

    public Pair<String, String> getTargetProjectId4FileResource(WorkflowFileResource fileResource) {
        // A file resource has no project name, so only a rule naming its project id can match.
        return target(null, fileResource.getProjectId());
    }

    private Pair<String, String> target(String projectName, String projectId) {
        for (JSONObject rule : rules) {
            String source = rule.getString("source");
            // Matching is exact and case-sensitive against either the name or the id. For example,
            // with rules for "src_proj" and then "101", a node of project src_proj with id 101
            // takes the first rule's target. A rule without a source never matches, and a matching
            // rule that lacks a target field puts null in that half of the pair.
            if (source != null && (source.equals(projectName) || source.equals(projectId))) {
                return Pair.of(rule.getString("targetProjectId"), rule.getString("targetProjectName"));
            }
        }
        return defaultTarget;
    }
}
