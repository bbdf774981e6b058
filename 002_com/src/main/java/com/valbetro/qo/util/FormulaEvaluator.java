/*
 * Evaluates arithmetic formulas held as strings, with +, -, *, / and parentheses, in double
 * arithmetic. calculateParens repeatedly takes the innermost parenthesised group from innerParens,
 * reduces it with calculateIterative and splices the value back with revisedParens, then reduces
 * what remains. calculateIterative asks readTerm for the next one-operator term by priority,
 * evaluates it with computedParse and splices it back with replase; Counter objects carry start
 * and end positions between these calls. parse must run before compute, since it sets the operand
 * and operator fields compute reads. rep, include and localReplace replace whole-token names with
 * values.
 */
package com.valbetro.qo.util;

/**
 * <p>Description: 计算指标</p>
 */

public class FormulaEvaluator {

   /*双目操作符两个操作数之一*/
  private String lstr;

  /*双目操作符两个操作数之二*/
  private String rstr;

  /*双目操作符操作方式*/
  private char operator;

  private int botin;

  /*'-' 的位置*/
  private int eotin;

  /*'*' 的位置*/
  private int tsmit;

  /*'/' 的位置*/
  private int divIndex;

  /***
   * @param formula：（形如：125-64）
   * @return 去掉首尾空格后的算式，不含操作符时返回null
   */
  public String parse(String formula) {

    // Operators are tried in the order +, -, *, / and the formula is split at the first occurrence
    // of the first one present; e.g. "125-64" gives lstr "125", rstr "64" and operator '-'.
    formula = formula.trim();
    int plusIndex = formula.indexOf('+');
    if (plusIndex != -1) {
      this.operator = '+';
      lstr = formula.substring(0, plusIndex);
      rstr = formula.substring(plusIndex + 1, formula.length());
      return formula;
    }

    eotin = formula.indexOf('-');
    if (eotin != -1) {
      this.operator = '-';
      lstr = formula.substring(0, eotin);
      rstr = formula.substring(eotin + 1, formula.length());
      return formula;
    }

    tsmit = formula.indexOf('*');
    if (tsmit != -1) {
      this.operator = '*';
      lstr = formula.substring(0, tsmit);
      rstr = formula.substring(tsmit + 1, formula.length());
      return formula;
    }

    divIndex = formula.indexOf('/');
    if (divIndex != -1) {
      this.operator = '/';
      lstr = formula.substring(0, divIndex);
      rstr = formula.substring(divIndex + 1, formula.length());
      return formula;
    }
    else {
      return null;
    }
  }

  /***
   * @return 按操作符计算两个操作数得出的值
   */
  public String compute() {
    // Double.valueOf accepts operands with surrounding spaces, and results come back in double
    // form, e.g. "125-64" yields "61.0"; dividing by zero yields Infinity or NaN, not an
    // exception.
    switch (this.operator) {
      case '+':
        return String.valueOf(Double.valueOf(this.lstr).doubleValue() +
                              Double.valueOf(this.rstr).doubleValue());
      case '-':
        return String.valueOf(Double.valueOf(this.lstr).doubleValue() -
                              Double.valueOf(this.rstr).doubleValue());
      case '*':
        return String.valueOf(Double.valueOf(this.lstr).doubleValue() *
                              Double.valueOf(this.rstr).doubleValue());
      case '/':
        return String.valueOf(Double.valueOf(this.lstr).doubleValue() /
                              Double.valueOf(this.rstr).doubleValue());
      default:
        return null;
    }
  }

  /***
   * @param formula：（形如：125-64）
   * @return 计算出的值，不含操作符时返回null
   */
  public String computedParse(String formula) {
    String parseString = this.parse(formula);
    // Returning here keeps compute from using operands left over from an earlier parse.
    if (parseString == null) {
      return parseString;
    }
    return compute();
  }

  private int first(int[] eary) {
    for (int i = 0; i < eary.length; i++) {
      if (eary[i] != -1) {
        return eary[i];
      }
    }
    return -1;
  }

  private boolean isNumContainDot(char ch) {
    return ( (ch == '0') || (ch == '1') || (ch == '2') || (ch == '3') ||
            (ch == '4') || (ch == '5') || (ch == '6') || (ch == '7') ||
            (ch == '8') || (ch == '9') || (ch == '.'));
  }

