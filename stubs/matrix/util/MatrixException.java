// Stand-in for the platform's matrix.util.MatrixException: the error that the host's calls throw.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
