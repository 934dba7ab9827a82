// Stand-in for the host's part in starting a program: opens a Context on OBJECTS_FILE, creates
// PROGRAM_mxJPO through its (Context, String[]) constructor, calls mxMain and exits with its result.
// Usage: java -cp target/classes ExecuteProgram OBJECTS_FILE PROGRAM ARGS...
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {
	public static void main(String[] args) throws Exception {
		Context context = new Context(args[0]);
		String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
		System.exit((Integer) program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, programArgs));
	}
}
