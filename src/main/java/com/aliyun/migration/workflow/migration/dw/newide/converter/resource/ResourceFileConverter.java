/*
 * Builds the JSON spec for a file resource from a workflow file resource. convert fills one
 * ResourceSpec with a normalized path, the file's text read from the local disk, a runtime
 * command, a resource group, local file storage and an optional datasource, then wraps it in a
 * versioned ResourceMainSpec. Settings come from taskContextConf, which setConf must populate
 * before convert runs, since convert reads it twice.
 */
package com.aliyun.migration.workflow.migration.dw.newide.converter.resource;

import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.spec.domain.dataworks.common.DatasourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ElementKind;
import com.aliyun.migration.spec.domain.dataworks.common.RuntimeResourceSpec;
import com.aliyun.migration.spec.domain.dataworks.common.ScriptSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.FileSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.ResourceMainSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.ResourceSpec;
import com.aliyun.migration.spec.domain.dataworks.resource.StorageSpec;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.workflow.migration.common.utils.BwmConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFileConverter {
    private static final Logger log = LoggerFactory.getLogger(ResourceFileConverter.class);

    protected BwmConfiguration taskContextConf;

    /**
     * Chooses the configuration to read settings from: a default one when none is given, the
     * nested "conf" section when the given configuration has one, otherwise the given
     * configuration itself.
     */
    public void setConf(BwmConfiguration bwmConfiguration) {
        if (Objects.isNull(bwmConfiguration)) {
            this.taskContextConf = BwmConfiguration.newDefault();
        } else if (Objects.nonNull(bwmConfiguration.get("conf"))) {
            this.taskContextConf = bwmConfiguration.getConfiguration("conf");
        } else {
            this.taskContextConf = bwmConfiguration;
        }
    }

    /**
     * Returns the resource spec as a JSON string, or throws IllegalStateException when the file at
     * the resource's path is missing or cannot be read. A non-null existedId becomes the spec id
     * so the output refers to an existing resource; null leaves the id unset.
     */
    public String convert(WorkflowFileResource fileResource, String existedId) {
        ResourceMainSpec mainSpec = new ResourceMainSpec();
        mainSpec.setVersion("1.1.0");
        mainSpec.setKind(ElementKind.RESOURCE);
        mainSpec.setSpec(new ArrayList<>());
        ResourceSpec spec = new ResourceSpec();
        spec.setName(fileResource.getName());
        spec.setType("file");
        if (existedId != null) {
            spec.setId(existedId);
        }
        spec.setScript(new ScriptSpec());
        // Joins folder and name, collapses doubled slashes and strips one leading slash. For
        // example, folder "/lib/" and name "a.jar" give "/lib//a.jar", then "/lib/a.jar", then
        // "lib/a.jar". The same path is used for both the script and the file spec.
        String onlinePath = fileResource.getFolder() + "/" + fileResource.getName();
        onlinePath = onlinePath.replaceAll("//", "/");
        if (onlinePath.startsWith("/")) {
            onlinePath = onlinePath.substring(1);
        }
        spec.getScript().setPath(onlinePath);
        spec.getScript().setRuntime(new HashMap<>());
        // The resource's file type is passed on as the runtime "command" entry.
        spec.getScript().getRuntime().put("command", fileResource.getFileType());

        // A missing or unreadable source file aborts the conversion, so that no resource is
        // emitted, or updated, with empty content.
        if (new File(fileResource.getPath()).exists()) {
            try {
                String content = FileUtils.readFileToString(new File(fileResource.getPath()));
                spec.getScript().setContent(content);
            } catch (Exception e) {
                log.error("Error reading file: {}\n {}", fileResource.getPath(), e.getMessage());
                throw new IllegalStateException("Error reading file: " + fileResource.getPath(), e);
            }
        } else {
            log.error("File not found: {}", fileResource.getPath());
            throw new IllegalStateException("File not found: " + fileResource.getPath());
        }
        spec.setRuntimeResource(new RuntimeResourceSpec());

        // The resource group comes from "resource.group.identifier" and is set on the runtime
        // resource only when the lookup returns a non-null value.
        String targetResourceGroup = taskContextConf.getValue("resource.group.identifier", "null",
                "", String.class, BwmServiceErrorCode.CONFIG_ERROR);
        if (targetResourceGroup != null) {
            spec.getRuntimeResource().setResourceGroup(targetResourceGroup);
        }
        spec.setFileSpec(new FileSpec());
        spec.getFileSpec().setPath(onlinePath);
        spec.getFileSpec().setStorage(new StorageSpec());
        spec.getFileSpec().getStorage().setType("local");

        // The resource is bound to a datasource only when "resource.datasource.name" names one.
        String datasourceName = taskContextConf.getValue("resource.datasource.name", null, null,
                String.class, BwmServiceErrorCode.CONFIG_ERROR);
        if (datasourceName != null) {
            spec.setDatasource(new DatasourceSpec());
            spec.getDatasource().setName(datasourceName);
            spec.getDatasource().setType("emr");
        }

        // Replaces the empty list set at the start with an immutable one-element list holding this
        // spec.
        mainSpec.setSpec(List.of(spec));

        return ResourceMainSpec.getResourceMainSpecJson(mainSpec).toJSONString();
    }
}
