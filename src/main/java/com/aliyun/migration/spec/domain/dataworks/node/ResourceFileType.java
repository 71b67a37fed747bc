package com.aliyun.migration.spec.domain.dataworks.node;

/**
 * The type of a file resource. Text naming no type is a plain file.
 */
public enum ResourceFileType {
    FILE, JAR, PYTHON, ARCHIVE;

    public static ResourceFileType of(String fileType) {
        for (ResourceFileType type : values()) {
            if (type.name().equalsIgnoreCase(fileType)) {
                return type;
            }
        }
        return FILE;
    }
}
