/*
 * Static helpers for local files and zip entries: whole-file byte reads, creating or recreating
 * files and folders, recursive folder removal, splitting names around the last dot, and
 * line-by-line text substitution. Each I/O method catches IOException itself and prints the stack
 * trace instead of throwing. Callers therefore learn of failure only from a null, false or partly
 * finished result. createFile and mkdir call rmdir when a folder is in the way. changeContent
 * writes to a sibling .tmp file, then either renames it over the source or hands it to copyFile.
 */
package eltario.her.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具类
 */
public class FileUtil {

	public static boolean deleteFile(String file) {
	    File f = new File(file);
	    return deleteFile(f);
	}

	public static boolean deleteFile(File file) {
	    return file.delete();
	}

	/**
	 * Copies the file into memory one byte at a time. It returns null when the file cannot be
	 * opened or a read fails, because b is assigned only after the loop completes.
	 */
	public static byte[] read(File f) {
		byte[] b = null;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			fis = new FileInputStream(f);
			int c;
			while ((c = fis.read()) != -1) {
				baos.write(c);
			}
			b = baos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1){
			e1.printStackTrace();
		} finally {
			try {
				if(baos != null) baos.close();
				if(fis != null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Returns the File whether or not creation succeeded. A missing file gets its parent folders
	 * made first. A folder at the path is removed with its contents and replaced by an empty file.
	 * An existing file is emptied only when forceDel is true.
	 */
	public static File createFile(String filePath, boolean forceDel) {
		File f = new File(filePath);
		try {
			if(!f.exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			else if(f.isDirectory()) {
				rmdir(f);
				f.createNewFile();
			}
			else if(forceDel) {
				f.delete();
				f.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}

	public static void write(File file, String content) {
		// Null content returns before the stream is opened, so an existing file is not truncated.
		if(content == null) return;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// Encodes with the platform default charset and overwrites the file rather than
			// appending.
			fos.write(content.getBytes());
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			if(fos != null) {
		        try {
					fos.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	/**
	 * A plain file at the path is deleted so that mkdirs can create the folder there. An existing
	 * folder is wiped and rebuilt only when forceDel is true.
	 */
	public static File mkdir(String folderPath, boolean forceDel) {
		File f = new File(folderPath);
		if(f.isFile()) f.delete();
		if(f.isDirectory() && forceDel) rmdir(f);
		f.mkdirs();
		return f;
	}

    /**
     * Works depth-first, removing children before the folder itself, because File.delete does not
     * remove a non-empty directory.
     */
    public static void rmdir(File f) {
    	File[] files = f.listFiles();
    	for(int i = 0 ; i < files.length ; ++i) {
    		File tmp = files[i];
    		if(tmp.isDirectory()) rmdir(tmp);
    		else tmp.delete();
    	}
		f.delete();
    }

	/**
	 * Returns the text between the last separator and the last dot. With "/" as separator,
	 * "a/b.txt" gives "b" and "c" gives "c", since a missing separator makes idxSpe -1 and the
	 * substring start 0. It returns null when the dot lies before the last separator, as in
	 * "a.d/b", or when a dotless path ends in a separator.
	 */
	public static String getFileName(String fullFileName) {
		int idxSpe = fullFileName.lastIndexOf(File.separator);
		int idxDot = fullFileName.lastIndexOf(".");
		if(idxDot >= 0) {
			return idxSpe < idxDot ? fullFileName.substring(idxSpe + 1, idxDot) : null;
		}
		else {
			return fullFileName.endsWith(File.separator) ? null : fullFileName.substring(idxSpe + 1);
		}
	}

	/**
	 * Null input gives null and a name without a dot gives an empty string. "a.tar.gz" gives "gz",
	 * because only the last dot counts.
	 */
	public static String getFileSuffix(String fullFileName) {
		String suffix = null;
		if(fullFileName != null) {
			int idx = fullFileName.lastIndexOf(".");
			if(idx != -1) {
				suffix = fullFileName.substring(idx + 1);
			}
			else {
				suffix = "";
			}
		}
		return suffix;
	}

	/**
	 * Mirrors getFileSuffix: "a.tar.gz" gives "a.tar", a name without a dot is returned whole, and
	 * null stays null.
	 */
	public static String getFilePrefix(String fullFileName) {
		String prefix = null;
		if(fullFileName != null) {
			int idx = fullFileName.lastIndexOf(".");
			if(idx != -1) {
				prefix = fullFileName.substring(0, idx);
			}
			else {
				prefix = fullFileName;
			}
		}
		return prefix;
	}

	/**
	 * Scans the entries for an exact name match and reads only the first match. It returns null if
	 * no entry matches or a read fails.
	 */
	public static byte[] read(ZipFile zFile, String entryName) {
		byte[] data = null;
    	InputStream inStream = null;
    	ByteArrayOutputStream baos = null;
        Enumeration<? extends ZipEntry> enumeration = zFile.entries();
		try {
	        while (enumeration.hasMoreElements()) {
	        	ZipEntry entry = enumeration.nextElement();
	        	if(entryName.equals(entry.getName())) {
	        		baos = new ByteArrayOutputStream();
	        		inStream = zFile.getInputStream(entry);
					int c;
					while ((c = inStream.read()) != -1) {
						baos.write(c);
					}
					data = baos.toByteArray();
					break;
	        	}
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	    	try {
	    		if(baos != null) baos.close();
	    		if(inStream != null) inStream.close();
	    	} catch (IOException ie) {
	    		ie.printStackTrace();
	    	}
	    }
		return data;
    }

	/**
	 * Replaces every occurrence of srcContent in each line and writes the result to the source
	 * path plus ".tmp". Lines are rejoined with "\n", so the output ends with a newline. It
	 * returns true only when at least one line matched and no IOException occurred.
	 */
	public static boolean changeContent(File src, File des, String srcContent, String desContent) {
		boolean matched = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		BufferedReader br = null;
		File tmp = null;
		try {
			fis = new FileInputStream(src);
			tmp = new File(src.getAbsolutePath() + ".tmp");
			fos = new FileOutputStream(tmp);
			br = new BufferedReader(new InputStreamReader(fis));
			String readLine;
			while ((readLine = br.readLine()) != null) {
				if(readLine.contains(srcContent)) {
					matched = true;
					readLine = readLine.replace(srcContent, desContent);
				}
				fos.write((readLine + "\n").getBytes());
				fos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure counts as no match, so the partial temp file is deleted below rather
			// than installed.
			matched = false;
		} finally {
			try {
				if(fos != null) fos.close();
				if(br != null) br.close();
				if(fis != null) fis.close();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		if(matched) {
			// With no destination the source is replaced in place. Otherwise the source stays
			// unchanged and the edited text goes to des.
			if(des == null) {
				src.delete();
				tmp.renameTo(src);
			}
			else {
				copyFile(tmp, des);
				tmp.delete();
			}
		} else if (tmp != null) {
			tmp.delete();
		}
		return matched;
	}

	/**
	 * Copies in 1024-byte chunks and writes only readLength bytes of each chunk, so a short final
	 * read adds no stale buffer bytes.
	 */
	public static void copyFile(File src, File des) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(des);
			int readLength;
			while ((readLength = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, readLength);
				fos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
