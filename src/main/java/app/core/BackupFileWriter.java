/*
 * Writes a file by way of a sibling ".bak" file. openOutputStream hands out a stream to the .bak
 * file, and commit closes that stream and renames the .bak over the target; an empty write throws
 * instead of replacing the target.
 */
package app.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BackupFileWriter {
	private final File file;
	private final File tempFile;

	public BackupFileWriter(File file) {
		this.file = file;
		this.tempFile = new File(file.getPath() + ".bak");
	}

	public void onWriteFinished(FileOutputStream stream) {

	}

	public void commit(FileOutputStream stream)
			throws Exception {
		stream.flush();
		stream.close();

		if (tempFile.length() <= 0){
			throw new Exception("File length is zero.");
		}

		if (!tempFile.renameTo(file)){
			throw new Exception("File rename failed.");
		}
	}

	public FileOutputStream openOutputStream()
			throws FileNotFoundException {
		return new FileOutputStream(tempFile);
	}
}
