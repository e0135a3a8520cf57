// Stands in for the platform: turns a DataSet expression into H2 SQL over a DataSet's columns.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.standin.StandInDb;

/**
 * Expressions are SQL-like. A name may contain dots ("entryentity.qty") and is one column name;
 * names are case-insensitive. A bare name that is a key of the parameter map becomes a bound
 * parameter. "= null" and "&lt;&gt; null" mean "is null" and "is not null".
 */
final class Expr {

    private static final Set<String> KEYWORDS = Set.of("as", "and", "or", "not", "in", "is", "null", "case", "when",
            "then", "else", "end", "like", "between", "true", "false", "distinct", "asc", "desc", "select", "group",
            "by", "having", "order", "where", "from", "exists");

    /** H2 functions for names H2 lacks or spells otherwise. */
    private static final Map<String, String> FUNCTIONS = Map.of("date", "STANDIN_DATE", "groupconcat", "GROUP_CONCAT");

    private Expr() {
    }

    static final class Token {
        final char kind; // s string, n number, i identifier, q quoted identifier, o operator, w space
        final String text;

        Token(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String word) {
            return (kind == 'i' || kind == 'o') && text.equalsIgnoreCase(word);
        }

        boolean keyword() {
            return kind == 'i' && KEYWORDS.contains(text.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static List<Token> tokens(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            char kind;
            if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                kind = 'w';
            } else if (c == '\'') {
                while (j < n && (s.charAt(j) != '\'' || (j + 1 < n && s.charAt(j + 1) == '\''))) {
                    j += s.charAt(j) == '\'' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
                kind = 's';
            } else if (c == '"' || c == '`') {
                while (j < n && s.charAt(j) != c) {
                    j++;
                }
                j = Math.min(j + 1, n);
                kind = 'q';
            } else if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(s.charAt(j)))) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                kind = 'n';
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$.".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                kind = 'i';
            } else {
                if (j < n && "<>!=|".indexOf(c) >= 0 && "=>|".indexOf(s.charAt(j)) >= 0) {
                    j++;
                }
                kind = 'o';
            }
            out.add(new Token(kind, s.substring(i, j)));
            i = j;
        }
        return out;
    }

    /** The next token after index i that is not space, or null. */
    static Token next(List<Token> ts, int i) {
        for (int k = i + 1; k < ts.size(); k++) {
            if (ts.get(k).kind != 'w') {
                return ts.get(k);
            }
        }
        return null;
    }

    static String name(Token t) {
        return t.kind == 'q' ? t.text.substring(1, t.text.length() - 1) : t.text;
    }

    /**
     * The SQL of an expression. columns maps a name to its column reference (null when unknown);
     * named parameters are replaced by '?' and their values added to out.
     */
    static String sql(String expr, Function<String, String> columns, Map<String, Object> params, List<Object> out) {
        List<Token> ts = tokens(expr);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ts.size(); i++) {
            Token t = ts.get(i);
            Token nx = next(ts, i);
            if (t.kind == 'i' && nx != null && nx.is("(")) {
                String f = FUNCTIONS.get(t.text.toLowerCase(Locale.ROOT));
                sb.append(f == null ? t.text : f);
            } else if (t.kind == 'i' && t.keyword()) {
                sb.append(t.text);
            } else if (t.kind == 'i' || t.kind == 'q') {
                Object param = param(params, name(t));
                String col = columns.apply(name(t));
                if (param != NONE) {
                    appendParam(sb, param, out);
                } else if (col != null) {
                    sb.append(col);
                } else {
                    sb.append(t.text);
                }
            } else if (t.kind == 'o' && (t.is("=") || t.is("==") || t.is("<>") || t.is("!=")) && nx != null
                    && nx.is("null")) {
                sb.append(t.is("=") || t.is("==") ? " IS" : " IS NOT");
            } else if (t.is("==")) {
                sb.append('=');
            } else {
                sb.append(t.text);
            }
        }
        return sb.toString();
    }

    private static final Object NONE = new Object();

    private static Object param(Map<String, Object> params, String name) {
        if (params == null) {
            return NONE;
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return NONE;
    }

    private static void appendParam(StringBuilder sb, Object value, List<Object> out) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? List.of((Object[]) value) : null;
        if (values == null) {
            sb.append('?');
            out.add(StandInDb.jdbcValue(value));
            return;
        }
        if (values.isEmpty()) {
            sb.append("NULL");
        }
        String sep = "";
        for (Object v : values) {
            sb.append(sep).append('?');
            out.add(StandInDb.jdbcValue(v));
            sep = ",";
        }
    }

    /** Splits at top-level commas. */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (Token t : tokens(s)) {
            if (t.is("(")) {
                depth++;
            } else if (t.is(")")) {
                depth--;
            }
            if (depth == 0 && t.is(",")) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(t.text);
            }
        }
        if (!cur.toString().isBlank()) {
            out.add(cur.toString());
        }
        return out;
    }

    /** An item "expr [as] alias" as {expr, alias}; alias is null when the item has none. */
    static String[] alias(String item) {
        List<Token> ts = new ArrayList<>();
        for (Token t : tokens(item)) {
            if (t.kind != 'w') {
                ts.add(t);
            }
        }
        int n = ts.size();
        if (n >= 2 && (ts.get(n - 1).kind == 'i' || ts.get(n - 1).kind == 'q') && !ts.get(n - 1).keyword()) {
            Token prev = ts.get(n - 2);
            String alias = name(ts.get(n - 1));
            String lower = item.toLowerCase(Locale.ROOT);
            int end = lower.lastIndexOf(ts.get(n - 1).text.toLowerCase(Locale.ROOT));
            if (prev.is("as")) {
                int as = lower.lastIndexOf("as", end - 1);
                return new String[] {item.substring(0, as).trim(), alias};
            }
            boolean ends = prev.kind == 'n' || prev.kind == 's' || prev.is(")") || prev.is("end")
                    || prev.is("null") || ((prev.kind == 'i' || prev.kind == 'q') && !prev.keyword());
            if (ends) {
                return new String[] {item.substring(0, end).trim(), alias};
            }
        }
        return new String[] {item.trim(), null};
    }

    /** The name an unaliased item gives its column: a plain name as written, else the text. */
    static String plainName(String expr) {
        List<Token> ts = new ArrayList<>();
        for (Token t : tokens(expr)) {
            if (t.kind != 'w') {
                ts.add(t);
            }
        }
        return ts.size() == 1 && (ts.get(0).kind == 'i' || ts.get(0).kind == 'q') ? name(ts.get(0)) : expr.trim();
    }
}
