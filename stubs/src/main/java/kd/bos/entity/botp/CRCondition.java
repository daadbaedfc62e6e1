/*
 * Stand-in of the host platform's API: a condition (filter, its expression and its readable
 * text), stored as JSON.
 */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition;
    private String expression;
    private String exprTran;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
