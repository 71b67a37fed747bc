/*
 * Holds the inner nodes of a traverse node and the dependency flow among them.
 */
package com.aliyun.migration.spec.domain.dataworks.node;

import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;

import java.util.List;

import lombok.Data;

/** The body of a traverse node. */
@Data
public class ForeachNodeSpec {
    private List<NodeSingleSpec> nodes;
    private List<DependencyNodeSpec> flow;
}
