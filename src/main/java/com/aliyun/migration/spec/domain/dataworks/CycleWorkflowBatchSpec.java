package com.aliyun.migration.spec.domain.dataworks;

import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;

import java.util.List;

import lombok.Data;

/** The body of a workflow spec: id is the definition's id, flow the workflow's own upstreams. */
@Data
public class CycleWorkflowBatchSpec {
    private String id;
    private String name;
    private ElementKind type;
    private List<CycleWorkflowSingleSpec> workflows;
    private List<DependencyNodeSpec> flow;
}
