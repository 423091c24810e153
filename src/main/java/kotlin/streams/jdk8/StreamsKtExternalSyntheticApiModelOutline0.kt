/*
 * Groups thin static wrappers, each making exactly one call to java.nio.file.Files, Path or the
 * given cache and returning that call's result unchanged. No state is kept between calls and none
 * depends on another, so they may be called in any order. Array parameters are spread into the
 * varargs of the matching Files method, and any IOException from the platform call passes straight
 * out, as the Throws annotations declare to Java callers.
 */
package kotlin.streams.jdk8

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

/** Static forwarders to platform file and class-value APIs. */
object StreamsKtExternalSyntheticApiModelOutline0 {
    /**
     * JvmStatic lets Java code call each member as a plain static method without going through the
     * object instance.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyToStream(path: Path, stream: OutputStream): Long {
        // The result is the number of bytes copied; the stream is left open for the caller to
        // close.
        return Files.copy(path, stream)
    }

    @JvmStatic
    fun toFile(path: Path): File {
        // Path.toFile throws UnsupportedOperationException for paths outside the default file
        // system.
        return path.toFile()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getAttribute(path: Path, attribute: String, options: Array<LinkOption>): Any? {
        // The attribute name takes the form view:name, for example basic:size; an empty options
        // array follows symbolic links.
        return Files.getAttribute(path, attribute, *options)
    }

    @JvmStatic
    fun getCachedCtor(cache: `ClassValueCtorCache$cache$1`, clazz: Class<*>): Any? {
        // Unlike the file wrappers, this declares no IOException and returns whatever get yields
        // for the class, possibly null.
        return cache.get(clazz)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun openByteChannel(path: Path, options: Set<OpenOption>, attributes: Array<FileAttribute<*>>): SeekableByteChannel {
        // With an empty options set the channel is opened for reading only.
        return Files.newByteChannel(path, options, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(prefix: String?, attributes: Array<FileAttribute<*>>): Path {
        return Files.createTempDirectory(prefix, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readSymbolicLink(path: Path): Path {
        return Files.readSymbolicLink(path)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createTempFileWithSuffix(directory: Path, prefix: String?, suffix: String?, attributes: Array<FileAttribute<*>>): Path {
        // A null suffix makes Files use .tmp, so prefix tmp gives a name like tmp123.tmp.
        return Files.createTempFile(directory, prefix, suffix, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectoryIn(directory: Path, prefix: String?, attributes: Array<FileAttribute<*>>): Path {
        return Files.createTempDirectory(directory, prefix, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createLink(link: Path, existing: Path): Path {
        // Argument order matters: link is the new entry to create, and existing must already
        // exist.
        return Files.createLink(link, existing)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createSymbolicLink(link: Path, target: Path, attributes: Array<FileAttribute<*>>): Path {
        return Files.createSymbolicLink(link, target, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setLastModifiedTime(path: Path, time: FileTime): Path {
        return Files.setLastModifiedTime(path, time)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun setOwner(path: Path, owner: UserPrincipal): Path {
        return Files.setOwner(path, owner)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(path: Path, attributes: Array<FileAttribute<*>>): Path {
        return Files.createDirectory(path, *attributes)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getOwner(path: Path, options: Array<LinkOption>): UserPrincipal {
        return Files.getOwner(path, *options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readAttributes(path: Path, attributes: String, options: Array<LinkOption>): Map<String, Any?> {
        // For example posix:permissions,owner yields a map keyed by permissions and owner.
        return Files.readAttributes(path, attributes, *options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getPosixFilePermissions(path: Path, options: Array<LinkOption>): Set<PosixFilePermission> {
        return Files.getPosixFilePermissions(path, *options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun delete(path: Path) {
        // Throws NoSuchFileException when nothing is there, and DirectoryNotEmptyException for a
        // non-empty directory.
        Files.delete(path)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun isHidden(path: Path): Boolean {
        return Files.isHidden(path)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun createFile(path: Path, attributes: Array<FileAttribute<*>>): Path {
        // The existence check and creation are one atomic step, so an existing file causes
        // FileAlreadyExistsException.
        return Files.createFile(path, *attributes)
    }
}
