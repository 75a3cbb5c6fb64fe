/*
 * Splits a SQL script file into statements. doExcute reads the file given to setFileName line by
 * line, drops blank and comment lines, and joins the remaining lines until one ends with the end
 * delimiter. Each statement is returned without that delimiter. The reader is opened on demand and
 * closed in every case afterwards, so each call reads the file from the start.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ParseSql {
	private File file = null;
	private FileReader fr = null;
	private BufferedReader br = null;
	/**
	 * Compared case-insensitively against the end of each trimmed line; setEndDelimiter must be
	 * called before doExcute for a change to take effect.
	 */
	private String endDelimiter = ";";
	private String singleLineNotation = "--";
	private String multiLineNotationBegin = "/*";
	private String multiLineNotationEnd = "*/";
	
	private Logger logger = LoggerManager.getLogger(ParseSql.class);

	/**
	 * @param fileName
	 *            The SQL script to parse.
	 */
	public void setFileName(String fileName) {
		this.file = new File(fileName);
		br = null;
		fr = null;
	}
	
	private void getReader() throws FileNotFoundException {
		if (br != null) {
			return;
		}
		if (file == null) {
			return;
		}
		// A file that cannot be opened fails the parse with its own cause.
		fr = new FileReader(file);
		br = new BufferedReader(fr);
	}

	/**
	 * Splits the script into statements ending with the end delimiter,
	 * skipping blank lines and comments.
	 * 
	 * @return the statements without their end delimiter
	 */
	public ArrayList doExcute() throws IOException {
		ArrayList parseStr = new ArrayList(100);
		getReader();
		String tmpLine = null;
		// isFinish true means the previous line ended a statement or comment, so the next line
		// starts fresh; isNotation true means the current line is a comment or blank and is not
		// kept. Comment markers are checked only at such a fresh start.
		boolean isNotation = false;
		boolean isFinish = true;
		StringBuffer sb = new StringBuffer(100);
		try {
			while ((tmpLine = SafeCodeHelper.safeReadLine(br)) != null) {
				tmpLine = tmpLine.trim();
				if (isFinish) {
					if (tmpLine.startsWith(singleLineNotation)) {
						isFinish = true;
						isNotation = true;
					} else if (tmpLine.startsWith(multiLineNotationBegin)) {
						if (tmpLine.endsWith(multiLineNotationEnd)) {
							isFinish = true;
							isNotation = true;
						} else {
							isFinish = false;
							isNotation = true;
						}
					} else if (tmpLine.equals("")) {
						isFinish = true;
						isNotation = true;
					} else {
						if (tmpLine.toLowerCase().endsWith(endDelimiter.toLowerCase())) {
							isFinish = true;
							isNotation = false;
						} else {
							isFinish = false;
							isNotation = false;
						}
					}
				} else {
					if (isNotation) {
						if (tmpLine.endsWith(multiLineNotationEnd)) {
							isNotation = true;
							isFinish = true;
						} else {
							isNotation = true;
							isFinish = false;
						}
					} else {
						if (tmpLine.toLowerCase().endsWith(endDelimiter.toLowerCase())) {
							isNotation = false;
							isFinish = true;
						} else {
							isNotation = false;
							isFinish = false;
						}
					}
				}
				if (!isNotation
						&& !isFinish) {
					// A line that continues a statement is kept with a trailing space.
					sb.append(tmpLine + " ");
				}

				if (isFinish && !isNotation) {
					// Example: "SELECT a" then "FROM t;" gives "SELECT a " plus " FROM t". A lone
					// ";" leaves only blanks and is dropped. Text after the last delimiter stays
					// in sb and is not returned.
					sb.append(" " + tmpLine.substring(0, tmpLine.length()
							- endDelimiter.length()));
					if (!sb.toString().trim().equals("")) {
						parseStr.add(sb.toString());
					}
					sb = new StringBuffer(100);
				}
			}
		} catch (Exception e) {
		  logger.error(e);
		  // A read error fails the parse rather than giving part of the statements.
		  throw new IOException(e.getMessage(), e);
		} finally {
			close();
		}
		return parseStr;
	}
	
	private void close() throws IOException {
		if (br != null) {
			br.close();
		}
		if (fr != null) {
			fr.close();
		}
		// Clearing both fields makes the next getReader call open the file again.
		br = null;
		fr = null;
	}


	/**
	 * @return Returns the endDelimiter.
	 */
	public String getEndDelimiter() {
		return this.endDelimiter;
	}

	/**
	 * @param endDelimiter
	 *            The endDelimiter to set.
	 */
	public void setEndDelimiter(String endDelimiter) {
		this.endDelimiter = endDelimiter;
	}
}
