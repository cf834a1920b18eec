package nxd.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static file helpers. The settings file is a Java properties file.
 */
public class FileUtil {

	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public static boolean makeDirs(String path) {
		// mkdirs gives false when the directory already exists, and that still counts as success.
		return new File(path).mkdirs() || isDirectory(path);
	}

	public static long size(String path) {
		return new File(path).length();
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}

	/** Deletes the directory with everything in it. */
	public static boolean deleteDirectory(String path) {
		if (!exists(path))
			return false;
		try (Stream<java.nio.file.Path> s = Files.walk(Paths.get(path))) {
			// Deepest paths come first, so each directory is already empty when it is deleted.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			return true;
		} catch (Exception e) {
			logger.error("FU, deleteDirectory {}, {}", path, e.toString());
			return false;
		}
	}

	public static boolean move(String from, String to) {
		try {
			Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			logger.error("FU, move {}, {}", from, e.toString());
			return false;
		}
	}

	/** Full paths of the files in a directory, sorted; empty if there is none. */
	public static String[] listFiles(String dir) {
		// listFiles gives null when dir is not a directory or can't be read.
		File[] files = new File(dir).listFiles(File::isFile);
		if (files == null)
			return new String[0];
		return Arrays.stream(files).map(File::getPath).sorted().toArray(String[]::new);
	}

	/** listFiles, only names ending with "." + ext. */
	public static String[] listFilesByExt(String dir, String ext) {
		// ext is given without the dot, e.g. "tgz".
		return Arrays.stream(listFiles(dir)).filter(f -> f.endsWith("." + ext)).toArray(String[]::new);
	}

	/** The UTF-8 text of a file; "" when it can't be read. */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error("FU, readFile {}, {}", path, e.toString());
			return "";
		}
	}

	/** The lines of a file; empty when it can't be read. */
	public static String[] readLines(String path, String charset) {
		try {
			return Files.readAllLines(Paths.get(path), Charset.forName(charset)).toArray(new String[0]);
		} catch (Exception e) {
			logger.error("FU, readLines {}, {}", path, e.toString());
			return new String[0];
		}
	}

	/** Writes a UTF-8 text file; false on error. */
	public static boolean writeFile(String path, String text) {
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			logger.error("FU, writeFile {}, {}", path, e.toString());
			return false;
		}
	}

	/** The properties of a file; empty when it can't be read. */
	public static Properties loadProperties(String path) {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			prop.load(in);
		} catch (Exception e) {
			logger.error("FU, loadProperties {}, {}", path, e.toString());
		}
		return prop;
	}

	/** One value of a properties file; "" when absent. */
	public static String getValue(String path, String key) {
		return loadProperties(path).getProperty(key, "").trim();
	}

	/** Sets one key of a properties file, keeping the others. */
	public static boolean writeConfig(String path, String key, String value) {
		// If the file can't be read, it is rewritten holding only this key.
		Properties prop = loadProperties(path);
		prop.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(path)) {
			// store rewrites the whole file. Comments and key order are lost, and a time stamp
			// comment line is added.
			prop.store(out, null);
			return true;
		} catch (Exception e) {
			logger.error("FU, writeConfig {}, {}", path, e.toString());
			return false;
		}
	}

	/** Unpacks the plain files of a .tgz archive into dir itself (folders inside the archive are dropped). */
	public static void extractTgz(String tgz, String dir) throws Exception {
		try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(tgz)))) {
			byte[] header = new byte[512];
			// A tar archive is a run of 512-byte headers, each followed by its data. A header that
			// starts with a zero byte ends the archive.
			while (in.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
				// The name is bytes 0-99, cut at the first NUL. The size is bytes 124-135 in
				// octal, e.g. "00000001274" is 700.
				String name = new String(header, 0, 100, StandardCharsets.US_ASCII).replaceAll("\0.*", "").trim();
				String octal = new String(header, 124, 12, StandardCharsets.US_ASCII).replaceAll("[^0-7]", "");
				long size = octal.isEmpty() ? 0 : Long.parseLong(octal, 8);
				// Only the last part of the name is kept, so every file lands directly in dir.
				File f = new File(dir, new File(name).getName());
				// A type flag of '0' or NUL marks a regular file. Directories, links and other
				// types are read past.
				boolean isFile = header[156] == '0' || header[156] == 0;
				if (isFile && !name.isEmpty()) {
					try (OutputStream out = new FileOutputStream(f)) {
						out.write(in.readNBytes((int) size));
					}
				} else {
					in.readNBytes((int) size);
				}
				// Data is padded to a whole 512-byte block. 700 bytes are followed by (512 - 188)
				// % 512 = 324 padding bytes, and 1024 bytes by none.
				in.readNBytes((int) ((512 - size % 512) % 512));
			}
		}
	}
}
