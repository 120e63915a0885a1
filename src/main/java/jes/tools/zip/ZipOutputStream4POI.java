package jes.tools.zip;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tools.zip.ZipOutputStream;

/** close() only closes the current entry (Workbook.write closes its stream); closeStream() really closes. */
public class ZipOutputStream4POI extends ZipOutputStream {

	public ZipOutputStream4POI(OutputStream out) {
		super(out);
	}

	@Override
	public void close() throws IOException {
		closeEntry();
	}

	/**
	 * Call this once every entry is written; close() alone never finishes the archive.
	 */
	public void closeStream() throws IOException {
		super.close();
	}
}
