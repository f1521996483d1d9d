/*
 * Parses an ini file line by line and reports what it finds to an IniHandler. parse reads the file
 * with a BufferedReader and hands each line to parseLine, which runs a small state machine over
 * the characters and returns an array of IniToken objects. parse then passes section tokens to
 * newSection and key tokens to newKey, in file order. A handler must be set with setIniHandler
 * before parse is called, and only sections and keys are passed on.
 */
package net.brileria.passmobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Line based parser for ini files.
 * Sections and keys found while parsing are reported to the IniHandler.
 **/

public class MSxIniReader
{
	/**
	 * Marker characters recognized by parseLine; inside a value the comment marker ends the value,
	 * so a value cannot contain it.
	 */
	public static  final char  BEGIN_SECTION = '[';
	public static  final char  END_SECTION = ']';
	public static  final char  BEGIN_COMMENT = ';';
	public static  final char  ASSIGNMENT = '=';
	
	private static final String TERMINATOR = System.getProperty("line.separator");
	/**
	 * Token type codes stored in IniToken.type; they match the case labels in toString and
	 * createIniToken.
	 */
	public static final int TOKEN_UNDEFINED = 0;
	public static final int TOKEN_SECTION = 1;
	public static final int TOKEN_KEY = 2;
	public static final int TOKEN_COMMENT = 3;
	
	private File _iniFile = null;
	private IniHandler _iniHandler = null;

	/**
	 * Receives the events produced while parsing an ini file.
	 **/
	public interface IniHandler {
		public void start();
		public void end();
		
		// New section 
		public void newSection(String section);
		// New key 
		public void newKey(String key, String value);
		// New comment
		public void newComment(String comment);
	}
	
	/**
	 * Represent a single token of an ini file
	 **/
	public class IniToken
	{
		/**
		 * For sections and comments only name is set; value is filled only for keys.
		 */
		int type;
		String name;
		
		String value;
		
		@Override
		public String toString() {
			String s = "?";
			
			switch (type) {
			case TOKEN_UNDEFINED:
				s = "Undefined: '" + name + "' '" + value + "'";
				break;
			case TOKEN_SECTION:
				s = "Section: '" + name + "'";
				break;
			case TOKEN_KEY:
				s = "Key: '" + name + "'='" + value + "'";
				break;
			case TOKEN_COMMENT:
				s = "Comment: '" + name + "'";
				break;
			default:
				s = "Token " + type + ": '" + name + "' '" + value + "'";
				break;
			}
			return s;
		}
	}
	
	/**
	 * Create a reader for the ini file at the given path.
	 * @param fileName
	 */
	public MSxIniReader(String fileName) {
		_iniFile = new File(fileName);
	}
	
