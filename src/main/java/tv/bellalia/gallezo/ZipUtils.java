/*
 * Packs a folder tree into a zip and unpacks a zip into a folder using java.util.zip streams.
 * zipFolder walks the folders with a stack and stores paths relative to the source folder. It adds
 * a directory entry for each folder but only the files that toIncludeFile accepts. unzipInto
 * writes each entry under the destination and skips any entry whose canonical path falls outside
 * it. The three private copy overloads share one buffered loop, and each closes only the stream it
 * opened.
 */
package tv.bellalia.gallezo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	public static void zipFolder(File srcFolder, File destZipFile) throws IOException {
		// Entry names come from relativizing against this root; for example, src/a/b.png under src
		// becomes a/b.png.
		URI root = srcFolder.toURI();
		Deque<File> folders = new LinkedList<>();
		folders.push(srcFolder);
		OutputStream fileWriter = new FileOutputStream(destZipFile);
		try {
			ZipOutputStream zip = new ZipOutputStream(fileWriter);
			// Reassigned so that the finally block closes the zip stream, which finishes the
			// archive, and not just the underlying file stream.
			fileWriter = zip;
			// walk the folder tree, storing entries relative to the source folder
			while (!folders.isEmpty()) {
				File folder = folders.pop();
				for (File f : folder.listFiles()) {
					String path = root.relativize(f.toURI()).getPath();
					if (f.isDirectory()) {
						folders.push(f);
						// A trailing slash is what marks an entry as a directory in a zip.
						if (!path.endsWith("/")) {
							path = path + "/";
						}
						// Directory entries are added even when the folder ends up holding no
						// included files.
						zip.putNextEntry(new ZipEntry(path));
					} else if (toIncludeFile(f)) {
						zip.putNextEntry(new ZipEntry(path));
						copy(f, zip);
						zip.closeEntry();
					}
				}
			}
		} finally {
			fileWriter.close();
		}
	}
	
	public static boolean toIncludeFile(File f){
		String filename = f.getName();
		// Matching uses exact suffixes and names, so an extension such as .Png or .JPg is left
		// out.
		if(filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".JPG") || filename.endsWith(".JPEG") ||
				filename.endsWith(".png") || filename.endsWith(".PNG") ||
				filename.equals("audio.3gp") ||
				filename.equals("audio.txt") ||
				filename.equals("story.json") ||
				filename.equals("temp.mp4") ||
				filename.equals("temp.gif") ||
				filename.equals("nomedia") || filename.equals(".nomedia"))
			return true;
		else	return false;
	}
	
	public static void unzipInto(File zip, File destDir) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			// The trailing separator makes the prefix test exact, so a sibling folder such as
			// dest2 does not pass as being inside dest.
			String destPath = destDir.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File entryDestination = new File(destDir,  entry.getName());
				// skip entries that would land outside the destination folder
				if (!entryDestination.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
						entryDestination.mkdirs();
				} else {
					// Parent folders are created here because an entry can come before, or
					// without, its directory entry.
					entryDestination.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					try {
						copy(in, entryDestination);
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}
	
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		// Loops until read returns -1; closing the streams is left to the caller.
		for(;;) {
			int count = in.read(buffer);
			if (count < 0) break;
			out.write(buffer, 0, count);
		}
	}
	
	private static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
	}
	
	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}	
}
