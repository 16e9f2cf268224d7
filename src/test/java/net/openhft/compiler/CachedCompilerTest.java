/*
 * Exercises CachedCompiler without output folders: running a loaded class and its nested class,
 * the error list of a broken source, a name the source never declares, and caching per instance.
 */
package net.openhft.compiler;

import org.junit.Test;

import javax.tools.Diagnostic;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class CachedCompilerTest {
    /**
     * The nested class makes the compile produce two class files, demo.Square and
     * demo.Square$Inner.
     */
    private static final String SQUARE = "package demo;\n"
            + "public class Square {\n"
            + "    public static int of(int x) { return x * x; }\n"
            + "    public static class Inner { }\n"
            + "}\n";

    @Test
    public void loadsAClassWhoseMethodsAndNestedClassesWork() throws Exception {
        Class<?> square = new CachedCompiler(null, null).loadFromJava("demo.Square", SQUARE);
        // invoke boxes 7 * 7 into Integer 49, which equals the autoboxed expected value.
        assertEquals(49, square.getMethod("of", int.class).invoke(null, 7));
        // Inner is never requested through loadFromJava; the loader finds it through findClass in
        // the stored bytes.
        assertEquals("demo.Square$Inner", square.getClassLoader().loadClass("demo.Square$Inner").getName());
    }

    @Test
    public void reportsEachCompileErrorWithItsLine() throws Exception {
        try {
            new CachedCompiler(null, null).loadFromJava("Broken",
                    "public class Broken {\n    int a = true;\n    void b() { return 1; }\n}\n");
            fail("compiled a broken source");
        } catch (InMemoryCompilerException e) {
            List<Map<String, Object>> errors = e.getErrorList();
            assertEquals(2, errors.size());
            assertEquals(Diagnostic.Kind.ERROR, errors.get(0).get("kind"));
            // Lines are stored as Long, hence 2L rather than 2.
            assertEquals(2L, errors.get(0).get("line"));
            assertEquals(Diagnostic.Kind.ERROR, errors.get(1).get("kind"));
            assertEquals(3L, errors.get(1).get("line"));
        }
    }

    @Test(expected = ClassNotFoundException.class)
    public void aNameTheSourceDoesNotDeclareIsNotFound() throws Exception {
        // An empty source compiles with no errors but yields no classes, so loading the name
        // fails.
        new CachedCompiler(null, null).loadFromJava("Missing", "");
    }

    @Test
    public void cachesPerInstance() throws Exception {
        CachedCompiler compiler = new CachedCompiler(null, null);
        Class<?> first = compiler.loadFromJava("demo.Square", SQUARE);
        // The second source is not valid Java; it passes only because the cached class is returned
        // without compiling.
        assertSame(first, compiler.loadFromJava("demo.Square", "not compiled again"));
        // A new instance has its own loader, so the same name yields a distinct Class object.
        assertNotSame(first, new CachedCompiler(null, null).loadFromJava("demo.Square", SQUARE));
    }
}
