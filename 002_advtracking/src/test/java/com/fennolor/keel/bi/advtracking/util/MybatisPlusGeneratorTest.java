/*
 * Runs the MybatisPlusGenerator command for "advtracking" the way a person would run it, then
 * checks that the entity it writes compiles. The command runs in its own class loader built from
 * the test classpath minus test-classes. user.dir points at a temp folder while it runs, so the
 * generated files land there. Both the working folder and the context loader are restored
 * afterwards.
 */
package com.fennolor.keel.bi.advtracking.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MybatisPlusGeneratorTest {

    /**
     * The command writes app_management's files under the working folder; the entity compiles. It reads
     * generator.properties from the first classpath folder, so it runs as a person runs it: without test-classes.
     */
    @Test
    void generatedEntityCompiles(@TempDir Path dir) throws Exception {
        // The classpath is kept whole for the compile step; user.dir is saved to restore it later.
        String classPath = System.getProperty("java.class.path"), userDir = System.getProperty("user.dir");
        List<URL> urls = new ArrayList<>();
        for (String p : classPath.split(File.pathSeparator)) {
            // Dropping test-classes means the generator finds the main generator.properties first.
            if (!p.endsWith("test-classes")) urls.add(Path.of(p).toUri().toURL());
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        System.setProperty("user.dir", dir.toString());
        // Its parent is the platform loader, so application classes come only from these URLs and
        // not from the test's loader.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            // Initializes the driver inside the new loader, so it registers as a class that the
            // generator's loader can see.
            Class.forName("org.mariadb.jdbc.Driver", true, loader);
            // Called by reflection because the class comes from the other loader. The cast to
            // Object passes the array as the single argument.
            loader.loadClass(MybatisPlusGenerator.class.getName()).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[]{"advtracking"});
        } finally {
            System.setProperty("user.dir", userDir);
            Thread.currentThread().setContextClassLoader(context);
        }
        Path entity = dir.resolve("src/main/java/com/fennolor/keel/bi/advtracking/db/entity/AppManagementEntity.java");
        // A result of 0 means the entity compiled against the full classpath. The output goes
        // under the temp folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath,
                "-d", dir.resolve("out").toString(), entity.toString()));
    }
}
