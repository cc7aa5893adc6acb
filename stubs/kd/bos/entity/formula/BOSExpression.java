/* Stand-in for the host platform's expression holder: expression text and the variables it reads. */
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

/**
 * Caches the variables FormulaEngine extracts; a RuntimeException instead caches an empty set and
 * sets the error flag.
 */
public class BOSExpression {
    private final String expression;
    private Set<String> vars;
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public String getExpr() {
        return expression;
    }

    public Set<String> getVars() {
        if (vars == null) {
            try {
                vars = FormulaEngine.extractVariables(expression);
            } catch (RuntimeException e) {
                error = true;
                vars = new java.util.HashSet<>();
            }
        }
        return vars;
    }

    public boolean isError() {
        getVars();
        return error;
    }

    @Override
    public String toString() {
        return expression == null ? "" : expression;
    }
}
