/*
 * Runs one task from its JSON file. run loads the package, rebases its resource paths and builds
 * the task context from the task's settings. It then registers the plug-ins found by
 * ServiceLoader, looks up and creates the writer named in the task, and runs init, write and close
 * on it. Last it saves the target package and prints the report. Every failure becomes exit status
 * 1 rather than an exception, and main hands the status to System.exit.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.aliyun.migration.api.WorkflowProjectPackage;
import com.aliyun.migration.api.context.TaskContext;
import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.plugin.Writer;
import com.aliyun.migration.teleport.common.element.meta.Datasource;
import com.aliyun.migration.teleport.common.element.meta.workflow.WorkflowFileResource;
import com.aliyun.migration.workflow.migration.common.spi.BwmPluginRegisterSupervisor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one migration task: java BwmTaskMain task.json. The task file names the writer's keyword
 * ("writer"), the writer datasource's properties ("writerDatasource"), the configuration
 * ("configuration"), the package file ("package") and the file the written package is saved to
 * ("targetPackage"); both paths are relative to the task file.
 */
public class BwmTaskMain {
    private static final Logger log = LoggerFactory.getLogger(BwmTaskMain.class);

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java " + BwmTaskMain.class.getName() + " <task.json>");
            System.exit(2);
        }
        System.exit(run(Path.of(args[0])));
    }

    /** Runs the task and returns the exit status: 0, or 1 when an error ended it. */
    public static int run(Path taskFile) {
        try {
            // The path is made absolute first so that getParent is not null for a bare name such
            // as task.json; the package and targetPackage paths are resolved against this folder.
            Path taskDir = taskFile.toAbsolutePath().getParent();
            JSONObject task = JSON.parseObject(Files.readString(taskFile));
            Path packageFile = taskDir.resolve(task.getString("package"));
            WorkflowProjectPackage workflowProjectPackage = JSON.parseObject(Files.readString(packageFile), WorkflowProjectPackage.class);
            if (workflowProjectPackage.getFilePath() == null) {
                workflowProjectPackage.setFilePath(packageFile.getParent().toString());
            }
            // Resource files are named relative to the package.
            List<WorkflowFileResource> files = new ArrayList<>(Optional.ofNullable(workflowProjectPackage.getFiles()).orElse(List.of()));
            // Package-level files and every workflow's files are gathered into one new list, and a
            // missing list counts as empty. The file objects are still shared, so the setPath
            // below changes them inside the package itself.
            Optional.ofNullable(workflowProjectPackage.getWorkflowList()).orElse(List.of())
                    .forEach(wf -> files.addAll(Optional.ofNullable(wf.getFiles()).orElse(List.of())));
            // For example, lib/udf.jar next to /work/pkg.json becomes /work/lib/udf.jar; an
            // absolute path comes back unchanged from resolve.
            files.forEach(file -> file.setPath(packageFile.getParent().resolve(file.getPath()).toString()));

            TaskContext taskContext = new TaskContext();
            taskContext.setWorkflowProjectPackage(workflowProjectPackage);
            Datasource datasource = new Datasource();
            // String.valueOf turns every value into text, so project_id 1001 becomes "1001". A
            // task without writerDatasource fails here and returns status 1.
            task.getJSONObject("writerDatasource").forEach((key, value) -> datasource.getProperties().put(key, String.valueOf(value)));
            taskContext.setWriterDatasource(datasource);
            taskContext.setBwmConfiguration(task.getString("configuration"));

            // Registration must come first, because lookup only sees keywords put into the shared
            // PLUGINS map by the supervisors loaded here.
            ServiceLoader.load(BwmPluginRegisterSupervisor.class).forEach(BwmPluginRegisterSupervisor::register);
            String writerClass = BwmPluginRegisterSupervisor.lookup(task.getString("writer"));
            if (writerClass == null) {
                System.err.println("no writer registered under " + task.getString("writer"));
                return 1;
            }
            Writer writer = (Writer) Class.forName(writerClass).getDeclaredConstructor().newInstance();
            String result;
            // close runs even when init or write throws, and the exception still reaches the
            // catches below. The target package is saved only after write has returned.
            try {
                writer.init(taskContext);
                result = writer.write();
            } finally {
                writer.close();
            }
            Files.writeString(taskDir.resolve(task.getString("targetPackage")),
                    JSON.toJSONString(taskContext.getTargetWorkflowProjectPackage(), JSONWriter.Feature.PrettyFormat));
            System.out.print(taskContext.getStatisticOp().report());
            System.out.println("written: " + result);
            return 0;
        } catch (BwmException e) {
            System.err.println("error " + e.getErrorCode() + ": " + e.getMessage());
            return 1;
        } catch (Exception e) {
            log.error("task failed", e);
            System.err.println("error: " + e);
            return 1;
        }
    }
}
