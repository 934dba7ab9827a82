// Stand-in for the platform's com.matrixone.plmql.MigCommon: rewrites a revision-based configuration
// expression, whose criteria {n} name the object's semantic relations (SR) by AppIndex, into its
// branching form, and logs the objects that could not be migrated.
package com.matrixone.plmql;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class MigCommon {
	public static boolean Ren_Migration = false;
	public static boolean TraceOn = false;
	public static String ErrorMessage = null;
	public static String WarningMessage = null;
	/** The expression with each criterion {n} as {logical id} of SR n's element: all its revisions. */
	public static String BinaryExpression = null;
	/** The expression with each criterion {n} as {physical id} of SR n's element: that revision. */
	public static String CompiledBinaryExpression = null;

	private static final String SR_PATH = "paths[SemanticRelation].path.";
	private static final Pattern CRITERION = Pattern.compile("\\{(\\d+)\\}");

	/**
	 * Sets BinaryExpression and CompiledBinaryExpression from the object's expression and returns the
	 * logical ids of its SRs; null for an empty expression. A criterion with no SR, or an SR with no
	 * element, sets ErrorMessage and throws; an SR that no criterion uses sets WarningMessage.
	 */
	public static List<String> getNewSRObjectListAfterBranching(Context context, BusinessObjectWithSelect object,
			DataMigrationWriter writer) throws MatrixException, IOException {
		BinaryExpression = null;
		CompiledBinaryExpression = null;
		String expression = object.getSelectData("attribute[VPMCfgCoreExpression.V_Expression]");
		if (expression.isEmpty())
			return null;
		StringList indexes = object.getSelectDataList(SR_PATH + "attribute[AppIndex]");
		StringList logicalIds = object.getSelectDataList(SR_PATH + "element.logicalid");
		StringList physicalIds = object.getSelectDataList(SR_PATH + "element.physicalid");
		Map<String, Integer> srByIndex = new HashMap<>();
		for (int sr = 0; sr < indexes.size(); sr++) {
			srByIndex.put(indexes.get(sr), sr);
			if (TraceOn)
				writer.writeln("SR " + indexes.get(sr) + ": logicalid " + idOf(logicalIds, sr) + ", physicalid " + idOf(physicalIds, sr));
		}
		StringBuilder binary = new StringBuilder(), compiled = new StringBuilder();
		Set<String> used = new HashSet<>();
		int end = 0;
		Matcher criterion = CRITERION.matcher(expression);
		while (criterion.find()) {
			Integer sr = srByIndex.get(criterion.group(1));
			if (sr == null)
				throw error("No semantic relation for criterion " + criterion.group());
			if (idOf(logicalIds, sr).isEmpty() || idOf(physicalIds, sr).isEmpty())
				throw error("No element for criterion " + criterion.group() + " (missing revision)");
			used.add(criterion.group(1));
			binary.append(expression, end, criterion.start()).append('{').append(logicalIds.get(sr)).append('}');
			compiled.append(expression, end, criterion.start()).append('{').append(physicalIds.get(sr)).append('}');
			end = criterion.end();
		}
		for (String index : indexes)
			if (!used.contains(index))
				WarningMessage = (WarningMessage == null ? "" : WarningMessage + "; ")
						+ "Semantic relation {" + index + "} is not used by the expression";
		BinaryExpression = binary.append(expression.substring(end)).toString();
		CompiledBinaryExpression = compiled.append(expression.substring(end)).toString();
		return logicalIds;
	}

	private static String idOf(StringList ids, int sr) {
		return sr < ids.size() ? ids.get(sr) : "";
	}

	private static MatrixException error(String message) {
		ErrorMessage = message;
		return new MatrixException(message);
	}

	/** Appends a line (id, type, message) to UnMigratedObjects.log, opening it when errorWriter is null. */
	public static FileWriter logErrorObjects(FileWriter errorWriter, String id, String type, String message) throws IOException {
		if (errorWriter == null)
			errorWriter = new FileWriter("UnMigratedObjects.log", true);
		errorWriter.write(id + "\t" + type + "\t" + message + "\n");
		errorWriter.flush();
		return errorWriter;
	}
}
