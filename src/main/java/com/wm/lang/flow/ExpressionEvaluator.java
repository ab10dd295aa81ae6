package com.wm.lang.flow;

import java.util.ArrayList;

import com.wm.data.IData;

/**
 * Reads flow expressions such as {@code %a/b% == 'x' and %n% > 3}, over a pipeline.
 */
public class ExpressionEvaluator {

    /** Characters that end an unquoted word. */
    static final String SPECIAL = "%'\"=!<>()&|";

    IData pipeline;

    public ExpressionEvaluator(IData pipeline, boolean flag1, boolean flag2) {
        this.pipeline = pipeline;
    }

    /**
     * Splits the expression into tokens: %variable% (type 1, the text between the %), a quoted
     * string (2, without its quotes), an unquoted word (3), an operator, parenthesis or the
     * words and/or/not (4) and a number (5).
     */
    public Token[] getTokens(String expr) throws MalformedExpressionException {
        ArrayList<Token> tokens = new ArrayList<Token>();
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char ch = expr.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == '%' || ch == '\'' || ch == '"') {
                int end = expr.indexOf(ch, i + 1);
                if (end < 0) {
                    throw new MalformedExpressionException(expr);
                }
                tokens.add(new Token(ch == '%' ? Token.VARIABLE : Token.STRING, expr.substring(i + 1, end)));
                i = end + 1;
            } else if (SPECIAL.indexOf(ch) >= 0) {
                int len = i + 1 < n && "=&|".indexOf(expr.charAt(i + 1)) >= 0 && ch != '(' && ch != ')' ? 2 : 1;
                tokens.add(new Token(Token.OPERATOR, expr.substring(i, i + len)));
                i += len;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(expr.charAt(i)) && SPECIAL.indexOf(expr.charAt(i)) < 0) {
                    i++;
                }
                String word = expr.substring(start, i);
                int type = word.matches("-?[0-9]+(\\.[0-9]+)?") ? Token.NUMBER
                    : word.matches("(?i)and|or|not") ? Token.OPERATOR : Token.WORD;
                tokens.add(new Token(type, word));
            }
        }
        return tokens.toArray(new Token[tokens.size()]);
    }

    /**
     * One piece of an expression: its type and its text.
     */
    public static class Token {

        public static final int VARIABLE = 1;
        public static final int STRING = 2;
        public static final int WORD = 3;
        public static final int OPERATOR = 4;
        public static final int NUMBER = 5;

        private final int type;
        private final String value;

        Token(int type, String value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }

        public String toString() {
            return value;
        }
    }
}
