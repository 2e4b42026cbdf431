/*
 * Locates the JDK's tools.jar beside the running Java home, loads the javap entry point from it
 * through a new class loader, and then runs javap on a class to return its listing as a string.
 * instantiate must succeed before run, because it stores the reflected main method in the shared
 * static field; until then run returns "Error". run captures the listing by pointing System.out at
 * an in-memory buffer for the length of the call. findFile is a standalone recursive search.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class JavapWrapper {
	/**
	 * Depth-first search for filename under rootFile, checking the directory itself before its
	 * subdirectories. Returns null when no match exists. A directory that cannot be listed is
	 * skipped.
	 */
	static File findFile(File rootFile, String filename) {
		System.err.println("looking in " + rootFile);
		File file = new File(rootFile, filename);
		if (file.exists())
			return file;
			
		File[] files =
			rootFile.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name != "." && name != "..";
				}
			});
		if (files == null)
			return null;
		for (int i = 0; i < files.length; i++) {
			file = files[i];
			if (file.isFile())
				continue;

			File result = findFile(file, filename);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	static Method mMain = null;

	static boolean instantiate() {
		File javaHomeDir = new File(System.getProperty("java.home"));
		// java.home names the jre directory inside an older JDK, so tools.jar is looked for in the
		// lib folder of its parent.
		File parentDir = new File(javaHomeDir, "..");
		File libDir = new File(parentDir, "lib");
		File toolsJarFile = new File(libDir, "tools.jar");
		try {
			// If canonicalizing fails, the unresolved path with its ".." is kept and checked as it
			// is.
			toolsJarFile = new File(toolsJarFile.getCanonicalPath()); //may throw SecurityException,IOException
		} catch (Exception e) {}
		if (toolsJarFile == null || !toolsJarFile.exists()) {
			System.err.println(toolsJarFile + " does not exist!");
			System.err.println(
				"Could not find tools.jar, this needs to be running under a JDK, not JRE");
			return false;
		}

		try {
			URL[] url = { toolsJarFile.toURL() };
			URLClassLoader ucl = new URLClassLoader(url);

			mMain = ucl.loadClass("sun.tools.javap.Main").getDeclaredMethod("main", new Class[] { String[].class });
		} catch (Exception e) {
			System.err.println(
				"Could not load tools.jar, this needs to be running under a JDK, not JRE");
			e.printStackTrace();
			return false;
		}
		return true;

	}

	static String run(String classname, String classpath) {
		if (mMain == null)
			return "Error";
		String[] args =
			new String[] { "-c", "-classpath", classpath, classname };

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream oldOut = System.out;
			PrintStream ps = new PrintStream(baos);
			// Capture javap's output, which it writes to System.out
			System.setOut(ps);
			// The argument array is wrapped in an Object array so that invoke passes it as main's
			// single String[] parameter instead of spreading it.
			mMain.invoke(null, new Object[] { args });
			ps.flush();
			System.setOut(oldOut);
			return baos.toString();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return "Error decompiling";
	}
}
