// Stand-in for the platform's matrix.db.MatrixWriter: the host's output, here standard output.
package matrix.db;

import java.io.OutputStreamWriter;

public class MatrixWriter extends OutputStreamWriter {
	public MatrixWriter(Context context) {
		super(System.out);
	}
}
