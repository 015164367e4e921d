package anywheresoftware.b4a.designer;

import android.content.Context;
import android.util.Log;

import anywheresoftware.b4a.ConnectorUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileHandler {
	/**
	 * The stream holds a name, an int size, and then exactly that many bytes, written to the app's
	 * private files directory. If the stream ends early or a read or write fails, the partial file
	 * is deleted and the exception thrown.
	 */
	public static void saveFile(Context ctxt, DataInputStream in) throws IOException {
		String fileName = ConnectorUtils.readString(in);
		FileOutputStream out = ctxt.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			int fileSize = ConnectorUtils.readInt(in);		
			byte[] buffer = new byte[8192];
			int count;
			while (fileSize > 0) {
				// Never reads past the file's size, so following messages stay in the stream.
				count = in.read(buffer, 0, Math.min(buffer.length, fileSize));
				if (count == -1)
					throw new EOFException(fileName + ": " + fileSize + " bytes missing.");
				out.write(buffer, 0, count);
				fileSize -= count;
			}
		} catch (IOException e) {
			out.close();
			ctxt.deleteFile(fileName);
			throw e;
		}
		out.close();
		System.out.println(fileName + " saved.");
	}
	/**
	 * A failure on one file is logged and the rest are still attempted.
	 */
	public static void deleteFiles(Context ctxt) {
		for (String file : ctxt.fileList()) {
			try {
				new File(ctxt.getFilesDir(), file).delete();
			} catch (Exception e) {
				Log.w(Designer.TAG, "Error deleting: " + file);
			}
		}
	}
	/**
	 * Null and empty names are skipped. Missing names are returned in input order, with duplicates
	 * repeated.
	 */
	public static ArrayList<String> checkMissingFiles(Context ctxt, String[] files) {
		String[] currentFiles = ctxt.fileList();
		ArrayList<String> missingFiles = new ArrayList<String>();
		for (String file : files) {
			if (file == null || file.length() == 0)
				continue;
			boolean found = false;
			for (String currentFile : currentFiles) {
				if (currentFile.equals(file)) { 
					found = true;
					break;
				}
			}
			if (!found) {
				missingFiles.add(file);
				System.out.println("FileHandler: missing file: " + file);
			}
		}
		return missingFiles;
	}
}
