package uts.sdk.modules.zooWatermarkCamera

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

class ZooWatermarkPreviewProvider : ContentProvider() {
	companion object {
		private const val AUTHORITY_SUFFIX = ".zoo_watermark_camera.preview"
		private const val PATH_CAPTURE = "capture"

		fun uriFor(context: Context, file: File): String {
			val captureDir = zooCaptureDir(context).canonicalFile
			val source = file.canonicalFile
			// Comparing canonical parents turns away files in subfolders and symlinks that resolve
			// elsewhere; a missing file fails because isFile is false.
			if (source.parentFile != captureDir || !source.isFile) {
				throw FileNotFoundException("file is outside capture dir")
			}
			return Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT)
				.authority(context.packageName + AUTHORITY_SUFFIX)
				.appendPath(PATH_CAPTURE)
				.appendPath(source.name)
				.build()
				.toString()
		}
	}

	override fun onCreate(): Boolean = true

	/**
	 * With a null cursor, clients get no metadata such as display name or size from this provider.
	 */
	override fun query(
		uri: Uri,
		projection: Array<out String>?,
		selection: String?,
		selectionArgs: Array<out String>?,
		sortOrder: String?
	): Cursor? = null

	@Throws(FileNotFoundException::class)
	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
		// Only the exact mode "r" passes; "w" or "rw" fail with FileNotFoundException.
		if (mode != "r") {
			throw FileNotFoundException("preview files are read-only")
		}
		return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY)
	}

	override fun getType(uri: Uri): String {
		// resolveFile may throw here, so an unknown URI fails rather than getting a type;
		// "shot.JPG" becomes "jpg" before the MIME lookup.
		val extension = resolveFile(uri).extension.lowercase(Locale.ROOT)
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
			?: "application/octet-stream"
	}

	override fun insert(uri: Uri, values: ContentValues?): Uri {
		throw UnsupportedOperationException("preview files are read-only")
	}

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
		throw UnsupportedOperationException("preview files are read-only")
	}

	override fun update(
		uri: Uri,
		values: ContentValues?,
		selection: String?,
		selectionArgs: Array<out String>?
	): Int {
		throw UnsupportedOperationException("preview files are read-only")
	}

	@Throws(FileNotFoundException::class)
	private fun resolveFile(uri: Uri): File {
		val context = context ?: throw FileNotFoundException("provider is not ready")
		val segments = uri.pathSegments
		// Exactly two segments are needed, as in /capture/a.jpg; /capture/x/a.jpg or /other/a.jpg
		// are refused.
		if (segments.size != 2 || segments[0] != PATH_CAPTURE) {
			throw FileNotFoundException("invalid preview URI")
		}
		val captureDir = zooCaptureDir(context).canonicalFile
		// pathSegments are decoded, so an encoded slash or ".." can reach this name;
		// canonicalizing before the parent check catches it.
		val source = File(captureDir, segments[1]).canonicalFile
		// Only serve regular files located directly inside the capture directory
		if (source.parentFile != captureDir || !source.isFile) {
			throw FileNotFoundException("preview file not found")
		}
		return source
	}
}
