/*
 * Finds the offsets in a TeX-style formula after which a line may be broken, scanning once from
 * left to right. Only top-level text is examined: braces, \begin…\end and \left…\right pairs count
 * as nested groups whose contents are skipped, and each closed group acts as a single operand. A
 * break after an operator or relational command is held as pending and kept only if an operand
 * follows it. Any top-level square bracket makes the method return no breaks at all.
 */
package com.MelvaLor.Apollo.text;

import java.util.ArrayList;
import java.util.List;

final class FormulaBreakScanner {
	private FormulaBreakScanner() {
	}

	/**
	 * Each stored offset is the index just past the operator or command name. Offsets are appended
	 * in scan order.
	 */
	static List<Integer> findBreakPositions(String formulaText) {
		ArrayList<Integer> positions = new ArrayList<>();
		OperandState state = OperandState.EXPECT_OPERAND;
		int braceDepth = 0;
		// Set when a top-level group opens, recording whether it followed something unrecognised,
		// so that closing it does not count as a known operand.
		boolean unknownGroup = false;
		// The break offset waiting for a following operand; -1 means none is pending.
		int pendingBreak = -1;

		for (int i = 0; i < formulaText.length(); i++) {
			char ch = formulaText.charAt(i);
			if (isFormulaWhitespace(ch)) {
				continue;
			}
			if (ch == '\\') {
				int commandEnd = controlWordEnd(formulaText, i + 1);
				// A backslash not followed by a letter is a control symbol such as \, or \{. It is
				// skipped together with the next character, and at top level it makes the state
				// unknown.
				if (commandEnd == i + 1) {
					if (braceDepth == 0) {
						state = OperandState.UNKNOWN;
					}
					i++;
					continue;
				}
				String command = formulaText.substring(i + 1, commandEnd);
				if ("begin".equals(command) || "left".equals(command)) {
					if (braceDepth == 0) {
						unknownGroup = false;
					}
					braceDepth++;
					state = OperandState.EXPECT_OPERAND;
					if ("left".equals(command)) {
						// Skips the delimiter after \left, so a "\left(" does not also run the '('
						// branch below.
						commandEnd = delimiterEnd(formulaText, commandEnd);
					}
					i = commandEnd - 1;
				} else if ("end".equals(command) || "right".equals(command)) {
					if (braceDepth > 0) {
						braceDepth--;
						if (braceDepth == 0) {
							// The group just closed is the operand that confirms a pending break,
							// unless the group opened while the state was unknown.
							if (!unknownGroup) {
								if (pendingBreak >= 0) {
									positions.add(pendingBreak);
									pendingBreak = -1;
								}
								state = OperandState.HAS_OPERAND;
							} else {
								state = OperandState.UNKNOWN;
							}
						}
					} else {
						state = OperandState.UNKNOWN;
					}
					if ("right".equals(command)) {
						commandEnd = delimiterEnd(formulaText, commandEnd);
					}
					i = commandEnd - 1;
				} else if (braceDepth == 0) {
					// For commands the break goes after the command name, for example at offset 6
					// in "a\times b".
					if (isBreakCommand(command)) {
						if (state == OperandState.HAS_OPERAND) {
							pendingBreak = commandEnd;
						} else {
							pendingBreak = -1;
						}
						state = OperandState.EXPECT_OPERAND;
					} else {
						// Any other top-level command leaves the state unknown, so the next
						// operator cannot start a break.
						state = OperandState.UNKNOWN;
					}
					i = commandEnd - 1;
				} else {
					i = commandEnd - 1;
				}
				continue;
			}
			if (ch == '{') {
				if (braceDepth == 0) {
					unknownGroup = state == OperandState.UNKNOWN;
				}
				braceDepth++;
				continue;
			}
			if (ch == '}') {
				if (braceDepth > 0) {
					braceDepth--;
					if (braceDepth == 0) {
						if (!unknownGroup) {
							if (pendingBreak >= 0) {
								positions.add(pendingBreak);
								pendingBreak = -1;
							}
							state = OperandState.HAS_OPERAND;
						} else {
							state = OperandState.UNKNOWN;
						}
					}
				} else {
					state = OperandState.UNKNOWN;
				}
				continue;
			}
			if (braceDepth > 0) {
				continue;
			}
			if (ch == '[' || ch == ']') {
				positions.clear();
				return positions;
			}
			// A sign that is not preceded by an operand keeps the existing pending break. In
			// "a=-b" the break at 2 set by '=' survives the '-' and is confirmed by 'b'.
			if (ch == '+' || ch == '-') {
				if (state == OperandState.HAS_OPERAND) {
					pendingBreak = i + 1;
				}
				state = OperandState.EXPECT_OPERAND;
			} else if (ch == '=' || ch == '>' || ch == '<') {
				if (state == OperandState.HAS_OPERAND) {
					pendingBreak = i + 1;
				} else {
					pendingBreak = -1;
				}
				state = OperandState.EXPECT_OPERAND;
			} else if (ch == '(') {
				if (pendingBreak >= 0) {
					positions.add(pendingBreak);
					pendingBreak = -1;
				}
				state = OperandState.EXPECT_OPERAND;
			} else if (ch == ')') {
				state = OperandState.HAS_OPERAND;
				pendingBreak = -1;
			} else if (ch == ',' || ch == ';' || ch == '^' || ch == '_') {
				state = OperandState.EXPECT_OPERAND;
				pendingBreak = -1;
			} else {
				// Any other character is an operand and confirms the pending break, so "a+b"
				// yields [2].
				if (pendingBreak >= 0) {
					positions.add(pendingBreak);
					pendingBreak = -1;
				}
				state = OperandState.HAS_OPERAND;
			}
		}

		return positions;
	}

	private static boolean isBreakCommand(String command) {
		return "times".equals(command)
				|| "div".equals(command)
				|| "cdot".equals(command)
				|| "neq".equals(command)
				|| "ne".equals(command)
				|| "gt".equals(command)
				|| "lt".equals(command)
				|| "geq".equals(command)
				|| "ge".equals(command)
				|| "leq".equals(command)
				|| "le".equals(command)
				|| "approx".equals(command);
	}

	/**
	 * Returns start itself when the character at start is not an ASCII letter.
	 */
	private static int controlWordEnd(String text, int start) {
		int end = start;
		while (end < text.length() && isAsciiLetter(text.charAt(end))) {
			end++;
		}
		return end;
	}

	/**
	 * Skips whitespace, then returns the index past one delimiter, which is a single character, a
	 * control word or an escaped character. The result never exceeds the text length.
	 */
	private static int delimiterEnd(String text, int delimiterStart) {
		int delimiter = delimiterStart;
		while (delimiter < text.length() && isFormulaWhitespace(text.charAt(delimiter))) {
			delimiter++;
		}
		if (delimiter < text.length() && text.charAt(delimiter) == '\\') {
			int commandEnd = controlWordEnd(text, delimiter + 1);
			if (commandEnd == delimiter + 1) {
				// escaped single character such as \{ or \|
				commandEnd = Math.min(delimiter + 2, text.length());
			}
			return commandEnd;
		}
		return Math.min(delimiter + 1, text.length());
	}

	private static boolean isFormulaWhitespace(char ch) {
		return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
	}

	private static boolean isAsciiLetter(char ch) {
		return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
	}

	private enum OperandState {
		EXPECT_OPERAND,
		HAS_OPERAND,
		UNKNOWN
	}
}
