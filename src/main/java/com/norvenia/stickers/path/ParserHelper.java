package com.norvenia.stickers.path;

/**
 * Reads numbers from an SVG path string: the cursor {@link #pos}, whitespace and comma skipping,
 * and floats in plain or exponent notation.
 */
public class ParserHelper {
    private final CharSequence s;
    private final int n;
    public int pos;
    private char current;

    public ParserHelper(CharSequence s, int pos) {
        this.s = s;
        this.pos = pos;
        this.n = s.length();
        current = pos < n ? s.charAt(pos) : 0;
    }

    private char read() {
        if (pos < n) {
            pos++;
        }
        return current = pos < n ? s.charAt(pos) : 0;
    }

    public void advance() {
        read();
    }

    public void skipWhitespace() {
        while (pos < n && Character.isWhitespace(s.charAt(pos))) {
            advance();
        }
    }

    private void skipNumberSeparator() {
        while (pos < n) {
            char c = s.charAt(pos);
            if (c == ' ' || c == ',' || c == '\n' || c == '\t' || c == '\r') {
                advance();
            } else {
                break;
            }
        }
    }

    /**
     * Reads the float at the cursor and the separator after it.
     *
     * @return the value, or NaN if there is no number at the cursor
     */
    public float nextFloat() {
        skipWhitespace();
        int start = pos;
        if (current == '-' || current == '+') {
            read();
        }
        boolean digits = false;
        while (current >= '0' && current <= '9') {
            read();
            digits = true;
        }
        if (current == '.') {
            read();
            while (current >= '0' && current <= '9') {
                read();
                digits = true;
            }
        }
        if (digits && (current == 'e' || current == 'E')) {
            int mark = pos;
            read();
            if (current == '-' || current == '+') {
                read();
            }
            if (current >= '0' && current <= '9') {
                while (current >= '0' && current <= '9') {
                    read();
                }
            } else {
                pos = mark;
                current = s.charAt(pos);
            }
        }
        if (!digits) {
            pos = start;
            current = pos < n ? s.charAt(pos) : 0;
            return Float.NaN;
        }
        float value = Float.parseFloat(s.subSequence(start, pos).toString());
        skipNumberSeparator();
        return value;
    }
}
