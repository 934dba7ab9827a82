// Stand-in for the host's matrix.db.Context: a session over a plain-text objects file, one value a
// line as ID<TAB>SELECT<TAB>VALUE. commit() writes every object back to the file; abort() reads it again.
package matrix.db;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class Context {
	/** Object id to its selects, each select to its values in file order. */
	final Map<String, Map<String, List<String>>> objects = new LinkedHashMap<>();
	private final Path file;
	private boolean transactionActive = false;

	public Context(String path) {
		file = Path.of(path);
		read();
	}

	private void read() {
		objects.clear();
		try {
			for (String line : Files.readAllLines(file)) {
				String[] fields = line.split("\t", 3);
				if (fields.length == 3)
					objects.computeIfAbsent(fields[0], id -> new LinkedHashMap<>())
							.computeIfAbsent(fields[1], select -> new ArrayList<>()).add(fields[2]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Opens a transaction; the flags are not used here. */
	public void start(boolean... flags) throws MatrixException {
		transactionActive = true;
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void commit() throws MatrixException {
		StringBuilder text = new StringBuilder();
		objects.forEach((id, selects) -> selects.forEach((select, values) -> values.forEach(
				value -> text.append(id).append('\t').append(select).append('\t').append(value).append('\n'))));
		try {
			Files.writeString(file, text);
		} catch (IOException e) {
			throw new MatrixException("Cannot write " + file + ": " + e.getMessage());
		}
		transactionActive = false;
	}

	public void abort() throws MatrixException {
		read();
		transactionActive = false;
	}
}
