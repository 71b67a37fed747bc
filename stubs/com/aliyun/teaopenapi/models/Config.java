/*
 * Stand-in for the OpenAPI SDK's client configuration: the credentials and endpoint that
 * DwNewideClient builds the DataWorks client from.
 */
package com.aliyun.teaopenapi.models;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Config {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String endpoint;
    private String regionId;
}
