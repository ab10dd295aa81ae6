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

    /**
     * The two flags are evaluation options; reading tokens uses neither.
     */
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
     * Evaluates a condition over the pipeline. Operands are %path% values of the pipeline,
     * quoted strings, numbers and words ($null is null); they are compared with =, ==, !=, <,
     * >, <= and >=, as numbers when both are, else as text, and joined with and/&&, or/||,
     * not/! and parentheses. An operand on its own is true when it is not null and not "false".
     */
    public static boolean evalToBoolean(String expr, IData pipeline) throws MalformedExpressionException {
        ExpressionEvaluator ev = new ExpressionEvaluator(pipeline, false, false);
        ev.tokens = ev.getTokens(expr);
        boolean result = ev.orExpr();
        if (ev.pos < ev.tokens.length) {
            throw new MalformedExpressionException(expr);
        }
        return result;
    }

    private Token[] tokens;
    private int pos;

    private boolean accept(String... ops) {
        if (pos < tokens.length && tokens[pos].getType() == Token.OPERATOR) {
            for (String op : ops) {
                if (op.equalsIgnoreCase(tokens[pos].value)) {
                    pos++;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean orExpr() throws MalformedExpressionException {
        boolean b = andExpr();
        while (accept("or", "||")) {
            b = andExpr() | b;
        }
        return b;
    }

    private boolean andExpr() throws MalformedExpressionException {
        boolean b = notExpr();
        while (accept("and", "&&")) {
            b = notExpr() & b;
        }
        return b;
    }

    private boolean notExpr() throws MalformedExpressionException {
        if (accept("not", "!")) {
            return !notExpr();
        }
        if (accept("(")) {
            boolean b = orExpr();
            if (!accept(")")) {
                throw new MalformedExpressionException("missing )");
            }
            return b;
        }
        Object left = operand();
        for (String op : new String[] {"=", "==", "!=", "<", ">", "<=", ">="}) {
            if (accept(op)) {
                return compare(op, left, operand());
            }
        }
        return left != null && !"false".equals(left.toString());
    }

    private Object operand() throws MalformedExpressionException {
        if (pos >= tokens.length || tokens[pos].getType() == Token.OPERATOR) {
            throw new MalformedExpressionException(pos < tokens.length ? "unexpected " + tokens[pos] : "missing operand");
        }
        Token t = tokens[pos++];
        if (t.getType() == Token.VARIABLE) {
            return IDataWmPathProcessor.getNode(pipeline, t.value);
        }
        return t.getType() == Token.WORD && t.value.equals("$null") ? null : t.value;
    }

    private static boolean compare(String op, Object left, Object right) {
        if (left == null || right == null) {
            boolean same = left == right;
            return op.equals("!=") ? !same : same && op.indexOf('=') >= 0;
        }
        String l = left.toString();
        String r = right.toString();
        int c;
        try {
            c = new java.math.BigDecimal(l.trim()).compareTo(new java.math.BigDecimal(r.trim()));
        } catch (NumberFormatException e) {
            c = l.compareTo(r);
        }
        switch (op) {
        case "!=":
            return c != 0;
        case "<":
            return c < 0;
        case ">":
            return c > 0;
        case "<=":
            return c <= 0;
        case ">=":
            return c >= 0;
        default:
            return c == 0;
        }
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
