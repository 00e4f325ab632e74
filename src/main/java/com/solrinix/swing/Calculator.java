/*
 * Keeps a result field in step with its inputs: each document change of an input rebuilds the
 * formula text with the inputs' values and evaluates it with a small recursive-descent parser over
 * BigDecimal. The parser's state is a string and a position, which sum, product and factor advance
 * in turn; calculate then checks that the whole text was used.
 */
package com.solrinix.swing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Keeps a result field computed from input fields by a formula in which %0, %1, ... stand for the
 * inputs, e.g. "%0*(%1*0.01+1)". While an input is empty or no number, the result is cleared.
 * Also evaluates arithmetic text (+ - * / and brackets).
 */
public class Calculator implements DocumentListener {
    private final JTextField[] inputs;
    private final JTextField result;
    private final String formula;

    public Calculator(JTextField[] inputs, JTextField result, String formula) {
        this.inputs = inputs;
        this.result = result;
        this.formula = formula;
        // Each input's document reports to this listener, so every typed or removed character
        // recalculates.
        for (JTextField f : inputs)
            f.getDocument().addDocumentListener(this);
    }

    /** result = a * b (e.g. price * quantity = amount). */
    public Calculator(JTextField a, JTextField b, JTextField result) {
        this(new JTextField[] { a, b }, result, "%0*%1");
    }

    public void insertUpdate(DocumentEvent e) {
        recalculate();
    }

    public void removeUpdate(DocumentEvent e) {
        recalculate();
    }

    /**
     * Attribute changes leave the text as it is, so nothing is recomputed.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    /** Computes the formula into the result field. */
    public void recalculate() {
        String expr = formula;
        // Replaces from the highest index down so %1 cannot eat the start of %10; each value goes
        // in brackets, so inputs 3 and -5 turn "%0*%1" into "(3)*(-5)".
        for (int i = inputs.length - 1; i >= 0; i--) {
            String v = inputs[i].getText().trim();
            if (v.length() == 0) {
                result.setText("");
                return;
            }
            expr = expr.replace("%" + i, "(" + v + ")");
        }
        try {
            // Input text that is no number, such as "(abc)", fails here with "number expected" and
            // clears the result.
            BigDecimal r = calculate(expr);
            // Otherwise the scale is capped at 6 and trailing zeros are dropped: 10/3 gives
            // 3.3333333333, shown as 3.333333; 100/1 strips to 1E+2 but prints as 100.
            if (result instanceof ZCDoubleTextField)
                ((ZCDoubleTextField) result).setValue(r.doubleValue());
            else
                result.setText(r.setScale(Math.min(r.scale(), 6), RoundingMode.HALF_UP).stripTrailingZeros()
                        .toPlainString());
        } catch (ParseException | ArithmeticException ex) {
            result.setText("");
        }
    }

    /** The value of an arithmetic expression of numbers, + - * / and brackets. */
    public static BigDecimal calculate(String expression) throws ParseException {
        Parser p = new Parser(expression.replaceAll("\\s+", ""));
        BigDecimal v = p.sum();
        // Leftover text is an error, e.g. "2)3" stops at ')'.
        if (p.pos < p.s.length())
            throw new ParseException("unexpected '" + p.s.charAt(p.pos) + "' in " + expression, p.pos);
        return v;
    }

    /**
     * sum handles + and -, product * and /, and factor signs, brackets and numbers; each loops
     * left to right, so 8-2-1 is 5 and 2+3*4 is 14.
     */
    private static class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        BigDecimal sum() throws ParseException {
            BigDecimal v = product();
            while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                char op = s.charAt(pos++);
                BigDecimal r = product();
                v = op == '+' ? v.add(r) : v.subtract(r);
            }
            return v;
        }

        BigDecimal product() throws ParseException {
            BigDecimal v = factor();
            while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                char op = s.charAt(pos++);
                BigDecimal r = factor();
                if (op == '*')
                    v = v.multiply(r);
                else {
                    if (r.signum() == 0)
                        throw new ParseException("division by zero", pos);
                    // Quotients keep 10 decimals, rounded half up: 2/3 is 0.6666666667.
                    v = v.divide(r, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
            return v;
        }

        BigDecimal factor() throws ParseException {
            if (pos >= s.length())
                throw new ParseException("number expected", pos);
            char c = s.charAt(pos);
            // A sign applies to the next factor only, so -2*3 is (-2)*3 and --2 is 2.
            if (c == '-' || c == '+') {
                pos++;
                BigDecimal v = factor();
                return c == '-' ? v.negate() : v;
            }
            if (c == '(') {
                pos++;
                BigDecimal v = sum();
                if (pos >= s.length() || s.charAt(pos) != ')')
                    throw new ParseException("')' expected", pos);
                pos++;
                return v;
            }
            int start = pos;
            // Digits and dots are taken together; "1.2.3" or a lone "." fails in BigDecimal and
            // becomes a ParseException.
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
                pos++;
            if (start == pos)
                throw new ParseException("number expected", pos);
            try {
                return new BigDecimal(s.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new ParseException("bad number " + s.substring(start, pos), start);
            }
        }
    }
}
