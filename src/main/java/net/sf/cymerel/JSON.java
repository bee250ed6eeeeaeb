package net.sf.cymerel;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides JSON encoding and decoding operations.
 */
public class JSON {
	/**
	 * Serializes a Java object into JSON and writes to a <code>Writer</code>.
	 * 
	 * @param	w	The <code>Writer</code> to write to.
	 * @param	o	The object to serialize.
	 * @throws	IOException if an input/output exception occurs.
	 */
	public static void write(Writer w, Object o) throws IOException {
		new JSONWriter(w).write(o);
	}

	/**
	 * Reads a serialized JSON object from a <code>Reader</code>.
	 * 
	 * @param	r	The <code>Reader</code> to read from.
	 * @return	The deserialized object.
	 * @throws	IOException	if an input/output exception occurs.
	 */
	public static Object read(Reader r) throws IOException {
		return new JSONReader(r).read();
	}
	
	/**
	 * Serializes a Java object into JSON.
	 * 
	 * @param	object	The object to serialize.
	 * @return	The serialized object.
	 */
	public static String encode(Object object) {
		StringWriter w = new StringWriter();
		
		try {
			JSON.write(w, object);
			return w.toString();
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Deserializes a JSON string into a Java object.
	 * 
	 * @param	s	The string to deserialize.
	 * @return	The deserialized object.
	 */
	public static Object decode(String s) {
		try {
			return JSON.read(new StringReader(s));
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * This class implements JSON serialization.
	 */
	private static class JSONWriter {
		private Writer w;
		private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		public JSONWriter(Writer w) {
			this.w = w;
		}
		
		@SuppressWarnings("unchecked")
		public void write(Object object) throws IOException {
			if (object == null) {
				w.append("null");
			} else if (object instanceof String) {
				writeString((String) object);
			} else if (object instanceof Number) {
				w.append(object.toString());
			} else if (object instanceof Boolean) {
				w.append(((Boolean) object).booleanValue() ? "true" : "false");
			} else if (object instanceof Date) {
				writeString(df.format((Date) object));
			} else if (object instanceof Enum) {
				writeString(object.toString());
			} else if (object.getClass().isArray()) {
				w.append("[");
				
				int length = Array.getLength(object);
				
				for (int i = 0; i < length; i++) {
					write(Array.get(object, i));
					
					if (i < length - 1) {
						w.append(", ");
					}
				}
				
				w.append("]");
			} else if (object instanceof Map) {
				w.append("{");
				boolean first = true;
				Map<?, ?> m = (Map<?, ?>) object;
				
				for (Map.Entry<?, ?> e : m.entrySet()) {
					if (!first) {
						w.append(", ");
					} else {
						first = false;
					}
					
					writeString(String.valueOf(e.getKey()));
					w.append(":");
					write(e.getValue());
				}
				
				w.append("}");
			} else if (object instanceof Collection) {
				w.append("[");
				boolean first = true;
				
				for (Object e : (Collection) object) {
					if (!first) {
						w.append(", ");
					} else {
						first = false;
					}
					
					write(e);
				}
				
				w.append("]");
			} else {
				w.append("{");
				boolean first = true;
				Method[] methods = object.getClass().getMethods();
				
				for (Method m : methods) {
					String name = m.getName();

					if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
						name = name.substring(3, 4).toLowerCase() + name.substring(4);
					} else if (name.startsWith("is") && name.length() > 2) {
						name = name.substring(2, 3).toLowerCase() + name.substring(3);
					} else {
						name = null;
					}
						
					if (name != null) {
						try {
							Object value = m.invoke(object);
	
							if (!first) {
								w.append(", ");
							} else {
								first = false;
							}
							
							writeString(name);
							w.append(":");
							write(value);
						} catch (Exception e) {
						}
					}
				}
				
				w.append("}");
			}
		}
		
		private void writeString(String s) throws IOException {
			w.append('"');
			
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				
				switch (c) {
					case '\b':
						w.append("\\b");
						break;
					case '\t':
						w.append("\\t");
						break;
					case '\n':
						w.append("\\n");
						break;
					case '\f':
						w.append("\\f");
						break;
					case '\r':
						w.append("\\r");
						break;
					case '"':
						w.append("\\\"");
						break;
					case '/':
						w.append("\\/");
						break;
					case '\\':
						w.append("\\\\");
						break;
					default:
						if ((c >= '\u0000' && c <= '\u001F') || (c >= '\u007F' && c <= '\u009F') || (c >= '\u2000' && c <= '\u20FF')) {
							String h = Integer.toHexString(c);
							
							w.append("\\u");
							
							for (int k = 0; k < 4 - h.length(); k++) {
								w.append('0');
							}
							
							w.append(h.toUpperCase());
						} else {
							w.append(c);
						}
				}
			}
			
			w.append('"');
		}
	}
	
	/**
	 * This class implements JSON deserialization.
	 */
	private static class JSONReader {
		private Reader r;
		private char c;
		private Object token;
		private int pos = 0;
		
		public JSONReader(Reader r) throws IOException {
			this.r = r;
			
			next();
			readToken();
		}
		
		@SuppressWarnings("unchecked")
		private Object read() throws IOException {
			if (token == null) {
				return null;
			} else if (token instanceof String) {
				return token;
			} else if (token instanceof Number) {
				return token;
			} else if (token instanceof Boolean) {
				return token;
			} else if (token == Token.OPEN_OBJ) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				
				readToken();
				
				boolean first = true;
				
				if (token != Token.CLOSE_OBJ) {
					do {
						if (!first) {
							readToken();
						} else {
							first = false;
						}
							
						expect(String.class);
						
						String key = (String) token;
						
						readToken();
						expect(Token.COLON);
						readToken();
						
						Object value = read();
						
						m.put(key, value);
						
						readToken();
					} while(token == Token.COMMA);
				}
				
				expect(Token.CLOSE_OBJ);
				
				return m;
			} else if (token == Token.OPEN_ARR) {
				List<Object> l = new ArrayList<Object>();
				
				readToken();
				
				boolean first = true;
				
				if (token != Token.CLOSE_ARR) {
					do {
						if (!first) {
							readToken();
						} else {
							first = false;
						}
						
						Object value = read();
						
						l.add(value);
						
						readToken();
					} while(token == Token.COMMA);
				}
				
				expect(Token.CLOSE_ARR);
				
				return l;
			} else {
				throw new RuntimeException("Unexpected " + (token != null ? "'" + token + "'" : "null") + "!");
			}
		}
		
		private void readToken() throws IOException {
			while (Character.isWhitespace(c)) {
				next();
			}
			
			if (c == '"') {
				StringBuffer sb = new StringBuffer();
				
				next();
				
				while (c != '"') {
					if (c == (char) -1) {
						throw new RuntimeException("Unterminated string at position " + pos + "!");
					} else if (c == '\\') {
						next();
						
						switch (c) {
							case '"':
							case '/':
							case '\\':
								sb.append(c);
								break;
							case 'b':
								sb.append('\b');
								break;
							case 'f':
								sb.append('\f');
								break;
							case 'n':
								sb.append('\n');
								break;
							case 'r':
								sb.append('\r');
								break;
							case 't':
								sb.append('\t');
								break;
							case 'u':
								StringBuffer hex = new StringBuffer();
								
								for (int i = 0; i < 4; i++) {
									next();
									hex.append(c);
								}
								
								sb.append((char) Integer.parseInt(hex.toString(), 16));
								break;
							default:
								throw new RuntimeException("Unknown escape sequence \\" + c + "!");
						}
					} else {
						sb.append(c);
					}
					
					next();
				}
				
				next();
				
				token = sb.toString();
			} else if (c == 't') {
				expect('r');
				expect('u');
				expect('e');
				next();
				token = true;
			} else if (c == 'f') {
				expect('a');
				expect('l');
				expect('s');
				expect('e');
				next();
				token = false;
			} else if (c == 'n') {
				expect('u');
				expect('l');
				expect('l');
				next();
				token = null;
			} else if ((c >= '0' && c <= '9') || c == '-') {
				StringBuffer sb = new StringBuffer();
				
				do {
					sb.append(c);
					next();
				} while ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E');
				
				if (sb.indexOf(".") >= 0 || sb.indexOf("e") >= 0 || sb.indexOf("E") >= 0) {
					Double value = Double.parseDouble(sb.toString());
					
					if (value.floatValue() == value.doubleValue()) {
						token = value.floatValue();
					} else {
						token = value;
					}
				} else {
					Long value = Long.parseLong(sb.toString());
					
					if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
						token = value.intValue();
					} else {
						token = value;
					}
				}
			} else {
				token = Token.get(c);
				
				if (token == null) {
					token = Token.END;
				}
				
				next();
			}
		}
		
		private void next() throws IOException {
			c = (char) r.read();
			pos++;
		}
		
		private void expect(char c) throws IOException {
			next();
			
			if (c != this.c) {
				throw new RuntimeException("Expected '" + c + "', got '" + this.c + "' at position " + pos + "!");
			}
		}
		
		private void expect(Object o) throws IOException {
			if (o == null) {
				if (token != null) {
					throw new RuntimeException("Expected null, got '" + token + "' at position " + pos + "!");
				}
			} else if (o instanceof Token) {
				if (!(token instanceof Token) || o != token) {
					throw new RuntimeException("Expected '" + o + "', got '" + token + "' at position " + pos + "!");
				}
			} else if (o instanceof Class) {
				if (!((Class<?>) o).isInstance(token)) {
					String exp = ((Class<?>) o).getSimpleName();
					String got = token != null ? token.getClass().getSimpleName() : "null";
					
					if (token instanceof Token) {
						got = got + " '" + token + "'";
					}
					
					throw new RuntimeException("Expected " + exp + ", got " + got + " at position " + pos + "!");
				}
			} else if (!o.equals(token)) {
				String got = token == null ? "null" : "'" + token + "'";
				
				throw new RuntimeException("Expected '" + o + "', got " + got + " at position " + pos + "!");
			}
		}
		
		private enum Token {
			OPEN_OBJ('{'),
			CLOSE_OBJ('}'),
			OPEN_ARR('['),
			CLOSE_ARR(']'),
			COMMA(','),
			COLON(':'),
			END('\0');
			
			private char c;
			
			Token(char c) {
				this.c = c;
			}
			
			@Override
			public String toString() {
				return "" + c;
			}
			
			private static Token get(char c) {
				for (Token t : values()) {
					if (t.c == c) {
						return t;
					}
				}
				
				return null;
			}
		}
	}
}
