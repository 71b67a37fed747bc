package com.aliyun.migration.spec.domain.dataworks.common;

import java.util.List;

import lombok.Data;

/** The upstream outputs that one node or workflow depends on. */
@Data
public class DependencyNodeSpec {
    private String nodeId;
    private List<DependencySingleSpec> depends;
}
