package com.aliyun.migration.spec.domain.dataworks.node;

import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DataWorks regions. getName() is the region id that the client is built with.
 */
@Getter
@AllArgsConstructor
public enum EndPoint {
    CN_HANGZHOU("cn-hangzhou"),
    CN_SHANGHAI("cn-shanghai"),
    CN_BEIJING("cn-beijing"),
    CN_SHENZHEN("cn-shenzhen"),
    CN_ZHANGJIAKOU("cn-zhangjiakou"),
    CN_WULANCHABU("cn-wulanchabu"),
    CN_CHENGDU("cn-chengdu"),
    CN_HONGKONG("cn-hongkong"),
    AP_SOUTHEAST_1("ap-southeast-1"),
    AP_SOUTHEAST_3("ap-southeast-3"),
    AP_SOUTHEAST_5("ap-southeast-5"),
    AP_NORTHEAST_1("ap-northeast-1"),
    EU_CENTRAL_1("eu-central-1"),
    EU_WEST_1("eu-west-1"),
    US_WEST_1("us-west-1"),
    US_EAST_1("us-east-1"),
    ME_EAST_1("me-east-1");

    private static final Logger log = LoggerFactory.getLogger(EndPoint.class);

    private final String name;

    /**
     * The region named in the endpoint's host, e.g. "dataworks.cn-shanghai.aliyuncs.com" gives
     * CN_SHANGHAI. A blank endpoint, or one naming no region, is a configuration error.
     */
    public static EndPoint getEndPoint(String endpoint) {
        if (StringUtils.isNotBlank(endpoint)) {
            String host = StringUtils.substringBefore(endpoint.replaceFirst("^[a-zA-Z]+://", ""), "/");
            List<String> labels = Arrays.asList(host.toLowerCase().split("[.:]"));
            for (EndPoint endPoint : values()) {
                if (labels.contains(endPoint.getName())) {
                    return endPoint;
                }
            }
        }
        log.error("endpoint names no DataWorks region: {}", endpoint);
        throw BwmException.asBwmException(BwmServiceErrorCode.CONFIG_ERROR);
    }
}
