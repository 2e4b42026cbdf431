/*
 * Compares two jar archives entry by entry and prints an XML-style report of the differences. main
 * loads javap through JavapWrapper, reads an optional -d diff command and two jar paths, and falls
 * back to a probed diff or fc command. run then calls dump, which merges the entry names of both
 * jars. For each name it reports one-sided presence or a directory mismatch, skips equal CRCs, and
 * otherwise compares javap listings or raw text through the external command. The static
 * diffCmdLine must be set before dump runs.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class jarc implements Runnable {
	String leftJar = null;
	String rightJar = null;
	boolean printErrors = false;
	boolean usejavap = true;
	PrintStream out = System.out;
	/**
	 * Reset to zero at the start of each run and incremented once per entry reported as different;
	 * a nonzero total makes run throw after the report is printed.
	 */
	long nDiffs = 0;
	/**
	 * Command template in which $1 and $2 stand for the left and right temporary files; it is
	 * shared by every instance and read by diff.
	 */
	static String diffCmdLine = null;

	/**
	 * Candidates are tried in order and the first that can be launched wins, so diff is preferred
	 * to fc; every returned template carries $1 and $2.
	 */
	static String determineDiffer() {
		if (isExecutable("diff -version")) {
			return "diff $1 $2";
		}
		if (isExecutable("diff.exe -version")) {
			return "diff.exe $1 $2";
		}
		if (isExecutable("fc.exe")) {
			return "fc $1 $2";
		}
		return null;
	}

	/**
	 * A command counts as available when exec starts it without throwing; its exit status and
	 * output are not examined, and the process is not waited for.
	 */
	static boolean isExecutable(String cmd) {
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
		} catch (Throwable ignore) {
		}
		return p != null;
	}

	String getJavapOptions() {
		return " -c -private ";
	}

	/**
	 * The closing totals are printed even when dump fails partway; in that case nDiffs holds only
	 * the differences counted before the failure.
	 */
	public void run() {
		out.println("<xml>");
		nDiffs = 0;
		try {
			dump(leftJar, rightJar, out);
		} catch (Exception e) {
			System.err.println(
				"Error processing file1="
					+ leftJar
					+ "file2="
					+ rightJar);
			e.printStackTrace();
		}

		out.println(
			"<totalDifferences>" + nDiffs + "</totalDifferences>");
		out.println(
			"JarCompare is free for personal use and requires a license for corporate use.");
		out.println("Please visit http://www.vendor.example/products/jarc/");
		out.println("E-mail feedback to jarc@vendor.example");
		out.println("</xml>");
		if (nDiffs > 0)
			throw new RuntimeException("Differences found");
	}

	/**
	 * Reads line by line and rejoins with "\n", so CR LF endings become LF and a missing final
	 * newline is added; bytes are decoded with the platform default charset.
	 */
	String getZipEntryText(ZipFile zipf, ZipEntry zipe) throws IOException {
		BufferedReader bfr =
			new BufferedReader(new InputStreamReader(zipf.getInputStream(zipe)));
		StringWriter sw = new StringWriter();		
		String line;
		while ((line = bfr.readLine()) != null) {
			sw.write(line + "\n");
		}
		bfr.close();
		sw.close();
		return sw.toString();
	}

	boolean writeZipEntryToFile(ZipFile zipf, ZipEntry zipe, String filename) throws IOException {
		InputStream is = zipf.getInputStream(zipe);
		FileOutputStream fos = new FileOutputStream(filename);		
		byte[] buf = new byte[4096];
		int n;

		while ((n = is.read(buf)) > 0)  {
			fos.write(buf, 0, n);
		}
		is.close();
		fos.close();
		return true;
	}
	
	/**
	 * Entries are keyed after slash-to-dot conversion, so a later entry with the same converted
	 * name replaces an earlier one. Only the keys of allEntries are used, and Hashtable key order
	 * is unspecified, so items come out in no particular order.
	 */
	void dump(String file1, String file2, PrintStream out) throws IOException {
		Hashtable allEntries = new Hashtable();
		Hashtable left = new Hashtable();
		Hashtable right = new Hashtable();
		JarFile zipfile1 = new JarFile(file1);
		JarFile zipfile2 = new JarFile(file2);

		for (Enumeration e = zipfile1.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			String entryName = entryNameToClassName(entry.getName());
			allEntries.put(entryName, entry);
			left.put(entryName, entry);
		}
		for (Enumeration e = zipfile2.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			String entryName = entryNameToClassName(entry.getName());
			allEntries.put(entryName, entry);
			right.put(entryName, entry);
		}

		for (Enumeration e = allEntries.keys(); e.hasMoreElements();) {
			String entry = (String) e.nextElement();
			boolean isMissingLeft =
				left.get(entry) == null;
			boolean isMissingRight =
				right.get(entry)
					== null;

			ZipEntry zipEntry1 = (ZipEntry) left.get(entry);
			ZipEntry zipEntry2 = (ZipEntry) right.get(entry);

			out.println("<item name='" + XMLUtil.toXML(entry) + "'>");

			// Each name came from at least one jar, so this branch catches exactly the one-sided
			// cases, and both entries are non-null in the branches below.
			if (isMissingLeft != isMissingRight) {
				out.println(
					"<present><left>"
						+ (isMissingLeft ? "no" : "yes")
						+ "</left><right>"
						+ (isMissingRight ? "no" : "yes")
						+ "</right></present>");
				nDiffs++;
				out.println("</item>");
				continue;
			} else if (
				zipEntry1.isDirectory() != zipEntry2.isDirectory()) {
				out.println(
					"<isDirectory><left>"
						+ (zipEntry1.isDirectory() ? "yes" : "no")
						+ "</left><right>"
						+ (zipEntry2.isDirectory() ? "yes" : "no")
						+ "</right></isDirectory>");
				nDiffs++;
				out.println("</item>");
				continue;
			} else {
				// Matching CRC values are taken as identical content without comparing bytes; such
				// items are emitted as an empty item and are not counted.
				if (zipEntry1.getCrc() == zipEntry2.getCrc()) {
					out.println("</item>");
					continue;
				}

				String diffString = null;

				// The name is already dotted, e.g. com/x/A.class became com.x.A.class, which
				// disassemble trims to com.x.A for javap, with the jar appended to the current
				// class path.
				if (entry.endsWith(".class")) {
					String disassembled1 =
						disassemble(
							entry,
							fixClassPath(file1));
					String disassembled2 =
						disassemble(
							entry,
							fixClassPath(file2));
					diffString =
						diff(
							file1,
							file2,
							entry,
							disassembled1,
							disassembled2);						
					// An empty diff output means the bytes differ while the javap listings agree;
					// this is reported as unknownDifferences and not counted.
					if (diffString.length() > 0) {
						nDiffs++;
						out.println("<disassembly>");
						out.println("<diff>" + XMLUtil.linesToXML(diffString) + "</diff>");						
						out.println("<left>" + XMLUtil.linesToXML(disassembled1) + "</left>");
						out.println("<right>" + XMLUtil.linesToXML(disassembled2) + "</right>");
						
						out.println("</disassembly>");
					} else {
						out.println("<unknownDifferences/>");
					}
					
				} else {
					// Undertake a diff of the text.
					String text1 = getZipEntryText(zipfile1, zipEntry1);
					String text2 = getZipEntryText(zipfile2, zipEntry2);
					diffString = diff(file1, file2, entry, text1, text2);
					if (diffString.length() > 0) {
						nDiffs++;
						out.println("<text>");
						out.println("<diff>" + XMLUtil.toXML(diffString) + "</diff>");						
						out.println("<left>" + XMLUtil.toXML(text1) + "</left>");
						out.println("<right>" + XMLUtil.toXML(text2) + "</right>");
						
						out.println("</text>");
					} else {
						out.println("<unknownDifferences/>");
					}
				}
				
				out.println("</item>");
			}
		}
		zipfile1.close();
		zipfile2.close();
	}

	/** Builds a class path from the current one with the given jar at its end.
	 *  */
	String fixClassPath(String jarFilename) {
		// Example with ps ":" and jar "a.jar": "x:a.jar:y" becomes "x:y:a.jar". A leading "a.jar:"
		// is stripped, and the jar is appended unless the path already ends with it or is it.
		String str = System.getProperty("java.class.path");
		String ps = System.getProperty("path.separator");
		String separatedJar = ps + jarFilename + ps;

		// Matching is plain text on separator-bounded segments, so ./a.jar and a.jar count as
		// different, and b/a.jar is left alone because ":b/a.jar:" does not contain ":a.jar:".
		for (int i=-1;(i = str.indexOf(separatedJar))>=0;) {
			// Remove filename to avoid duplication
			str = str.substring(0, i) + ps + str.substring(i + separatedJar.length());
		}

		String leadingJar = jarFilename + ps;

		if (str.startsWith(leadingJar))
			str = str.substring(leadingJar.length());
		String finalJar = ps + jarFilename;
		if (str.endsWith(finalJar))
			return str;
		
		if (str.equals(jarFilename))
			return str;
			
		return str + ps + jarFilename;
	}

	/**
	 * For example, A.class becomes A and com.x.A.class becomes com.x.A; names without the suffix
	 * are returned unchanged.
	 */
	String removeDotClass(String filename) {
		if (filename.endsWith(".class"))
			filename =
				filename.substring(
					0,
					filename.lastIndexOf('.'));
		return filename;
	}

	/**
	 * Every slash becomes a dot, so META-INF/MANIFEST.MF becomes META-INF.MANIFEST.MF; the result
	 * is both the comparison key and part of the temporary file names built in diff.
	 */
	String entryNameToClassName(String entryname) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < entryname.length(); i++) {
			char ch = entryname.charAt(i);
			if (ch == '/')
				ch = '.';
			sb.append(ch);
		}
		return sb.toString();
	}

	String disassemble(String filename, String classpath) {
		return disassembleJAVAP(filename, classpath);	
	}

	String setClasspath(String classpath) {
		String prevPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", classpath);
		return prevPath;
	}

	/**
	 * The Compiled from header line is dropped before comparison, and for a No source prefix only
	 * those words go; if run throws, the result is the empty string.
	 */
	String disassembleJAVAP(String filename, String classpath) {
		filename = removeDotClass(filename);
		String result = "";

		try {
			result = JavapWrapper.run(filename, classpath);
		} catch (Exception e) {
			e.printStackTrace();		
		}

		if (result.startsWith("No source")) {
			result = result.substring("No source".length());			
		} else if (result.startsWith("Compiled from")) {
			// remove compiled from line
			int i = result.indexOf("\n");
			if (i >= 0) {
				result = result.substring(i+"\n".length());
			}
		}

		return result;
	}

	boolean deleteFile(String filename) {
		File file = new File(filename);
		if (file.exists())
			return file.delete();
		return false;
	}

	void stringToFile(String s, String filename) throws IOException {
		File file = new File(filename);
		if (file.exists())
			file.delete();
		FileOutputStream outputStream = new FileOutputStream(filename);
		PrintStream printStream = new PrintStream(outputStream);
		printStream.print(s);
		outputStream.close();
	}
	
	/**
	 * Cuts after the last slash or backslash, so C:\dir\b.jar and dir/b.jar both give b.jar; a
	 * name with neither is returned whole, since -1 + 1 is 0.
	 */
	String shortJarName(String filename) {
		int posSlash = filename.lastIndexOf('/');
		int posBackslash = filename.lastIndexOf('\\');
		if (posBackslash > posSlash)
			posSlash = posBackslash;
		return filename.substring(posSlash + 1);
	}

	/**
	 * Worked cases with vals {L, R}: x$1y gives xLy and \$1 gives $1. For $3 or $0 the index falls
	 * outside vals, so the dollar and digits are kept; a dollar without digits fails to parse and
	 * is also kept.
	 */
	String substVariables(String diffCmdLine, String[] vals) {
		StringBuffer sb = new StringBuffer();
		/* $1, $2, ... are positional variables. */
		/* The escape character backslash (\) protects */
		/* the dollar signs (\$), otherwise they would be interpreted */
		/* as positionals. */
		for (int i = 0; i < diffCmdLine.length(); i++) {
			char ch = diffCmdLine.charAt(i);
			if (ch == '\\'
				&& (i + 1 < diffCmdLine.length())
				&& diffCmdLine.charAt(i + 1) == '$') {
				i++;
				sb.append('$');
			} else if (ch == '$') {
				int j = i + 1;
				for (;
					(j < diffCmdLine.length())
						&& Character.isDigit(diffCmdLine.charAt(j));
					j++) {
				}
				String field =
					diffCmdLine.substring(i + 1, j);
				int val = -100;
				try {
					val = Integer.parseInt(field);
				} catch (Throwable ignore) {
				}
				val--; // Convert variable into index in the array
				if (val >= 0 && val < vals.length) {
					sb.append(vals[val]);
					i = j - 1;
				} else {
					// Don't substitute it
					sb.append('$');
				}
			} else {
				sb.append(ch); // Pass it on
			}
		}

		return sb.toString();
	}

	/**
	 * Walks the ancestors of the canonical path and accepts only when one equals the canonical
	 * working directory, so .. segments are resolved first and the working directory itself fails.
	 */
	private void checkInWorkingDir(String filename) throws IOException {
		File base = new File(".").getCanonicalFile();
		File file = new File(filename).getCanonicalFile();
		for (File f = file.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base))
				return;
		}
		throw new IOException("Entry name leads outside the working directory: " + filename);
	}

	/**
	 * Writes both buffers to left.<entry> and right.<entry> in the working directory and runs
	 * diffCmdLine on them. It returns standard output on a nonzero exit, and the empty string on
	 * exit zero or any failure once the command is attempted, after which both files are removed.
	 */
	String diff(
		String file1,
		String file2,
		String entry,
		String buf1,
		String buf2)
		throws IOException {
		String temp1 = "left." + entry;
		String temp2 = "right." + entry;
		checkInWorkingDir(temp1);
		checkInWorkingDir(temp2);
		stringToFile(buf1, temp1);
		stringToFile(buf2, temp2);
		// The template is split into words before the names go in, so a name with spaces stays one
		// argument.
		StringTokenizer words = new StringTokenizer(diffCmdLine);
		// For example, diff -y $1 $2 becomes the array diff, -y, left.A.class, right.A.class.
		String[] cmd = new String[words.countTokens()];
		for (int i = 0; i < cmd.length; i++)
			cmd[i] = substVariables(words.nextToken(), new String[] { temp1, temp2 });

		Process p = null;
		String result = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			BufferedReader bf =
				new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringWriter sw = new StringWriter();
			String line;
			while ((line = bf.readLine()) != null) {
				sw.write(line + "\n");
			}
			bf.close();
			// Drain the error stream
			bf = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			while ((line = bf.readLine()) != null) {
			}
			bf.close();
			p.waitFor();
			if (p.exitValue() == 0) {
				// File's compare
				result = "";
			} else {
				result = sw.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			File tmp;
			tmp= new File(temp1);
			if (tmp.exists())
				tmp.delete();
			tmp= new File(temp2);
			if (tmp.exists())
				tmp.delete();
		}
		return result;
	}

	public jarc(String file1, String file2) {
		leftJar = file1;
		rightJar = file2;
	}

	public static void main(String[] arg) throws Error {
		if (!JavapWrapper.instantiate())
			return;
		System.err.println(
			"JarCompare 1.1 (C)2006 Sample Vendor (http://vendor.example/)");
		System.err.println(
			"This program determines differences between two jar archives");
		System.err.println("The differences detected are:");
		System.err.println("--Missing classes/entries");
		System.err.println("--Classes with code differences");
		System.err.println();
		System.err.println("Please visit http://www.vendor.example/products/jarc/");
		System.err.println(
			"E-mail feedback to jarc@vendor.example");

		if (arg.length == 0) {
			System.err.println(
				"Usage: java -classpath <your_classpath> jarc [-d\"full_path_to_diff\"] left.jar right.jar");
			System.err.println(
				"Usage: java -jar jarc.zip [-d\"full_path_to_diff\"] left.jar right.jar");
			System.err.println("options:");
			System.err.println("-d specify the diff command to use, e.g. ");
			System.err.println(
				"\t-d\"diff -y --suppress-common-lines\" or -d\"somediff $1 $2 -xyz\"");
			System.exit(1);
		}
		int i = 0;
		String file1 = null;
		String file2 = null;

		for (i = 0; i < arg.length; i++) {
			String a = arg[i];

			// The command is the rest of the same argument, and missing placeholders are appended,
			// so -dmydiff becomes mydiff $1 $2.
			if (a.startsWith("-d")) {
				diffCmdLine = a.substring(2);
				if (diffCmdLine.indexOf("$1") < 0)
					diffCmdLine += " $1";
				if (diffCmdLine.indexOf("$2") < 0)
					diffCmdLine += " $2";
				System.err.println(
					"Using external diff utility '"
						+ diffCmdLine
						+ "'");
			} else if (a.startsWith("-")) {
				System.err.println("Unknown option: " + a);
				System.exit(2);
			} else if (file1 == null) {
				file1 = a;
			} else if (file2 == null) {
				file2 = a;
			} else {
				System.err.println("too many files specified: " + a);
				System.exit(2);
			}
		}
		if (diffCmdLine == null) {
			diffCmdLine = determineDiffer();
			if (diffCmdLine == null) {
				System.err.println(
					"could not find a version of diff or FC.exe in your path. Specify -dfullpathtodiff");
				System.exit(1);
			}
		}
		System.err.println("Using diff program: " + diffCmdLine);
		(new jarc(file1, file2)).run();
	}
}
