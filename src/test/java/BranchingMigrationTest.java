/*
 * Runs the two branching migration programs end to end on the stub Context. Each test writes an
 * objects file and an ids file into a temp directory and calls mxMain with standard output
 * captured. It then checks the rewritten objects file, the UnMigratedObjects.log lines and the
 * printed totals.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BranchingMigrationTest {
	static final String EXPRESSION = "attribute[VPMCfgCoreExpression.V_Expression]";
	static final String COMPILED = "attribute[VPMCfgApplicability.V_CompiledExpression]";
	static final String SR = "paths[SemanticRelation].path.";
	/**
	 * The path is relative, so the log lands in the working directory, outside the temp dir. It is
	 * opened for append, which is why clearLog deletes it before each test.
	 */
	static final Path LOG = Path.of("UnMigratedObjects.log");

	@TempDir
	Path dir;

	interface Program {
		int mxMain(Context context, String[] args) throws Exception;
	}

	@BeforeEach
	void clearLog() throws Exception {
		Files.deleteIfExists(LOG);
	}

	/** Lines of one object: its expression, then each SR as index, logical id, physical id. */
	static String object(String id, String expression, String... srs) {
		StringBuilder lines = new StringBuilder(id + "\t" + EXPRESSION + "\t" + expression + "\n");
		// srs come in triples of index, logical id and physical id. object("E3", "{1}", "1", "",
		// "") gives four lines with empty ids, while object("E4", "") gives only the expression
		// line, with an empty value.
		for (int i = 0; i < srs.length; i += 3)
			lines.append(id + "\t" + SR + "attribute[AppIndex]\t" + srs[i] + "\n")
					.append(id + "\t" + SR + "element.logicalid\t" + srs[i + 1] + "\n")
					.append(id + "\t" + SR + "element.physicalid\t" + srs[i + 2] + "\n");
		return lines.toString();
	}

	/** Writes the objects and ids files, runs the program on them and returns what it printed. */
	String run(Program program, String objects, List<String> ids) throws Exception {
		Files.writeString(dir.resolve("objects.tsv"), objects);
		Files.write(dir.resolve("ids.txt"), ids);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// Context reads objects.tsv when it is constructed, so both files must be written
			// before this call.
			program.mxMain(new Context(dir.resolve("objects.tsv").toString()), new String[] { dir.resolve("ids.txt").toString() });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	String objectsAfter() throws Exception {
		return Files.readString(dir.resolve("objects.tsv"));
	}

	static Program effectivity() {
		return (context, args) -> new emxConfigMigration_Effectivity_Branching_mxJPO(context, args).mxMain(context, args);
	}

	@Test
	void effectivitiesBecomeBranchingAndFailuresAreLogged() throws Exception {
		// E1 maps both of its criteria, E2 uses {3} with no relation, E3's relation has empty ids,
		// and E4 has no expression. The expected totals count E1 and E4 as migrated and E2 and E3
		// as failed.
		String printed = run(effectivity(), object("E1", "{1} AND NOT {2}", "1", "L-A", "P-A-3", "2", "L-B", "P-B-1")
				+ object("E2", "{1} OR {3}", "1", "L-A", "P-A-1")
				+ object("E3", "{1}", "1", "", "")
				+ object("E4", ""), List.of("E1", "E2", "E3", "E4"));
		String objects = objectsAfter();
		assertTrue(objects.contains("E1\t" + EXPRESSION + "\t{L-A} AND NOT {L-B}\n"), objects);
		assertTrue(objects.contains("E2\t" + EXPRESSION + "\t{1} OR {3}\n"), objects);
		assertTrue(objects.contains("E3\t" + EXPRESSION + "\t{1}\n"), objects);
		assertTrue(objects.contains("E4\t" + EXPRESSION + "\t\n"), objects);
		List<String> log = Files.readAllLines(LOG);
		assertEquals(2, log.size(), log.toString());
		assertTrue(log.get(0).startsWith("E2\tPLMCfgEffectivity\t") && log.get(0).contains("{3}"), log.toString());
		assertTrue(log.get(1).startsWith("E3\tPLMCfgEffectivity\t") && log.get(1).contains("missing revision"), log.toString());
		assertTrue(printed.contains("Successfully migrated(total): 2    Failed: 2"), printed);
	}

	@Test
	void unknownIdFailsItsBatchAndMissingIdsFileThrows() throws Exception {
		StringBuilder objects = new StringBuilder();
		List<String> ids = new java.util.ArrayList<>();
		for (int i = 0; i <= 100; i++) {
			objects.append(object("E" + i, "{1}", "1", "L" + i, "P" + i));
			ids.add("E" + i);
		}
		ids.add("NOT-IN-FILE");
		String printed = run(effectivity(), objects.toString(), ids);
		// These totals assume batches of 100 ids. E0 to E99 migrate, while E100 shares a batch
		// with the unknown id, which the select call rejects whole. So E100 keeps {1}, and both
		// ids count as failed.
		assertTrue(printed.contains("Successfully migrated(total): 100    Failed: 2"), printed);
		assertTrue(objectsAfter().contains("E99\t" + EXPRESSION + "\t{L99}\n"));
		assertTrue(objectsAfter().contains("E100\t" + EXPRESSION + "\t{1}\n"));

		// Uses an ids path that is never written, since run would create it; mxMain is expected to
		// throw rather than return a code.
		Context context = new Context(dir.resolve("objects.tsv").toString());
		String[] args = { dir.resolve("no-such-ids.txt").toString() };
		assertThrows(FileNotFoundException.class, () -> effectivity().mxMain(context, args));
	}

	@Test
	void applicabilitiesBecomeBranchingSkippingWorkspaceOnes() throws Exception {
		// A2 has the Workspace discipline, A3 has no expression, A4 uses {2} with no relation, and
		// A5 leaves its relation 2 unused.
		String printed = run((context, args) -> new emxConfigMigration_Applicability_Branching_mxJPO(context, args).mxMain(context, args),
				object("A1", "{1} AND {2}", "1", "L-A", "P-A-3", "2", "L-B", "P-B-1")
						+ object("A2", "{1}", "1", "L-A", "P-A-1") + "A2\tattribute[PLMEntity.V_discipline]\tCfgApplicability_Workspace\n"
						+ object("A3", "")
						+ object("A4", "{2}", "1", "L-A", "P-A-1")
						+ object("A5", "{1}", "1", "L-C", "P-C-2", "2", "L-D", "P-D-1"),
				List.of("A1", "A2", "A3", "A4", "A5"));
		String objects = objectsAfter();
		assertTrue(objects.contains("A1\t" + EXPRESSION + "\t{L-A} AND {L-B}\n"), objects);
		assertTrue(objects.contains("A1\t" + COMPILED + "\t{P-A-3} AND {P-B-1}\n"), objects);
		assertTrue(objects.contains("A2\t" + EXPRESSION + "\t{1}\n"), objects);
		assertTrue(objects.contains("A3\t" + EXPRESSION + "\t\n"), objects);
		assertTrue(objects.contains("A4\t" + EXPRESSION + "\t{2}\n"), objects);
		assertTrue(objects.contains("A5\t" + EXPRESSION + "\t{L-C}\n"), objects);
		assertTrue(objects.contains("A5\t" + COMPILED + "\t{P-C-2}\n"), objects);
		// Only A1 and A5 gain a compiled expression: A2 is skipped, A3 is empty and A4 failed.
		assertEquals(2, objects.lines().filter(line -> line.contains(COMPILED)).count(), objects);
		List<String> log = Files.readAllLines(LOG);
		assertEquals(2, log.size(), log.toString());
		assertTrue(log.get(0).startsWith("A4\t") && log.get(0).contains("{2}"), log.toString());
		// A5 migrated but is still logged, because its line warns that relation {2} is unused.
		assertTrue(log.get(1).startsWith("A5\t") && log.get(1).contains("{2}"), log.toString());
		assertTrue(printed.contains("Number of WSNE : 1"), printed);
		// Five objects give four migrated and one failure, so the four migrated include the
		// skipped workspace object A2.
		assertTrue(printed.contains("Successfully migrated(total): 4    Failed: 1"), printed);
	}
}
