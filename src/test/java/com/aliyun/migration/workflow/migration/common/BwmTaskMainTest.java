/*
 * Runs BwmTaskMain in a separate JVM on a fresh copy of the sample task in a temporary folder. It
 * checks the exit status, the printed report and the per-project JSON files that the child keeps
 * in the folder named by DATAWORKS_STANDIN_DIR.
 */
package com.aliyun.migration.workflow.migration.common;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The program's start on the sample task, in a JVM of its own as a user runs it. */
class BwmTaskMainTest {
    @TempDir
    Path dir;

    private String output;
    private String errors;

    @BeforeEach
    void copySample() throws Exception {
        // The sample must be a directory on the file system, since Path.of on a URI inside a jar
        // fails.
        Path sample = Path.of(getClass().getResource("/sample").toURI());
        try (Stream<Path> paths = Files.walk(sample)) {
            // Files.walk yields a folder before its contents, so directories exist before their
            // files are copied. The root maps onto the empty temp folder, which REPLACE_EXISTING
            // lets the copy replace.
            for (Path path : paths.toList()) {
                Files.copy(path, dir.resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private int run() throws Exception {
        // The child reuses this JVM's java binary and class path, so it sees the same classes and
        // service registrations.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BwmTaskMain.class.getName(), dir.resolve("task.json").toString());
        builder.environment().put("DATAWORKS_STANDIN_DIR", dir.resolve("standin").toString());
        File errorFile = dir.resolve("stderr.txt").toFile();
        // Standard error goes to a file and standard output is read to its end before waitFor, so
        // a full pipe cannot stall the child.
        builder.redirectError(errorFile);
        Process process = builder.start();
        output = new String(process.getInputStream().readAllBytes());
        int status = process.waitFor();
        errors = Files.readString(errorFile.toPath());
        return status;
    }

    private JSONObject project(String id) throws Exception {
        return JSON.parseObject(Files.readString(dir.resolve("standin").resolve(id + ".json")));
    }

    /** Workflow, node and resource ids of both target projects. */
    private List<Object> ids() throws Exception {
        // Key sets in a fixed order let two runs be compared with a single equals.
        return List.of(project("1001").getJSONObject("workflows").keySet(), project("1001").getJSONObject("nodes").keySet(),
                project("1001").getJSONObject("resources").keySet(), project("1002").getJSONObject("workflows").keySet(),
                project("1002").getJSONObject("nodes").keySet());
    }

    @Test
    void sampleTaskCreatesThenUpdatesTheSameObjects() throws Exception {
        assertEquals(0, run(), errors);
        assertTrue(output.contains("workflows: total 5, succeeded 3, failed 0"), output);
        assertTrue(output.contains("failed 0\nsucceeded workflows: [wf_common, wf_etl, wf_report]"), output);
        assertEquals(2, project("1001").getJSONObject("workflows").size());
        assertEquals(1, project("1001").getJSONObject("resources").size());
        assertEquals(3, project("1002").getJSONObject("nodes").size());
        List<Object> created = ids();

        // The second run against the same project files must update, not create, so every id set
        // stays equal to the first run's.
        assertEquals(0, run(), errors);
        assertTrue(output.contains("workflows: total 5, succeeded 3, failed 0"), output);
        assertEquals(created, ids());
        JSONObject etl = JSON.parseObject(Files.readString(dir.resolve("target-package.json")))
                .getJSONArray("workflowList").getJSONObject(0);
        assertTrue(project("1001").getJSONObject("workflows").containsKey(etl.getString("TWorkflowId")));
        assertEquals("u_member", etl.getString("owner"));
        assertNull(etl.getJSONArray("workflowNodes").getJSONObject(0).getString("owner"));
        assertTrue(project("1001").getJSONObject("nodes").containsKey(etl.getJSONArray("workflowNodes").getJSONObject(0).getString("TNodeId")));
    }

    @Test
    void aProjectIdThatIsNotANumberEndsTheTask() throws Exception {
        JSONObject task = JSON.parseObject(Files.readString(dir.resolve("task.json")));
        // A non-numeric project_id must stop the task through the BwmException branch, which
        // prints the error code on standard error.
        task.getJSONObject("writerDatasource").put("project_id", "abc");
        Files.writeString(dir.resolve("task.json"), task.toJSONString());

        assertNotEquals(0, run());
        assertTrue(errors.contains("PROJECT_CONF_NOT_FOUND"), errors);
    }
}
