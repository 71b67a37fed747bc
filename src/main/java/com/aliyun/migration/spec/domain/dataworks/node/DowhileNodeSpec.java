package com.aliyun.migration.spec.domain.dataworks.node;

import com.aliyun.migration.spec.domain.dataworks.common.DependencyNodeSpec;

import java.util.List;

import lombok.Data;

/** The body of a cycle node and the node that ends each round. */
@Data
public class DowhileNodeSpec {
    private List<NodeSingleSpec> nodes;
    private List<DependencyNodeSpec> flow;
    private NodeSingleSpec whileEndNode;
}
