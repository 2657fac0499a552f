/*
 * Reads resources of two-byte characters into a two-layer byte map, a list of script text lines
 * and script commands, and runs those commands. loadMap parses a map file. loadScript picks the
 * block of a script that matches its entry in scriptStates, collects that block's text into lines
 * and runs its '#' command lines. loadCommands runs one command per line until '@'. Commands pass
 * through the static commandCode and commandArgs to executeCommand, which can add NPCs, change a
 * script's state for its next load, or start a quest.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MapLoader {

	public int[][] questTable;
	public int[] loopCounts;
	/**
	 * One state per script id from 0 to 7; loadScript runs the block whose leading digit equals
	 * it, and command 2 changes it.
	 */
	public int[] scriptStates;
	public static int commandCode;
	public static String[] commandArgs;
	public Vector lines;
	public int kills;
	/**
	 * Running start index for loadScript's read loop; it grows by 8 per pass and is reset to 0 at
	 * each command and at the end of a script.
	 */
	private int column;
	public int counter;
	public byte questDone;
	public int position;
	public int quest;

	public MapLoader() {
		// commandArgs is static, so each new instance resets the arguments that all instances
		// share.
		commandArgs = new String[3];
		for (int i = 0; i < 3; i++) {
			commandArgs[i] = new String();
		}
		lines = new Vector();
		questTable = new int[6][3];
		loopCounts = new int[3];

		loopCounts[0] = -1;

		questTable[0][0] = 0;
		questTable[0][1] = 0;
		questTable[0][2] = 30;

		questTable[1][0] = 0;
		questTable[1][1] = 1;
		questTable[1][2] = 20;

		questTable[2][0] = 2;
		questTable[2][1] = 1;
		questTable[2][2] = 1;

		questTable[3][0] = 1;
		questTable[3][1] = 0;
		questTable[3][2] = 30;

		questTable[4][0] = 1;
		questTable[4][1] = 1;
		questTable[4][2] = 20;

		questTable[5][0] = 1;
		questTable[5][1] = 1;
		questTable[5][2] = 1;

		// Every script starts in state 1, so its first load runs block 1.
		scriptStates = new int[8];
		for (int i = 0; i < scriptStates.length; i++) {
			scriptStates[i] = 1;
		}
		quest = 0;

	}

	public final byte[][][] loadMap(String path) {
		InputStream is = null;
		DataInputStream dis = null;
		int rowCount = 0;
		int colCount = 0;
		String rowText = "";
		String colText = "";
		int stage = 0;

		is = this.getClass().getResourceAsStream(path);
		dis = new DataInputStream(is);
		char ch = 0;
		try {
			// Every char is read as two big-endian bytes, so this skips one leading character
			// before the header.
			dis.skip(2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// header: dimensions separated by '*', terminated by '\r'
		while (true) {
			try {
				ch = dis.readChar();
				if (stage == 0) {
					if (ch != '*') {
						rowText += ch;
					} else {
						stage = 1;
						continue;
					}
				} else {
					if (ch != '\r') {
						colText += ch;
					} else {
						break;
					}
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// A header of 12*20 followed by a carriage return gives 12 rows and 20 columns.
		rowCount = Integer.parseInt(rowText);
		colCount = Integer.parseInt(colText);
		byte[][][] map = new byte[2][rowCount][colCount];

		int countRow = 0;
		int countColm = 0;
		String digits = "";
		while (true) {
			try {
				char c = dis.readChar();
				// Braces, spaces and line breaks are ignored; any other character that is not a
				// separator is appended to the current number.
				if ((c == '{') || (c == ' ') || (c == '\r')
						|| (c == '\n')) {
					;
				} else if (c == '}') {
					// Skips the single character that follows the closing brace.
					dis.skip(2);
					// Values are cast to byte, so numbers above 127 wrap to negative values.
					map[0][countRow][countColm] = (byte) Integer
							.parseInt(digits);
					digits = "";
					if (countRow < map[0].length) {
						countRow++;
						countColm = 0;
					}
				} else if (c == ',') {
					map[0][countRow][countColm] = (byte) Integer
							.parseInt(digits);
					digits = "";
					if (countColm < map[0][0].length)
						countColm++;
				} else if (c == ';') {
					// ';' ends the layer and leaves the stream at the start of the next one.
					break;
				} else {
					digits += c;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The second layer has the same format and goes into map[1].
		digits = "";
		countColm = 0;
		countRow = 0;
		while (true) {
			try {
				char c = dis.readChar();
				if ((c == '{') || (c == ' ') || (c == '\r')
						|| (c == '\n')) {
					;
				} else if (c == '}') {
					dis.skip(2);
					map[1][countRow][countColm] = (byte) Integer
							.parseInt(digits);
					digits = "";
					if (countRow < map[1].length) {
						countRow++;
						countColm = 0;
					}
				} else if (c == ',') {
					map[1][countRow][countColm] = (byte) Integer
							.parseInt(digits);
					digits = "";
					if (countColm < map[1][0].length)
						countColm++;
				} else if (c == ';') {
					break;
				} else {
					digits += c;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;

	}

	public final void loadScript(int id) {
		String path = "/script/" + id + ".txt";
		InputStream is = null;
		DataInputStream dis = null;
		int block = 0;
		int i;
		char ch;
		is = this.getClass().getResourceAsStream(path);
		dis = new DataInputStream(is);
		String cmd = new String();
		try {
			dis.skip(2);
			// find appropriate script block
			while (true) {
				// Each block starts with a one-digit state. A match consumes the character after
				// it; otherwise the scan skips past the block's ';' and two more characters to
				// reach the next block's digit.
				block = Integer.parseInt(String.valueOf((ch = dis.readChar())));
				if (block == scriptStates[id]) {
					dis.readChar();
					break;
				}
				ch = ' ';
				// find nearest semicolon
				while (ch != ';') {
					ch = dis.readChar();
				}
				dis.skip(4);
			}
			// remove script commands
			lines.removeAllElements();

			while (true) {
				// Reads up to nine characters per pass, so a long line becomes several entries of
				// lines; a carriage return ends the pass early, and the character after it is
				// consumed.
				for (i = column; i <= column + 8; i++) {
					if ((ch = dis.readChar()) == '\r') {
						dis.readChar();
						break;
					} else if (ch == '#') {
						cmd = "";
						column = 0;
						while ((ch = dis.readChar()) != '\r') {

							// A ';' inside a command runs it and ends the script.
							if (ch == ';') {
								column = 0;
								executeCommand();
								is.close();
								return;
							} else if (ch == ' ') {
								column++;
								continue;
							}

							switch (column) {
							case 0:

								commandCode = Integer.parseInt(String
										.valueOf(ch));
								break;
							case 1:
								commandArgs[0] = String.valueOf(ch);
								break;
							case 2:
								commandArgs[1] = String.valueOf(ch);
								break;
							}
						}
						column = 0;
						dis.readChar();
						executeCommand();
					} else if (ch == ';') {
						column = 0;
						is.close();
						return;
					} else {
						cmd += ch;

					}

				}
				if (cmd.length() != 0) {
					lines.addElement(cmd);
				}
				cmd = "";
				column += 8;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	public final void loadCommands(String path) {
		InputStream is = null;
		DataInputStream dis = null;
		int i;
		char ch;

		is = this.getClass().getResourceAsStream(path);
		dis = new DataInputStream(is);
		try {
			String cmd = new String();
			dis.skip(2);

			// Text before the first space is the command code, and each following space-separated
			// word fills the next argument, so at most three fit; e.g. '1 4 5 6' adds an NPC with
			// 4, 5 and 6.
			while ((ch = dis.readChar()) != '@') {
				if (ch == ' ') {
					commandCode = Integer.parseInt(cmd);

					i = 0;
					cmd = "";
					while (true) {
						if ((ch = dis.readChar()) == '\r') {
							commandArgs[i] = cmd;
							cmd = "";
							dis.readChar();
							executeCommand();
							break;
						} else if (ch != ' ') {
							cmd = cmd + ch;
						} else {
							commandArgs[i] = cmd;
							i++;
							cmd = "";
						}
					}

				} else {

					cmd = cmd + ch;

				}

			}
			is.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void executeCommand() {
		switch (commandCode) {

		case 1: {
			MapScreen.addNpc(Integer.parseInt(commandArgs[0]),
					Integer.parseInt(commandArgs[1]),
					Integer.parseInt(commandArgs[2]));
			break;
		}
		case 2: {

			int scriptId = Integer.parseInt(commandArgs[0]);

			int state = Integer.parseInt(commandArgs[1]);
			// Sets which block loadScript will run the next time script scriptId is loaded.
			scriptStates[scriptId] = state;
			break;
		}
		case 3: {
			startQuest(Integer.parseInt(commandArgs[0]));
			break;
		}
		case 4: {
			int act = Integer.parseInt(commandArgs[0]);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Starting a quest resets the kill count for that quest.
	 */
	private void startQuest(int i) {
		quest = i;
		kills = 0;
	}

}
