// Stand-in for the platform's com.matrixone.plmql.DataMigrationWriter: the migration's log on the
// host's output, each write flushed.
package com.matrixone.plmql;

import java.io.IOException;

import matrix.db.MatrixWriter;

public class DataMigrationWriter {
	private final MatrixWriter out;

	public DataMigrationWriter(MatrixWriter out) {
		this.out = out;
	}

	public void write(String text) throws IOException {
		out.write(text);
		out.flush();
	}

	public void writeln(String text) throws IOException {
		write(text + "\n");
	}

	public void write(Exception e) throws IOException {
		writeln(e.toString());
	}
}
