package net.openhft.compiler;

/**
 * Holds the compiler shared by callers that need no folders of their own. The field is not final:
 * a caller may put another instance in its place.
 */
public class CompilerUtils {
    /**
     * Writes no files and caches by name for everyone sharing it, so the first source given for a
     * name wins.
     */
    public static CachedCompiler CACHED_COMPILER = new CachedCompiler(null, null);
}