	public void setIniHandler(IniHandler iniHandler) {
		_iniHandler = iniHandler;
	}
	/**
	 * Parses the ini file, reporting sections and keys to the handler
	 **/
	public void parse() {
		
		BufferedReader reader = null;
		try {
			// FileReader decodes the file with the platform default charset.
			reader = new BufferedReader(new FileReader(_iniFile));
			int numLine = 0;
			int numToken = 0;
			String line = null; 
			while ((line = reader.readLine()) != null) {
				numLine++;

				// Slots after the last token are null, hence the null check below.
				IniToken[] iniTokens = parseLine(line, numLine);
				for (int i = 0; i < iniTokens.length; i++) {
					IniToken iniToken = iniTokens[i];
					if (iniToken != null) {
						numToken++;
						if (iniToken.type == TOKEN_SECTION)
							_iniHandler.newSection(iniToken.name);
						else if (iniToken.type == TOKEN_KEY)
							_iniHandler.newKey(iniToken.name, iniToken.value);
					}
				}
			}
		} catch(IOException ex) {
			// An IOException from opening or reading is rethrown unchecked, so callers see a
			// RuntimeException; the finally block still closes the reader and ignores any error
			// from close.
			throw new RuntimeException(ex);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
	}
	
	// Object Helper
	private IniToken createIniToken(int type, String name, String value) {
		// For TOKEN_UNDEFINED the token keeps its default type 0, which equals TOKEN_UNDEFINED,
		// and a null name and value.
		IniToken token = new IniToken();
		switch (type) {
		case TOKEN_UNDEFINED:
			break;
		case TOKEN_SECTION:
			token.type = TOKEN_SECTION;
			token.name = name.toString();
			break;
		case TOKEN_KEY:
			token.type = TOKEN_KEY;
			token.name = name.toString();
			token.value = value.toString();
			break;
		case TOKEN_COMMENT:
			token.type = TOKEN_COMMENT;
			token.name = name.toString();
			break;
		}
			
		return token;
	}

	/**
	 * States: 0 start of line, 1 inside a section, 2 reading a key name, 3 reading a value, 4
	 * reading a comment. Example "a=1;x": 'a' enters state 2, '=' enters state 3, '1' goes to the
	 * value, ';' emits Key a=1 and enters state 4, 'x' is collected, and the end of the line emits
	 * Comment x. Each emitted token uses at least one character, so length + 1 slots always hold
	 * them.
	 */
	private IniToken[] parseLine(String line, int numLine) {

		// algorimo ad automi
		// comment
		// section
		// key

		IniToken[] iniTokens = new IniToken[line.length() + 1];
		int state = 0;
		int type = TOKEN_UNDEFINED;
		int tokenNumber = 0;
		StringBuffer nameBuffer = new StringBuffer();
		StringBuffer valueBuffer = new StringBuffer();
		
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			switch (state) {
			// Leading spaces and tabs are skipped only here; spaces inside a key or value are
			// kept, so "a = 1" gives key "a " and value " 1".
			case 0:	// inizio riga
				if (ch == BEGIN_COMMENT) {
					state = 4;
					type = TOKEN_COMMENT;
				}
				else if (ch == BEGIN_SECTION) {
					state = 1;
					type = TOKEN_SECTION;
				}
				else if (ch == ' ' || ch == '\t') {
					// skip
				}
				else {
					nameBuffer.append(ch);
					state = 2;
					type = TOKEN_KEY;
				}
				break;
			case 1: // section
				// ']' emits the section even when its name is empty and returns to state 0, so
				// text after it starts a new token on the same line.
				if (ch == END_SECTION) {
					iniTokens[tokenNumber] = createIniToken(type, nameBuffer.toString(), valueBuffer.toString());
					tokenNumber++;
					nameBuffer = new StringBuffer();
					valueBuffer = new StringBuffer();
					state = 0;
					type = TOKEN_UNDEFINED;
				}
				else if (ch != BEGIN_COMMENT) {
					nameBuffer.append(ch);
				}
				break;
			case 2:	// key
				// Only the first '=' switches to the value; later ones are kept as value
				// characters.
				if (ch == ASSIGNMENT) {
					
					state = 3;
				}
				else if (ch != BEGIN_COMMENT) {
					nameBuffer.append(ch);
				}
				break;
			case 3: // value
				if (ch == BEGIN_COMMENT) {
					iniTokens[tokenNumber] = createIniToken(type, nameBuffer.toString(), valueBuffer.toString());
					tokenNumber++;
					nameBuffer = new StringBuffer();
					valueBuffer = new StringBuffer();
					state = 4;
					type = TOKEN_COMMENT;
				}
				else {
					valueBuffer.append(ch);
				}
				break;
			case 4:	// comment
				nameBuffer.append(ch);
				break;
			}
		}
		
		// Whatever is still buffered at the end of the line is emitted with the current type: a
		// key without '=' becomes a key with an empty value, and an unclosed "[abc" still becomes
		// section "abc". A lone ";" produces nothing because its name buffer is empty.
		if (nameBuffer.length() > 0) {
			iniTokens[tokenNumber] = createIniToken(type, nameBuffer.toString(), valueBuffer.toString());
		}

		return iniTokens;
	}
}
