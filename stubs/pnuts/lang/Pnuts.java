package pnuts.lang;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Pnuts' pnuts.lang.Pnuts (Pnuts is served by no package registry).
 * It covers only what Entity.Entity_2 (Arithmetic post-processing) calls:
 * load(name, context) finds a script on the class path, and eval(expression, context)
 * evaluates an arithmetic expression: numbers (as BigDecimal reads them: 12, -3.5, 1.2E3),
 * + - * /, unary + and -, and parentheses.
 * Integers give a Long as long as every step stays exact; anything else gives a Double
 * (so 15/10 is 1.5, 20/10 is 2).
 */
public class Pnuts {

	private Pnuts() {
	}

	/**
	 * Finds the script on the class path and evaluates its lines; blank lines and comments
	 * (lines starting with // or #) are skipped. Returns the value of the last line, or null.
	 */
	public static Object load(String name, Context context) throws FileNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) loader = Pnuts.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(name);
		if (in == null) throw new FileNotFoundException(name);
		Object result = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.equals("") || line.startsWith("//") || line.startsWith("#")) continue;
				result = eval(line, context);
			}
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
		return result;
	}

	/**
	 * Evaluates the expression. Throws IllegalArgumentException when it is not well formed
	 * and ArithmeticException on a division by zero.
	 */
	public static Object eval(String expression, Context context) {
		return new Parser(expression).parse();
	}

	/** Recursive descent: expr = term {(+|-) term}; term = unary {(*|/) unary}; unary = (+|-) unary | primary. */
	private static class Parser {
		private final String s;
		private int pos = 0;

		Parser(String s) {
			this.s = s;
		}

		Number parse() {
			Number v = expr();
			skipSpaces();
			if (pos < s.length()) throw error("unexpected '" + s.charAt(pos) + "'");
			return v;
		}

		private Number expr() {
			Number v = term();
			while (true) {
				char c = peek();
				if (c == '+' || c == '-') {
					pos++;
					v = apply(c, v, term());
				} else {
					return v;
				}
			}
		}

		private Number term() {
			Number v = unary();
			while (true) {
				char c = peek();
				if (c == '*' || c == '/') {
					pos++;
					v = apply(c, v, unary());
				} else {
					return v;
				}
			}
		}

		private Number unary() {
			char c = peek();
			if (c == '-') {
				pos++;
				return apply('-', 0L, unary());
			}
			if (c == '+') {
				pos++;
				return unary();
			}
			return primary();
		}

		private Number primary() {
			char c = peek();
			if (c == '(') {
				pos++;
				Number v = expr();
				if (peek() != ')') throw error("')' expected");
				pos++;
				return v;
			}
			int start = pos;
			while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
			if (pos < s.length() && start < pos && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
				int mark = pos++;
				if (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
				if (pos < s.length() && Character.isDigit(s.charAt(pos))) {
					while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
				} else {
					pos = mark;
				}
			}
			String token = s.substring(start, pos);
			if (token.equals("")) throw error(pos < s.length() ? "unexpected '" + s.charAt(pos) + "'" : "number expected");
			if (token.matches("[0-9]+")) {
				try {
					return Long.valueOf(token);
				} catch (NumberFormatException e) {
					// too long for a long
				}
			}
			try {
				return Double.valueOf(token);
			} catch (NumberFormatException e) {
				throw error("bad number '" + token + "'");
			}
		}

		private static Number apply(char op, Number a, Number b) {
			if (a instanceof Long && b instanceof Long) {
				long x = a.longValue(), y = b.longValue();
				try {
					switch (op) {
						case '+': return Math.addExact(x, y);
						case '-': return Math.subtractExact(x, y);
						case '*': return Math.multiplyExact(x, y);
						default:
							if (y == 0) throw new ArithmeticException("/ by zero");
							if (x % y == 0) return x / y;
					}
				} catch (ArithmeticException e) {
					if (op == '/') throw e;
					// overflow: go on in double
				}
			}
			double x = a.doubleValue(), y = b.doubleValue();
			switch (op) {
				case '+': return x + y;
				case '-': return x - y;
				case '*': return x * y;
				default:
					if (y == 0) throw new ArithmeticException("/ by zero");
					return x / y;
			}
		}

		private char peek() {
			skipSpaces();
			return pos < s.length() ? s.charAt(pos) : '\0';
		}

		private void skipSpaces() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException(message + " at " + pos + " in \"" + s + "\"");
		}
	}
}