  private boolean isLetter(char ch) {
    if ( (ch >= 'A') && (ch <= 'Z')) {
      return true;
    }
    if ( (ch >= 'a') && (ch <= 'z')) {
      return true;
    }
    return false;
  }

  private boolean isOperator(char ch) {
    return (ch == '+' || ch == '-' || ch == '*' || ch == '/');
  }

  /**
   * readTerm compares these ranks to decide whether a term ends or its right operand starts a new,
   * higher-priority term.
   */
  private int priority(char opa) {
    if (opa == '+') {
      return 0;
    }
    else if (opa == '-') {
      return 0;
    }
    else if (opa == '*') {
      return 1;
    }
    else if (opa == '/') {
      return 1;
    }
    return 0;
  }

  // 读取算式中下一个待计算的双目运算项，并记录其起止位置
  public String readTerm(String term, Counter bIndex, Counter eIndex) {
    String curStr = "";
    String resStr = "";
    char op = ' ';
    bIndex.setValue(0);
    for (int i = 0; i < term.length(); i++) {
      char ch = term.charAt(i);

      // True for every character that is not an operator, so spaces and letters join the operands
      // too.
      if (isNumContainDot(ch) || (!isNumContainDot(ch) && !isOperator(ch))) {
        // Before the first operator, characters build the left operand; after it, they build the
        // right one, and eIndex tracks that operand's last position.
        if (op == ' ') {
          curStr = curStr.concat(term.substring(i, i + 1));
        }
        else {
          resStr = resStr.concat(term.substring(i, i + 1));
          eIndex.setValue(i);
        }
      }

      if (isOperator(ch)) {

        if (op == ' ') {
          op = ch;
        }
        else {
          int a = priority(ch);
          int b = priority(op);

          // A lower- or equal-priority operator ends the term, so "2*3+1" returns "2*3" with bIndex 0
          // and eIndex 2. Otherwise the right operand becomes the new left one and bIndex moves to its
          // start, so "1+2*3" returns "2*3" with bIndex 2 and eIndex 4.
          if (a <= b) {
            return curStr + op + resStr;
          }
          else {
            bIndex.setValue(eIndex.getCount() - resStr.length() + 1);
            curStr = resStr;
            op = ch;
            resStr = "";
          }
        }
      }
    }
    String result = curStr + op + resStr;

    if (result.trim().length() == 0) {
      return null;
    }

    // With no operator, e.g. "6.0", null is returned, which ends the loop in calculateIterative.
    if (op == ' ') {
      return null;
    }
    else {
      return result;
    }
  }

  public String replase(String formula, String term, Counter bIndex,
                        Counter eIndex) {
    // Replaces positions bIndex to eIndex, both inclusive, with term; e.g. "1+2*3" with 2 and 4
    // and term "6.0" becomes "1+6.0".
    String hlfIntFormula = formula.substring(0, bIndex.getCount());

    String tail = formula.substring(eIndex.getCount() + 1);
    return hlfIntFormula.concat(term).concat(tail);
  }

  public String localReplace(String hlfIntFormula, String term, Counter bIndex,
                             Counter eIndex) {

    String hlfIntFormula1 = hlfIntFormula.substring(0, bIndex.getCount());
    String hlfIntFormula2 = hlfIntFormula.substring(eIndex.getCount() + 1);

    String hlfIntFormula3 = hlfIntFormula1.concat(term);
    String newFormula = hlfIntFormula3.concat(hlfIntFormula2);
    return newFormula;
  }

  // 查找作为独立变量出现的 var，记录其起止位置
  public String include(String formula, String var, Counter bIndex,
                        Counter eIndex) {
    // A match counts only when var starts the formula or follows an operator, space, tab or '(',
    // and ends the formula or is followed by an operator, space, tab or ')'.
    for (int pos = 0; pos < formula.length(); pos++) {
      // E.g. in "a+ab" with var "ab", position 0 fails startsWith and position 2 matches, giving
      // bIndex 2 and eIndex 3.
      if ( (formula.charAt(pos) == var.charAt(0)) &&
          (formula.startsWith(var, pos)) &&
          (pos == 0 || isOperator(formula.charAt(pos - 1))
           || (formula.charAt(pos - 1) == ' ')
           || (formula.charAt(pos - 1) == '\t')
           || (formula.charAt(pos - 1) == '('))) {
        // A match at the very end is checked first, so the next-character test below never reads
        // past the string.
        if (pos + var.length() == formula.length()) {
          bIndex.setValue(pos);
          eIndex.setValue(pos + var.length() - 1);
          return formula;
        }
        if (isOperator(formula.charAt(pos + var.length()))
            || (formula.charAt(pos + var.length()) == ' ')
            || (formula.charAt(pos + var.length()) == '\t')
            || (formula.charAt(pos + var.length()) == ')')) {
          bIndex.setValue(pos);
          eIndex.setValue(pos + var.length() - 1);
          return formula;
        }
      }
    }

    return null;
  }

