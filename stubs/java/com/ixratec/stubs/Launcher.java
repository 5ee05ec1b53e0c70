// Stand-in for the production start: starts the local stand-ins of the AWS hosts (StandIns), then calls the main method of
// the class named by args[0] with the remaining arguments. Used by the README's `mvn exec:java` start commands.
package com.ixratec.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) throws Throwable {
		StandIns.start();
		Method main = Class.forName(args[0]).getMethod("main", String[].class);
		try {
			main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
