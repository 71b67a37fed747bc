/*
 * Stand-in for the items the DataWorks OpenAPI SDK lists (see Client): an object's id and spec.
 */
package com.aliyun.dataworks_public20240518.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SpecItem {
    private String id;
    private String spec;
}
