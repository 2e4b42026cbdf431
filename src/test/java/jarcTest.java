/*
 * Tests the jarc command-line tool mostly by running it as a separate process on two small jars
 * built in a temporary folder. Each test then checks the XML report on standard output, the
 * messages on standard error and the exit code. makeJar compiles a one-method class with the
 * system compiler and packs it with text entries, so each test decides which entries differ. run
 * starts jarc with a chosen java launcher and PATH, and saves both streams into out and err. The
 * last four tests call jarc or JavapWrapper directly in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class jarcTest {
	/**
	 * Default launcher for run(String[]); plainJdkWithoutToolsJarStops uses the current JVM's java
	 * instead and expects a tools.jar error.
	 */
	static final String JDK_JAVA = new File("target/jdk/jre/bin/java").getAbsolutePath();
	static final String CLASSES = new File("target/classes").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by every run call and overwritten by the next one, so assertions read only the latest
	 * run.
	 */
	String out;
	String err;

	/** A jar holding Calc (whose f() returns value), note.txt, same.txt and, if asked, only.txt. */
	File makeJar(String name, int value, String note, boolean withOnly) throws Exception {
		// A new folder per call keeps the Calc.class files of the two jars apart.
		File src = new File(tmp.newFolder(), "Calc.java");
		FileWriter w = new FileWriter(src);
		w.write("public class Calc { int f() { return " + value + "; } }\n");
		w.close();
		// With -d set to the source's own folder, Calc.class is written beside Calc.java, where it
		// is read back below.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getParent(), src.getPath());
		// The jar goes in the root folder, which is also the working directory of run, so tests
		// can pass bare jar names.
		File jar = new File(tmp.getRoot(), name);
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		put(jos, "Calc.class", Files.readAllBytes(new File(src.getParent(), "Calc.class").toPath()));
		put(jos, "note.txt", note.getBytes());
		put(jos, "same.txt", "same\n".getBytes());
		if (withOnly)
			put(jos, "only.txt", "only\n".getBytes());
		jos.close();
		return jar;
	}

	void put(JarOutputStream jos, String name, byte[] data) throws Exception {
		jos.putNextEntry(new ZipEntry(name));
		jos.write(data);
		jos.closeEntry();
	}

	/** Runs jarc with the given java in the temporary folder; PATH is replaced when path is set. */
	int run(String java, String path, String[] args) throws Exception {
		List cmd = new ArrayList(Arrays.asList(new String[] { java, "-cp", CLASSES, "jarc" }));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot());
		// When set, PATH is replaced rather than extended, so only that folder is searched for
		// commands.
		if (path != null)
			pb.environment().put("PATH", path);
		File o = tmp.newFile();
		File e = tmp.newFile();
		// Output goes to files, and waitFor blocks until jarc exits, so both files are complete
		// before they are read.
		int rc = pb.redirectOutput(o).redirectError(e).start().waitFor();
		out = new String(Files.readAllBytes(o.toPath()));
		err = new String(Files.readAllBytes(e.toPath()));
		return rc;
	}

	int run(String[] args) throws Exception {
		return run(JDK_JAVA, null, args);
	}

	@Test
	public void compareReportsEachKindOfDifference() throws Exception {
		// Against right.jar, Calc returns 1 instead of 2, note.txt differs, only.txt exists only
		// here and same.txt matches, so three entries differ.
		makeJar("left.jar", 1, "a & b\n", true);
		makeJar("right.jar", 2, "a < b\n", false);
		int rc = run(new String[] { "left.jar", "right.jar" });
		assertTrue(out, out.contains("<item name='only.txt'>\n<present><left>yes</left><right>no</right></present>"));
		int diff = out.indexOf("<item name='Calc.class'>\n<disassembly>\n<diff>");
		assertTrue(out, diff >= 0);
		// The search starts at the Calc.class item, and the diff's < and > markers must appear
		// escaped inside line elements.
		assertTrue(out, out.indexOf("<line>&lt;        0: iconst_1</line>\n<line>---</line>\n<line>&gt;        0: iconst_2</line>", diff) > diff);
		// The & of the left note and the < of the right note both appear escaped in the diff body.
		assertTrue(out, out.contains("<item name='note.txt'>\n<text>\n<diff>1c1\n&lt; a &amp; b\n---\n&gt; a &lt; b\n</diff>"));
		assertTrue(out, out.contains("<item name='same.txt'>\n</item>"));
		assertTrue(out, out.contains("<totalDifferences>3</totalDifferences>"));
		assertTrue(err, err.contains("Differences found"));
		assertTrue(rc != 0);
	}

	@Test
	public void identicalJarsHaveNoDifferences() throws Exception {
		makeJar("left.jar", 1, "a\n", true);
		makeJar("right.jar", 1, "a\n", true);
		assertEquals(err, 0, run(new String[] { "left.jar", "right.jar" }));
		assertTrue(out, out.contains("<totalDifferences>0</totalDifferences>"));
	}

	@Test
	public void diffOptionUsesThatCommand() throws Exception {
		makeJar("left.jar", 1, "a\n", false);
		makeJar("right.jar", 1, "b\n", false);
		// The option and its command form one argument, so "diff -u" is taken whole as the diff
		// command.
		run(new String[] { "-ddiff -u", "left.jar", "right.jar" });
		assertTrue(out, out.contains("<diff>--- left.note.txt"));
		assertTrue(out, out.contains("+++ right.note.txt"));
		assertTrue(out, out.contains("-a\n+b\n</diff>"));
	}

	@Test
	public void badArgumentsExitWithUsageOrError() throws Exception {
		// No arguments gives exit code 1 with the usage text; an unknown option or a third file
		// gives exit code 2.
		assertEquals(1, run(new String[0]));
		assertTrue(err, err.contains("Usage: java -jar jarc.zip"));
		assertEquals(2, run(new String[] { "-x", "a.jar", "b.jar" }));
		assertTrue(err, err.contains("Unknown option: -x"));
		assertEquals(2, run(new String[] { "a.jar", "b.jar", "c.jar" }));
		assertTrue(err, err.contains("too many files specified: c.jar"));
	}

	@Test
	public void plainJdkWithoutToolsJarStops() throws Exception {
		makeJar("left.jar", 1, "a\n", false);
		makeJar("right.jar", 2, "b\n", false);
		run(System.getProperty("java.home") + "/bin/java", null, new String[] { "left.jar", "right.jar" });
		assertTrue(err, err.contains("Could not find tools.jar"));
		assertFalse(out, out.contains("<xml>"));
	}

	@Test
	public void noDiffOnPathStops() throws Exception {
		makeJar("left.jar", 1, "a\n", false);
		makeJar("right.jar", 2, "b\n", false);
		// The temporary root holds no diff program, so with PATH set to it jarc must stop with
		// exit code 1 before writing the report.
		assertEquals(1, run(JDK_JAVA, tmp.getRoot().getPath(), new String[] { "left.jar", "right.jar" }));
		assertTrue(err, err.contains("could not find a version of diff"));
		assertFalse(out, out.contains("<xml>"));
	}

	@Test
	public void findFileSkipsADirectoryItCannotList() throws Exception {
		File dir = tmp.newFolder();
		// A link to a missing target is an entry that cannot be listed as a directory; findFile
		// must skip it and return null rather than fail.
		Files.createSymbolicLink(new File(dir, "broken").toPath(), new File(dir, "missing").toPath());
		assertEquals(null, JavapWrapper.findFile(dir, "tools.jar"));
	}

	@Test
	public void runWritesTheWholeReportToOut() throws Exception {
		File left = makeJar("left.jar", 1, "a\n", false);
		File right = makeJar("right.jar", 1, "b\n", false);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		jarc j = new jarc(left.getPath(), right.getPath());
		j.out = new PrintStream(buf);
		// diffCmdLine is static, so this value stays set for any later test in the same JVM.
		jarc.diffCmdLine = "diff $1 $2";
		// A RuntimeException from run is caught because this test checks only what was written to
		// out.
		try {
			j.run();
		} catch (RuntimeException expected) {
		}
		String report = buf.toString();
		int item = report.indexOf("<item name='note.txt'>\n<text>");
		assertTrue(report, report.startsWith("<xml>") && item > 0 && item < report.indexOf("</xml>"));
	}

	@Test
	public void substVariablesReplacesPositionals() {
		jarc j = new jarc(null, null);
		String[] vals = new String[] { "L", "R" };
		assertEquals("diff L R", j.substVariables("diff $1 $2", vals));
		// \$1 stays as the literal $1, $9 has no value and stays, a lone $ stays, and $2 becomes
		// R.
		assertEquals("x $1 $9 $ R", j.substVariables("x \\$1 $9 $ $2", vals));
	}

	@Test
	public void fixClassPathPutsTheJarLast() {
		String saved = System.getProperty("java.class.path");
		String ps = System.getProperty("path.separator");
		jarc j = new jarc(null, null);
		try {
			// Only an exact a.jar entry is moved to the end; ba.jar does not match, so a.jar is
			// appended, and a path that is just a.jar stays unchanged.
			System.setProperty("java.class.path", "x" + ps + "a.jar" + ps + "y");
			assertEquals("x" + ps + "y" + ps + "a.jar", j.fixClassPath("a.jar"));
			System.setProperty("java.class.path", "a.jar" + ps + "x");
			assertEquals("x" + ps + "a.jar", j.fixClassPath("a.jar"));
			System.setProperty("java.class.path", "x" + ps + "a.jar");
			assertEquals("x" + ps + "a.jar", j.fixClassPath("a.jar"));
			System.setProperty("java.class.path", "ba.jar");
			assertEquals("ba.jar" + ps + "a.jar", j.fixClassPath("a.jar"));
			System.setProperty("java.class.path", "a.jar");
			assertEquals("a.jar", j.fixClassPath("a.jar"));
		} finally {
			// Restored in finally so later tests see the original class path even after a failed
			// assertion.
			System.setProperty("java.class.path", saved);
		}
	}
}
