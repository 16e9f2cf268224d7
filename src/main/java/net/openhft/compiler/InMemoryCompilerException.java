package net.openhft.compiler;

import java.util.List;
import java.util.Map;

/**
 * Thrown when a source held in memory does not compile. Each entry of the error list describes one
 * compiler diagnostic by its kind, line, column and message, in that order.
 */
public class InMemoryCompilerException extends Exception {
    /**
     * Kept as passed in, not copied.
     */
    private final List<Map<String, Object>> errorList;

    public InMemoryCompilerException(String message, List<Map<String, Object>> errorList) {
        super(message);
        this.errorList = errorList;
    }

    /**
     * Returns the same list the compiler built, not a copy.
     */
    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }
}
