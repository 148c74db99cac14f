/*
 * Static helpers that build java.nio.file exceptions and return them without throwing, plus three
 * methods with empty bodies.
 */
package coil3.size

object `ScaleDrawable$$ExternalSyntheticApiModelOutline0` {
    /**
     * JvmStatic lets Java code call each method as a static method on the class.
     */
    @JvmStatic
    public final fun noOp() {}
    @JvmStatic
    public final fun noOpA() {}
    @JvmStatic
    public final fun noOpB() {}
    @JvmStatic
    public final fun createFileSystemException(file: String?): java.nio.file.FileSystemException  {
        return java.nio.file.FileSystemException(file)
    }
    @JvmStatic
    public final fun createFileSystemException(file: String?, other: String?, reason: String?): java.nio.file.FileSystemException  {
        return java.nio.file.FileSystemException(file, other, reason)
    }
    @JvmStatic
    public final fun createFileSystemLoopException(file: String?): java.nio.file.FileSystemLoopException  {
        return java.nio.file.FileSystemLoopException(file)
    }
    @JvmStatic
    public final fun createNoSuchFileException(file: String?, other: String?, reason: String?): java.nio.file.NoSuchFileException  {
        return java.nio.file.NoSuchFileException(file, other, reason)
    }
}