  public String rep(String formula, String originalFormula,
                    String varReplace) {
    Counter bIndex = new Counter(0);
    Counter eIndex = new Counter(0);
    originalFormula = originalFormula.trim();
    String resFormula = null;
    // Each pass replaces the leftmost standalone occurrence and searches again; e.g. rep("x*2+x",
    // "x", "3") gives "3*2+3".
    while ( ( (resFormula = include(formula, originalFormula, bIndex, eIndex))
             != null)) {
      formula = localReplace(formula, varReplace, bIndex, eIndex);
    }
    return formula;
  }

  public String calculateIterative(String formula) {
    Counter bIndex = new Counter(0);
    Counter eIndex = new Counter(0);
    String formulaTemp = null;

    // Parentheses become spaces, so character positions stay the same and parse's trim plus
    // Double.valueOf absorb the spaces.
    formulaTemp = formula.replace('(', ' ').replace(')', ' ');
    String string = null;

    while ( ( (string = readTerm(formulaTemp, bIndex, eIndex)) != null)) {
      // A reduced negative value such as "-2.0" from "1-3" would be read again as a '-' term;
      // returning here ends the loop.
      if (string.trim().charAt(0) == '-') {
        return formulaTemp;
      }
      string = computedParse(string);
      formulaTemp = replase(formulaTemp, string, bIndex, eIndex);
    }
    return formulaTemp;
  }

  public String innerParens(String formula, Counter bIndex, Counter eIndex) {
    int lbrIndex = formula.indexOf('(');
    int rbrIndex = formula.indexOf(')');

    if (lbrIndex == -1) {
      return null;
    }

    // Takes the first ')' and the last '(' before it, which enclose a group with no inner
    // parentheses; e.g. "((1+2)*3)" yields "(1+2" at position 1. A ')' must follow the first '('.
    String innerParens1 = formula.substring(lbrIndex, rbrIndex);

    int lastLbrIndex = lbrIndex + innerParens1.lastIndexOf('(');

    if (lastLbrIndex == lbrIndex) {
      bIndex.setValue(lbrIndex);
      eIndex.setValue(rbrIndex);
      String parenTerm = innerParens1;
      return parenTerm;
    }
    else {
      bIndex.setValue(lastLbrIndex);
      eIndex.setValue(rbrIndex);
      String innerTerm = formula.substring(lastLbrIndex, rbrIndex);
      return innerTerm;
    }
  }

  public String revisedParens(String hlfIntFormula, String computedValue,
                              Counter iBrak, Counter oBrak) {

    // Text from '(' up to but not including ')' is replaced, so "(1+2)*3" becomes "3.0)*3"; the
    // kept ')' turns into a space in calculateIterative.
    String head = hlfIntFormula.substring(0, iBrak.getCount());
    String tail = hlfIntFormula.substring(oBrak.getCount());
    String joined = head.concat(computedValue);
    String newFormula = joined.concat(tail);
    return newFormula;
  }

  public String calculateParens(String hlfIntFormula) {
    Counter bIndex = new Counter(0);
    Counter eIndex = new Counter(0);
    String originalFormula = null;

    originalFormula = hlfIntFormula;
    String atInnerParens = null;
    while ( ( (atInnerParens = innerParens(originalFormula, bIndex, eIndex))
             != null)) {
      String computedValue = calculateIterative(atInnerParens);
      originalFormula = revisedParens(originalFormula, computedValue, bIndex,
                                      eIndex);
    }
    // E.g. "3.0)*3" reduces to "9.0".
    return calculateIterative(originalFormula);
  }

}
