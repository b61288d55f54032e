package talvizo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Input files in the programs' line format and the rows the programs write.
 */
public class TestData {

	/**
	 * One input line: x and y at fields 4 and 5, the words as a JSON array at field 7.
	 */
	public static String line(int id, double x, double y, String... words) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < words.length; i++) {
			json.append(i == 0 ? "" : ",").append('"').append(words[i]).append('"');
		}
		return id + "|user|time|place|" + x + "|" + y + "|en|" + json.append(']');
	}

	/**
	 * Writes the lines to a new temporary file and returns its path.
	 */
	public static String write(List<String> lines) throws IOException {
		File file = File.createTempFile("input", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), lines);
		return file.getPath();
	}

	/**
	 * A fresh app name inside a temporary folder, so the program's appName.txt lands there.
	 */
	public static String appName(String name) throws IOException {
		File dir = Files.createTempDirectory("rows").toFile();
		dir.deleteOnExit();
		return new File(dir, name).getPath();
	}

	/**
	 * The rows a program appended to appName.txt, each split on tabs.
	 */
	public static List<String[]> rows(String appName) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String row : Files.readAllLines(new File(appName + ".txt").toPath())) {
			rows.add(row.split("\t"));
		}
		return rows;
	}

	/**
	 * What the body printed to System.out.
	 */
	public static String out(Runnable body) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}
}
