/*
 * Part of the WIM stand-in: the search expressions its callers write, such as
 *   @xsi:type='Group' and cn='x'   @xsi:type='PersonAccount' and (uid="b*" or cn="b*")
 * Terms are name=value with the value in single or double quotes (a doubled quote inside stands for
 * one), joined by and/or with parentheses. '*' in a value matches any text; case is ignored.
 */
package com.ibm.websphere.wim.client;

import com.ibm.websphere.wim.exception.WIMException;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class SearchExpression {
    private final List<String> tokens = new ArrayList<String>();
    private int next;
    private final Predicate<DataObject> test;

    SearchExpression(String expression) throws WIMException {
        if (expression == null) {
            throw new WIMException("A search needs an expression");
        }
        tokenize(expression);
        test = or();
        if (next != tokens.size()) {
            throw new WIMException("Invalid search expression: " + expression);
        }
    }

    boolean matches(DataObject entity) {
        return test.test(entity);
    }

    private Predicate<DataObject> or() throws WIMException {
        Predicate<DataObject> left = and();
        while (accept("or")) {
            left = left.or(and());
        }
        return left;
    }

    private Predicate<DataObject> and() throws WIMException {
        Predicate<DataObject> left = term();
        while (accept("and")) {
            left = left.and(term());
        }
        return left;
    }

    private Predicate<DataObject> term() throws WIMException {
        if (accept("(")) {
            Predicate<DataObject> inner = or();
            expect(")");
            return inner;
        }
        final String name = take();
        // Only = is taken between a property name and its value; the server's search expressions
        // also allow comparison operators such as != and <.
        expect("=");
        String quoted = take();
        if (quoted.length() < 2 || (quoted.charAt(0) != '\'' && quoted.charAt(0) != '"')) {
            throw new WIMException("A value must be quoted: " + quoted);
        }
        final Pattern value = Directory.wildcard(quoted.substring(1, quoted.length() - 1));
        if ("@xsi:type".equals(name)) {
            return entity -> value.matcher(entity.getType().getName()).matches();
        }
        return entity -> {
            Property p = entity.getType().getProperty(name);
            if (p == null || !entity.isSet(p)) {
                return false;
            }
            List<?> values = p.isMany() ? entity.getList(p) : List.of(entity.get(p));
            return values.stream().anyMatch(v -> v != null && value.matcher(v.toString()).matches());
        };
    }

    private void tokenize(String s) throws WIMException {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == '=') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder().append(c);
                int j = i + 1;
                while (true) {
                    if (j >= s.length()) {
                        throw new WIMException("Unclosed quote in " + s);
                    }
                    if (s.charAt(j) == c) {
                        if (j + 1 < s.length() && s.charAt(j + 1) == c) {
                            value.append(c);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    value.append(s.charAt(j++));
                }
                tokens.add(value.append(c).toString());
                i = j + 1;
            } else {
                int j = i;
                while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()='\"".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            }
        }
    }

    private boolean accept(String token) {
        if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws WIMException {
        if (!accept(token)) {
            throw new WIMException("Expected " + token + " in search expression at " + next);
        }
    }

    private String take() throws WIMException {
        if (next >= tokens.size()) {
            throw new WIMException("Search expression ends too soon");
        }
        return tokens.get(next++);
    }
}
