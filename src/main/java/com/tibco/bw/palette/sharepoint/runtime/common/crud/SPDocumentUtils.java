/*
 * Loads bytes to upload: a local file, which must exist, be a regular file and not exceed a size
 * limit before it is read whole into memory, or a bundled .aspx template read from the class path.
 * Read failures become plugin exceptions, and streams are closed in finally blocks either way.
 */
package com.tibco.bw.palette.sharepoint.runtime.common.crud;

import com.tibco.palette.bw6.sharepoint.exception.SPDataValidationException;
import com.tibco.palette.bw6.sharepoint.exception.SPPluginException;
import com.tibco.palette.bw6.sharepoint.log.LogUtil;
import com.tibco.palette.bw6.sharepoint.resources.SharedMessageBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SPDocumentUtils {

	// get local file content
	public static byte[] getLocalFileContent(String URL, long maxFileSize) {
		File file = new File(URL);
		// A directory path fails here too, with the same file-not-found message.
		if (!file.exists() || !file.isFile()) {
			throw new SPDataValidationException(
					SharedMessageBundle.ERROR_INPUT,
					new Object[] { "FileNotFound:" + URL });
		}
		long len = file.length();
		// A file exactly maxFileSize bytes long is still accepted.
		if (len > maxFileSize) {
			throw new SPDataValidationException(
					SharedMessageBundle.ERROR_INPUT,
					new Object[] { DocumentProperty.getMessage_FileTooBig() });
		}
		// The array is sized from the length measured above, so the whole file must fit in one
		// int-indexed array.
		byte[] binary = new byte[(int) len];

		FileInputStream localFileInputStream = null;
		try {
			localFileInputStream = new FileInputStream(file);
			// readNBytes stops at end of stream, so if the file shrank after measuring, the
			// trailing bytes stay zero.
			localFileInputStream.readNBytes(binary, 0, binary.length);
		} catch (IOException e) {
			throw new SPPluginException(SharedMessageBundle.ERROR_INPUT,
					new Object[] { e.toString() });
		} finally {
			try {
				if (localFileInputStream != null) {
					localFileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return binary;
	}

	/**
	 * get Document Link Template file
	 */
	public static byte[] getDocumentLinkTemplate() {
		String templatePath = "com/tibco/bw/palette/sharepoint/runtime/template/DocumentLink.aspx";
		return getTemplateBinary(templatePath);
	}

	public static byte[] getWikiPageTemplate() {
		String templatePath = "com/tibco/bw/palette/sharepoint/runtime/template/wkpstd.aspx";
		return getTemplateBinary(templatePath);
	}

	// load template file with class loader
	private static byte[] getTemplateBinary(String clsRelativePath) {
		// The path has no leading slash because the class loader resolves names from the
		// class-path root.
		InputStream inputStream = SPDocumentUtils.class.getClassLoader()
				.getResourceAsStream(clsRelativePath);
		byte[] binary = null;
		try {
			// available() sets the buffer size, and the loop below keeps reading until that many
			// bytes arrive, failing if the stream ends first.
			binary = new byte[inputStream.available()];
			int readCount = 0;
			while (readCount < binary.length) {
				int read = inputStream.read(binary, readCount,
						(binary.length - readCount));
				if (read < 0) {
					throw new IOException("Template ended early: " + clsRelativePath);
				}
				readCount += read;
			}
		} catch (IOException e) {
			// A read failure is logged and raised, so no partial page is uploaded.
			e.printStackTrace();
			LogUtil.getLogger().error(
					SharedMessageBundle.ERROR_READING_TEMPLATE,
					new Object[] { e.toString() }, e);
			throw new SPPluginException(SharedMessageBundle.ERROR_READING_TEMPLATE,
					new Object[] { e.toString() });
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return binary;
	}
}
