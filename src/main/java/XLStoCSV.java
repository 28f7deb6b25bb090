/*
 * Converts the worksheets of a binary Excel workbook into delimited text, quoting every cell
 * value. main parses options, opens the writer and the workbook stream, then hands the stream to
 * the POI event factory, which calls processRecord for each record in file order. processRecord
 * turns cell records into strings and passes them to print, which uses printstart and printend to
 * emit newlines and delimiters so that empty cells keep their positions. The static counters,
 * delimiter and writer are shared by all of these, so the writer and delimiter must be set before
 * events start.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigDecimal;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;

/**
 * Keeps two records across calls: the shared string table that string cells index into, and a
 * formula whose text result arrives in the following record.
 */
public class XLStoCSV implements HSSFListener {
	private SSTRecord sstrec;
	private FormulaRecord formularec;

	static final String XLStoCSV_dist_DIR = "http://downloads.example/dist/EDB/Java/XLStoCSV";
	static final String XLStoCSV_dist_URL = XLStoCSV_dist_DIR + "/XLStoCSV.jar";
	static final String XLStoCSV_dist_VER = XLStoCSV_dist_DIR + "/XLStoCSV.version";
	static final double XLStoCSV_VERSION = 1.0;
	
	static final String prg = "XLStoCSV";
	static boolean b_csv = true;
	static PrintWriter writer = null;
	static String delimiter = ",";
	static int colsize = 0;
	/**
	 * The output's current row and column; within a sheet they only move forward, and they are
	 * reset when a new sheet starts.
	 */
	static int rowpos = 0;
	static int colpos = 0;
	/**
	 * 0 writes every sheet; otherwise only the sheet whose 1-based count in current_sheet matches
	 * is written, while positions are still tracked for the others.
	 */
	static int target_sheet = 0;
	static int current_sheet =  0 ;

	/**
	 * Prints the help text to standard error and always ends the program with exit status 0.
	 */
	static void usage() {
		System.err.println(prg + ": % " + prg + " file.xls [options]");
		System.err.println("options:");		
		System.err.println("\t-tsv: errput as tab separated values");
		System.err.println("\t-out: specify output file");
		System.err.println("\t-enc: specify output encode");
		System.err.println("\t-sheet: specify sheet");
		System.exit(0);
	}

