/*
 * Builds two small .xls workbooks once per class in a temporary folder, then runs XLStoCSV as a
 * separate JVM with the test classpath. Each test passes command-line options, captures the
 * child's raw stdout bytes and its stderr text, and compares the bytes with expected text encoded
 * in a named charset. Expectations cover quoting, blank rows, cached formula results, sheet
 * separation, the output file, the encoding and the usage messages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XLStoCSVTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String book;
	static String oneRowSheets;
	/**
	 * Expected text for book.xls: the doubled quote comes from a"b, the empty field from missing
	 * cell 3, the blank line from missing row 1, and the leading comma of row 2 from its missing
	 * cell 0. The sheet "Two" follows on its own line, with no final newline.
	 */
	static final String CSV = "\"a\"\"b\",\"12\",\"1.5\",,\"日本\",\"12345678901\"\n\n,\"x\",\"2\",\"fg\",\"TRUE\",\"#DIV/0!\",\"FALSE\"\n\"two\"";

	/**
	 * The child's stdout is kept as raw bytes because the encoding is part of what is checked.
	 */
	static class Run {
		byte[] out;
		String err;
	}

	@BeforeClass
	public static void makeBooks() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("One");
		HSSFRow row = sheet.createRow(0);
		row.createCell(0).setCellValue("a\"b");
		row.createCell(1).setCellValue(12);
		row.createCell(2).setCellValue(1.5);
		row.createCell(4).setCellValue("日本");
		row.createCell(5).setCellValue(12345678901d);
		row = sheet.createRow(2);
		row.createCell(1).setCellValue("x");
		row.createCell(2).setCellFormula("1+1");
		row.createCell(3).setCellFormula("\"f\"&\"g\"");
		row.createCell(4).setCellFormula("1=1");
		row.createCell(5).setCellFormula("1/0");
		row.createCell(6).setCellValue(false);
		// Stores cached results in the file, giving 2, fg, TRUE and #DIV/0!, which the expected
		// CSV contains.
		HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
		wb.createSheet("Two").createRow(0).createCell(0).setCellValue("two");
		book = write(wb, "book.xls");
		wb = new HSSFWorkbook();
		wb.createSheet("A").createRow(0).createCell(0).setCellValue("only");
		// A sheet with no rows between two one-row sheets; the expectations show it adds no line.
		wb.createSheet("Empty");
		wb.createSheet("B").createRow(0).createCell(0).setCellValue("two");
		oneRowSheets = write(wb, "two.xls");
	}

	static String write(HSSFWorkbook wb, String name) throws Exception {
		File f = tmp.newFile(name);
		try (OutputStream o = new FileOutputStream(f)) {
			wb.write(o);
		}
		return f.getPath();
	}

	static Run run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "XLStoCSV"));
		cmd.addAll(Arrays.asList(args));
		File err = tmp.newFile();
		// Sending stderr to a file and draining stdout before waitFor lets the child write freely
		// without a second reader thread.
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		Run r = new Run();
		r.out = p.getInputStream().readAllBytes();
		p.waitFor();
		r.err = Files.readString(err.toPath());
		return r;
	}

	static byte[] bytes(String s, String enc) {
		return s.getBytes(Charset.forName(enc));
	}

	@Test
	public void writesAllSheetsAsCsvInMS932() throws Exception {
		Run r = run(book);
		assertArrayEquals(bytes(CSV, "MS932"), r.out);
		assertTrue(r.err.contains("New sheet named: One\nNew sheet named: Two\n"));
	}

	@Test
	public void writesTabSeparatedValues() throws Exception {
		// The expected values contain no commas, so a plain character replace gives the
		// tab-separated form.
		assertArrayEquals(bytes(CSV.replace(',', '\t'), "MS932"), run(book, "-tsv").out);
	}

	@Test
	public void writesToTheOutFile() throws Exception {
		File out = new File(tmp.getRoot(), "out.csv");
		// With -out, nothing may reach stdout.
		assertEquals(0, run(book, "-out", out.getPath()).out.length);
		assertArrayEquals(bytes(CSV, "MS932"), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void encodesInTheGivenEncoding() throws Exception {
		assertArrayEquals(bytes(CSV, "UTF-8"), run(book, "-enc", "UTF-8").out);
		Run r = run(book, "-enc", "NO-SUCH");
		assertEquals(0, r.out.length);
		assertTrue(r.err.contains("UnsupportedEncodingException: NO-SUCH"));
		assertTrue(r.err.contains("options:"));
	}

	@Test
	public void startsEachSheetOnItsOwnLine() throws Exception {
		assertArrayEquals(bytes("\"only\"\n\"two\"", "MS932"), run(oneRowSheets).out);
		// Sheets are numbered from 1 here, and selecting sheet 1 alone still ends with a newline.
		assertArrayEquals(bytes("\"only\"\n", "MS932"), run(oneRowSheets, "-sheet", "1").out);
		assertArrayEquals(bytes("\"two\"", "MS932"), run(oneRowSheets, "-sheet", "3").out);
	}

	@Test
	public void printsTheVersion() throws Exception {
		assertEquals("1.0\n", new String(run("-version").out, StandardCharsets.UTF_8));
	}

	@Test
	public void printsTheUsage() throws Exception {
		Run unknown = run(book, "-x");
		assertTrue(unknown.err.startsWith("Unknown option: -x\n"));
		// Runs with no file, or with an unknown option, must print the usage to stderr and nothing
		// to stdout.
		for (Run r : new Run[] { run(), run("-tsv"), unknown }) {
			assertEquals(0, r.out.length);
			assertTrue(r.err.contains("file.xls [options]"));
		}
	}
}
