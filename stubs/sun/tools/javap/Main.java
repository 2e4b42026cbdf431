/*
 * Stand-in for the javap entry point of a JDK 8's tools.jar, which cannot be had here.
 * It hands the arguments to this JDK's own javap.
 */
package sun.tools.javap;

import java.util.spi.ToolProvider;

public class Main {
	public static void main(String[] args) {
		ToolProvider.findFirst("javap").get().run(System.out, System.err, args);
	}
}