	/**
	 * The shared string table comes before the cells that refer to it, and a formula's text result
	 * follows its formula, so sstrec and formularec are set before they are read.
	 */
	public void processRecord(Record record) {
		switch (record.getSid()) {
		case BOFRecord.sid:
			BOFRecord bof = (BOFRecord) record;
			if (bof.getType() == bof.TYPE_WORKBOOK) {
			} else if (bof.getType() == bof.TYPE_WORKSHEET) {
				// A new worksheet substream closes any partly written row and counts the sheet, so
				// the first worksheet becomes sheet 1.
				if (rowpos != 0 || colpos != 0) {
					printend(true);
					colpos = 0;
					rowpos = 0;
				}
				current_sheet += 1;
			}
			break;
		case BoundSheetRecord.sid:
			BoundSheetRecord bsr = (BoundSheetRecord) record;
			System.err.println("New sheet named: " + bsr.getSheetname());
			break;
		case RowRecord.sid:
			RowRecord rowrec = (RowRecord) record;
			colsize = rowrec.getLastCol();
			break;
		case FormulaRecord.sid:
			FormulaRecord frec = (FormulaRecord) record;
			if (frec.getCachedResultTypeEnum() == CellType.STRING) {
				// the text of the result comes in the StringRecord that follows
				formularec = frec;
				break;
			} else if (frec.getCachedResultTypeEnum() == CellType.BOOLEAN) {
				print(frec.getRow(), frec.getColumn(), frec.getCachedBooleanValue() ? "TRUE" : "FALSE");
				break;
			} else if (frec.getCachedResultTypeEnum() == CellType.ERROR) {
				print(frec.getRow(), frec.getColumn(), FormulaError.forInt(frec.getCachedErrorValue()).getString());
				break;
			}
			// a number result is written as a number cell below
		case NumberRecord.sid:
			// Both record types provide row and column, so a number result from a formula can
			// share this path.
			CellValueRecordInterface numrec = (CellValueRecordInterface) record;
			Double v = new Double(record instanceof NumberRecord ? ((NumberRecord) record).getValue() : ((FormulaRecord) record).getValue());
			String si = v.toString();
			// For example, 3.0 becomes "3", and 1.0E10 is integral, so BigDecimal turns it into
			// "10000000000"; a non-integral 1.5E-5 keeps its exponent form.
			if (si.contains("E") && v == Math.rint(v)) {
				si = new BigDecimal(si).toPlainString();
			}
			if (si.endsWith(".0")) {
				si = si.replaceAll("\\Q.0", "");
			}
			print(numrec.getRow(), numrec.getColumn(),si);
			break;
		case StringRecord.sid:
			// The string record carries only text, so the cell position comes from the formula
			// saved just before it.
			print(formularec.getRow(), formularec.getColumn(), ((StringRecord) record).getString());
			break;
		case BoolErrRecord.sid:
			BoolErrRecord berec = (BoolErrRecord) record;
			// A stored constant is written as TRUE or FALSE, or as the error's display text such
			// as #DIV/0!.
			print(berec.getRow(), berec.getColumn(), berec.isBoolean() ? (berec.getBooleanValue() ? "TRUE" : "FALSE") : FormulaError.forInt(berec.getErrorValue()).getString());
			break;
		case SSTRecord.sid:
			sstrec = (SSTRecord) record;
			break;
		case LabelSSTRecord.sid:
			LabelSSTRecord lrec = (LabelSSTRecord) record;
			print(lrec.getRow(), lrec.getColumn(), sstrec.getString(lrec.getSSTIndex()).toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Each skipped row emits a newline and resets the column; each skipped column after the first
	 * emits a delimiter. Together with print's own delimiter, moving from column 0 to column 2
	 * yields two delimiters and leaves column 1 empty.
	 */
	void printstart(int row, int column) {
		while (rowpos < row) {
			if (target_sheet==0||current_sheet==target_sheet){
				writer.print("\n");
			}
			colpos = 0;
			rowpos += 1;
		}

		while (colpos < column) {
			if (colpos > 0&&(target_sheet==0||current_sheet==target_sheet) ) {
				writer.print(delimiter);
			}
			colpos += 1;
		}
	}

	/**
	 * With false only the column advances after a cell; with true the row ends with a newline and
	 * the position moves to column 0 of the next row.
	 */
	void printend(boolean b_end) {
		if (!b_end) {
			colpos += 1;
			return;
		}
		if (target_sheet==0||current_sheet==target_sheet){
			writer.print("\n");
		}
		colpos = 0;
		rowpos += 1;
	}

	void print(int row, int column, String s) {
		// a row number going backwards means the next sheet has started
		if (rowpos > row) {
			printend(true);
			rowpos = row;
			current_sheet+=1;
		}
		printstart(row, column);
		// Column 0 gets no leading delimiter. For non-target sheets only the writing is skipped,
		// while the position counters still advance.
		if (target_sheet==0||current_sheet==target_sheet){
			if (column > 0) {
				writer.print(delimiter);
			}
		}
		if (target_sheet==0||current_sheet==target_sheet){		
			if (s == null) {
				s = "";
			}
			// Inner quotes are doubled, so a"b is written as "a""b", in tab mode as well.
			writer.print("\"");
			writer.print(s.replaceAll("\"", "\"\""));
			writer.print("\"");
		}
		printend(false);
	}

	/**
	 * Read an excel file and spit out what we find.
	 */
	public static void main(String[] args) throws IOException {

		// Wraps standard error as UTF-8 with autoflush, so sheet names print independently of the
		// platform's default encoding.
		System.setErr(new PrintStream(System.err, true, "UTF-8"));

		if (args.length == 0) {
			usage();
		}
		String infile = "";
		String outfile = null;
		String enc = "MS932";

		for (int i = 0; i < args.length; i++) {
			// An argument not starting with '-' is the input file, and the last one wins. An
			// option that needs a value is ignored when it is the final argument.
			if (args[i].charAt(0) == '-') {
				String opt = args[i];
				if ("-tsv".equals(opt)) {
					b_csv = false;
				} else if ("-out".equals(opt)) {
					if (i + 1 < args.length) {
						outfile = args[++i];
					}
				} else if ("-enc".equals(opt)) {
					if (i + 1 < args.length) {
						enc = args[++i];
					}
				} else if ("-sheet".equals(opt)) {
					if (i + 1 < args.length) {
						// A non-numeric value throws NumberFormatException.
						target_sheet = new Integer(args[++i]);
					}
				} else if ("-version".equals(opt)) {
					System.out.println( Double.toString(XLStoCSV_VERSION));
					System.exit(0);					
				} else {
					System.err.println("Unknown option: " + opt);
					usage();
				}
			} else {
				infile = args[i];
			}
		}

		if (infile.equals("")) {
			usage();
		}
		try {
			if (outfile == null) {
				writer = new PrintWriter(new OutputStreamWriter(System.out, enc));
			} else {
				// An unknown encoding or an unwritable file throws; the catch reports it and usage
				// exits.
				writer = new PrintWriter(new File(outfile), enc);
			}
			if (writer == null) {
				usage();
			}
		} catch (Exception e) {
			System.err.println(e + "\n");
			usage();
		}

		// Set only after every option is read, since -tsv may appear anywhere.
		delimiter = b_csv ? "," : "\t";

		FileInputStream fin = new FileInputStream(infile);
		POIFSFileSystem poifs = new POIFSFileSystem(fin);
		InputStream din = poifs.createDocumentInputStream("Workbook");
		HSSFRequest req = new HSSFRequest();
		req.addListenerForAllRecords(new XLStoCSV());
		HSSFEventFactory factory = new HSSFEventFactory();
		// Blocks until the whole stream is read, calling processRecord for every record.
		factory.processEvents(req, din);
		// Closing flushes the buffered writer.
		writer.close();
		fin.close();
		din.close();
	}
}
