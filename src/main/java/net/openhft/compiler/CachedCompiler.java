/*
 * Compiles one source string per call with the system Java compiler and keeps each class file in
 * memory. It can also copy the source and class files to folders. loadFromJava checks its
 * per-instance cache, calls compile and adds every resulting class file to a shared byte map. It
 * then asks a private class loader for the requested name, and that loader defines classes from
 * the byte map on demand, so nested classes compiled alongside are found later too. Compile errors
 * become an InMemoryCompilerException carrying every diagnostic.
 */
package net.openhft.compiler;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compiles Java source held in a string with the JDK's compiler, keeps the class files in memory
 * and defines them in a class loader of its own. Each class name is compiled once per instance;
 * later loads of that name return the class already loaded.
 */
public class CachedCompiler {
    private final File sourceDir;
    private final File classDir;
    /**
     * Maps binary class name to class-file bytes from every successful compile of this instance;
     * findClass reads it and can run outside loadFromJava's lock, for example when a loaded class
     * first resolves a nested class.
     */
    private final Map<String, byte[]> classBytes = new ConcurrentHashMap<>();
    /**
     * Only touched inside the synchronized loadFromJava.
     */
    private final Map<String, Class<?>> loadedClasses = new HashMap<>();
    /**
     * ClassLoader.loadClass tries already-loaded classes and then this parent before findClass, so
     * a name the parent can load is never taken from classBytes, and each name is defined at most
     * once per loader.
     */
    private final ClassLoader classLoader = new ClassLoader(CachedCompiler.class.getClassLoader()) {
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            byte[] bytes = classBytes.get(name);
            if (bytes == null) {
                throw new ClassNotFoundException(name);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    };

    /**
     * @param sourceDir where each source is also written, in its package folder; null for none
     * @param classDir  where each class file is also written, in its package folder; null for none
     */
    public CachedCompiler(File sourceDir, File classDir) {
        this.sourceDir = sourceDir;
        this.classDir = classDir;
    }

    public synchronized Class<?> loadFromJava(String className, String javaCode)
            throws ClassNotFoundException, InMemoryCompilerException {
        Class<?> clazz = loadedClasses.get(className);
        if (clazz == null) {
            // If compile throws, nothing is added or cached; bytes of every class the source
            // produced go in, not only className.
            classBytes.putAll(compile(className, javaCode));
            // A source that compiles but does not declare className makes this throw
            // ClassNotFoundException, with nothing cached for className.
            clazz = classLoader.loadClass(className);
            loadedClasses.put(className, clazz);
        }
        return clazz;
    }

    private Map<String, byte[]> compile(String className, String javaCode) throws InMemoryCompilerException {
        // For example demo.Square becomes demo/Square.
        String path = className.replace('.', '/');
        // Written before compiling, so a source that fails to compile is still saved.
        write(sourceDir, path + ".java", javaCode.getBytes(StandardCharsets.UTF_8));
        // The URI path ends in the simple name plus .java, which javac compares with the name of a
        // public top-level class.
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + path + ".java"),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return javaCode;
            }
        };

        // Null when the running Java has no compiler, so this needs a JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        Map<String, byte[]> compiled = new HashMap<>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<JavaFileManager>(
                compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
                                                       FileObject sibling) {
                // name is a binary name such as demo.Square$Inner; the bytes are stored under it
                // when javac closes the stream, and nothing goes to disk here.
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return new ByteArrayOutputStream() {
                            @Override
                            public void close() {
                                compiled.put(name, toByteArray());
                            }
                        };
                    }
                };
            }
        };
        try (fileManager) {
            // The boolean result is ignored; success is judged from the diagnostics below.
            compiler.getTask(null, fileManager, diagnostics, null, null, List.of(source)).call();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot close the file manager", e);
        }

        List<Map<String, Object>> errorList = new ArrayList<>();
        boolean failed = false;
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("kind", diagnostic.getKind());
            // getLineNumber returns a long, so the stored value is a Long.
            error.put("line", diagnostic.getLineNumber());
            error.put("column", diagnostic.getColumnNumber());
            error.put("message", diagnostic.getMessage(null));
            errorList.add(error);
            // Warnings and notes are listed too, but only an ERROR makes the compile fail.
            failed |= diagnostic.getKind() == Diagnostic.Kind.ERROR;
        }
        if (failed) {
            // The message holds the list's toString, such as {kind=ERROR, line=2, column=13,
            // message=...}.
            throw new InMemoryCompilerException("Compilation of " + className + " failed: " + errorList, errorList);
        }
        // Class files are written only after a clean compile; demo.Square$Inner goes to
        // demo/Square$Inner.class.
        for (Map.Entry<String, byte[]> entry : compiled.entrySet()) {
            write(classDir, entry.getKey().replace('.', '/') + ".class", entry.getValue());
        }
        return compiled;
    }

    private static void write(File dir, String path, byte[] bytes) {
        // A null folder means the data stays in memory only.
        if (dir == null) {
            return;
        }
        try {
            Path file = dir.toPath().resolve(path);
            // Makes the package folders first; Files.write then replaces any existing file.
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            // Unchecked, so it passes out of loadFromJava without appearing in its throws clause.
            throw new IllegalStateException("Cannot write " + path + " under " + dir, e);
        }
    }
}
