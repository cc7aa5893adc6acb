/* Stand-in for the host platform's formula engine: parses and evaluates boolean/arithmetic expressions (Excel-style functions or SQL-style operators) over named variables. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.query.FilterCompare;

public class FormulaEngine {

    public static Object execExcelFormula(String expr, Map<String, Object> vars) {
        return eval(expr, name -> lookup(vars, name));
    }

    public static Object execExcelFormula(Object expr, Map<String, Object> vars) {
        return execExcelFormula(expr == null ? null : expr.toString(), vars);
    }

    /** Evaluates the expression; variables are read through the resolver. A blank expression is true. */
    public static Object eval(String expr, Function<String, Object> resolver) {
        if (expr == null || expr.trim().isEmpty()) {
            return Boolean.TRUE;
        }
        String text = expr.trim();
        if (text.startsWith("=") && !text.startsWith("==")) {
            text = text.substring(1);
        }
        Parser parser = new Parser(text, resolver, null);
        Object value = parser.parseExpr();
        parser.expectEnd();
        return value;
    }

    /** The variable names (dotted paths) an expression reads. */
    public static Set<String> extractVariables(String expr) {
        Set<String> vars = new LinkedHashSet<>();
        if (expr == null || expr.trim().isEmpty()) {
            return vars;
        }
        String text = expr.trim().startsWith("=") ? expr.trim().substring(1) : expr.trim();
        Parser parser = new Parser(text, name -> null, vars);
        parser.parseExpr();
        return vars;
    }

    private static Object lookup(Map<String, Object> vars, String name) {
        if (vars == null) {
            return null;
        }
        if (vars.containsKey(name)) {
            return vars.get(name);
        }
        for (Map.Entry<String, Object> entry : vars.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static final class Parser {
        private final String s;
        private final Function<String, Object> resolver;
        private final Set<String> collectVars;
        private int pos;

        Parser(String s, Function<String, Object> resolver, Set<String> collectVars) {
            this.s = s;
            this.resolver = resolver;
            this.collectVars = collectVars;
        }

        void expectEnd() {
            skipWs();
            if (pos < s.length()) {
                throw new IllegalArgumentException("Unexpected text in expression at " + pos + ": " + s);
            }
        }

        Object parseExpr() {
            Object left = parseAnd();
            while (true) {
                if (keyword("OR") || symbol("||")) {
                    Object right = parseAnd();
                    left = bool(left) || bool(right);
                } else {
                    return left;
                }
            }
        }

        private Object parseAnd() {
            Object left = parseNot();
            while (true) {
                if (keyword("AND") || symbol("&&")) {
                    Object right = parseNot();
                    left = bool(left) && bool(right);
                } else {
                    return left;
                }
            }
        }

        private Object parseNot() {
            int save = pos;
            if (keyword("NOT")) {
                skipWs();
                if (pos < s.length() && s.charAt(pos) == '(') {
                    pos = save;
                } else {
                    return !bool(parseNot());
                }
            }
            return parseCompare();
        }

        private Object parseCompare() {
            Object left = parseAdd();
            skipWs();
            for (String op : new String[]{"==", "<>", "!=", "<=", ">=", "=", "<", ">"}) {
                if (symbol(op)) {
                    return FilterCompare.match(left, op, parseAdd());
                }
            }
            int save = pos;
            boolean not = keyword("NOT");
            if (keyword("IN")) {
                expect('(');
                List<Object> items = new ArrayList<>();
                skipWs();
                if (!peek(')')) {
                    do {
                        items.add(parseExpr());
                    } while (symbol(","));
                }
                expect(')');
                return FilterCompare.match(left, not ? "not in" : "in", items);
            }
            if (keyword("LIKE")) {
                return FilterCompare.match(left, not ? "not like" : "like", parseAdd());
            }
            pos = save;
            if (keyword("IS")) {
                boolean isNot = keyword("NOT");
                if (!keyword("NULL")) {
                    throw new IllegalArgumentException("NULL expected at " + pos + ": " + s);
                }
                return FilterCompare.match(left, isNot ? "is not null" : "is null", null);
            }
            return left;
        }

        private Object parseAdd() {
            Object left = parseMul();
            while (true) {
                skipWs();
                if (!s.startsWith("&&", pos) && symbol("&")) {
                    left = str(left) + str(parseMul());
                } else if (peek('+')) {
                    pos++;
                    Object right = parseMul();
                    if (left instanceof String && FilterCompare.toNumber(left) == null || right instanceof String && FilterCompare.toNumber(right) == null) {
                        left = str(left) + str(right);
                    } else {
                        left = num(left).add(num(right));
                    }
                } else if (peek('-')) {
                    pos++;
                    left = num(left).subtract(num(parseMul()));
                } else {
                    return left;
                }
            }
        }

        private Object parseMul() {
            Object left = parseUnary();
            while (true) {
                skipWs();
                if (peek('*')) {
                    pos++;
                    left = num(left).multiply(num(parseUnary()));
                } else if (peek('/')) {
                    pos++;
                    left = num(left).divide(num(parseUnary()), MathContext.DECIMAL64);
                } else {
                    return left;
                }
            }
        }

        private Object parseUnary() {
            skipWs();
            if (peek('-')) {
                pos++;
                return num(parseUnary()).negate();
            }
            if (peek('!') && !s.startsWith("!=", pos)) {
                pos++;
                return !bool(parseUnary());
            }
            return parsePrimary();
        }

        private Object parsePrimary() {
            skipWs();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Unexpected end of expression: " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object value = parseExpr();
                expect(')');
                return value;
            }
            if (c == '\'' || c == '"') {
                return parseString(c);
            }
            if (Character.isDigit(c) || c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
                int start = pos;
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                String n = s.substring(start, pos);
                return n.contains(".") ? (Object) new BigDecimal(n) : (Object) Long.valueOf(n);
            }
            if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = pos;
                while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_.$".indexOf(s.charAt(pos)) >= 0)) {
                    pos++;
                }
                String name = s.substring(start, pos);
                skipWs();
                if (peek('(')) {
                    pos++;
                    List<Object> args = new ArrayList<>();
                    skipWs();
                    if (!peek(')')) {
                        do {
                            args.add(parseExpr());
                        } while (symbol(","));
                    }
                    expect(')');
                    return call(name, args);
                }
                switch (name.toUpperCase()) {
                    case "TRUE":
                        return Boolean.TRUE;
                    case "FALSE":
                        return Boolean.FALSE;
                    case "NULL":
                        return null;
                    default:
                        if (collectVars != null) {
                            collectVars.add(name);
                        }
                        return resolver.apply(name);
                }
            }
            throw new IllegalArgumentException("Unexpected character '" + c + "' at " + pos + ": " + s);
        }

        private Object call(String name, List<Object> args) {
            switch (name.toUpperCase()) {
                case "AND":
                    return args.stream().allMatch(FormulaEngine.Parser::bool);
                case "OR":
                    return args.stream().anyMatch(FormulaEngine.Parser::bool);
                case "NOT":
                    return !bool(args.get(0));
                case "IF":
                    return bool(args.get(0)) ? args.get(1) : (args.size() > 2 ? args.get(2) : Boolean.FALSE);
                case "ISNULL":
                case "ISBLANK":
                    return args.get(0) == null || "".equals(str(args.get(0)).trim());
                case "LEN":
                    return (long) str(args.get(0)).length();
                case "TRIM":
                    return str(args.get(0)).trim();
                case "UPPER":
                    return str(args.get(0)).toUpperCase();
                case "LOWER":
                    return str(args.get(0)).toLowerCase();
                case "CONCATENATE":
                case "CONCAT":
                    StringBuilder sb = new StringBuilder();
                    args.forEach(a -> sb.append(str(a)));
                    return sb.toString();
                default:
                    throw new IllegalArgumentException("Unknown function " + name + " in: " + s);
            }
        }

        private String parseString(char quote) {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) {
                    if (pos < s.length() && s.charAt(pos) == quote) {
                        sb.append(quote);
                        pos++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("Unterminated text in expression: " + s);
        }

        private boolean keyword(String word) {
            skipWs();
            int end = pos + word.length();
            if (end <= s.length() && s.regionMatches(true, pos, word, 0, word.length())
                    && (end == s.length() || !(Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        private boolean symbol(String sym) {
            skipWs();
            if (s.startsWith(sym, pos)) {
                pos += sym.length();
                return true;
            }
            return false;
        }

        private boolean peek(char c) {
            return pos < s.length() && s.charAt(pos) == c;
        }

        private void expect(char c) {
            skipWs();
            if (!peek(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos + ": " + s);
            }
            pos++;
        }

        private void skipWs() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private static boolean bool(Object value) {
            return value != null && FilterCompare.toBool(value);
        }

        private static String str(Object value) {
            return value == null ? "" : value.toString();
        }

        private static BigDecimal num(Object value) {
            BigDecimal n = FilterCompare.toNumber(value);
            return n == null ? BigDecimal.ZERO : n;
        }
    }
}
