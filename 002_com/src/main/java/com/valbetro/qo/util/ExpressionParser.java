/*
 * Evaluates arithmetic expressions given as strings by recursive descent, with variables that keep
 * their values across calls. evaluate resets input and position, reads the first token, then calls
 * down the chain: assignment, add/sub, term, power, unary, primary, operand. Each level consumes
 * the tokens it handles and leaves the next one in token for its caller. Errors leave as
 * ParserException through raiseError, and nextToken is the lexer every level shares.
 */
package com.valbetro.qo.util;

public class ExpressionParser
{
    // Error codes
    public final int   ERR_SYNTAX = 0;
    public final int   ERR_UNBALANCED_PARENS = 1;
    public final int   ERR_NO_EXPRESSION = 2;
    public final int   ERR_DIVISION_BY_ZERO = 3;

    // Types of tokens
    final int   TOKEN_NONE = 0;
    final int   TOKEN_OPERATOR = 1;
    final int   TOKEN_IDENTIFIER = 2;
    final int   TOKEN_NUMBER = 3;

    // End of input
    final String    END_OF_INPUT = "\0";

    /**
     * Shared scanner state: position indexes into input, and token with tokenType hold the current
     * lookahead that every parse method reads and advances.
     */
    private String      input;
    private int         position;
    private String      token;
    private int         tokenType;

    // Variable container
    private double[]    variables = new double[26];

    // Getters and setters

    public  String      getToken() {return token;}
    public  int         getTokenType() {return tokenType; }

    /**
     * Only resets the scan; no token is read, so nextToken must be called before getToken returns
     * anything for this input.
     */
    public  String      setInput(String an_input)
    {
        input = an_input;
        position = 0;
        return an_input;
    }
    // 返回计算结果
    // input表示一个数学公式表达式 如"1+2+(3+4)*(5*5+2)-2*2"
    public double evaluate(String anInput) throws ParserException
    {
        double      value;

        input = anInput;
        position = 0;

        nextToken();

        // Empty or whitespace-only input yields END_OF_INPUT on the first read and is reported as
        // no expression.
        if (token.equals(END_OF_INPUT))
            raiseError(ERR_NO_EXPRESSION);
            

        value = parseAssignment();
        
        // Expression must terminate with END_OF_INPUT
        if (!token.equals(END_OF_INPUT))
            raiseError(ERR_SYNTAX);

        return value;
    }
    // 计算表达式
    private double parseAssignment() throws ParserException
    {
        double      value;

        // Assignment needs one token of lookahead: an identifier followed by "=" stores a value,
        // otherwise the scan is rewound to the identifier.
        if (tokenType == TOKEN_IDENTIFIER)
        {
            String     szToken = new String (token);
            int         savedToken = tokenType;
            // The slot in the 26-entry array comes from the identifier's first letter,
            // upper-cased, so "abc" and "A" both use slot 0.
            int         idx = Character.toUpperCase(token.charAt(0)) - 'A';

            nextToken();

            if (token.equals ("="))
            {
                nextToken();
                // The right side is parsed by parseAddSub, so a second "=" in "a=b=1" is left
                // unconsumed and evaluate reports a syntax error.
                value = parseAddSub();
                variables [idx] = value;
                return value;
            }
            else
            {
                // For "x+1", reading past "x" gave "+", so position steps back one character and
                // "x" becomes the current token again for parseAddSub.
                rewind();
                token = new String (szToken);
                tokenType = savedToken;
            }
        }
        return parseAddSub();
    }
    // 处理加减法
    private double parseAddSub() throws ParserException
    {
        double  temp;
        double  value;
        char    op;

        value = parseTerm();

        // Operators at this level are applied left to right, so "5-2-1" gives 3-1 = 2.
        while ((op = token.charAt(0)) == '+' || op == '-')
        {
            nextToken();
            temp = parseTerm();
            switch (op)
            {
            case '-' :
                value = value - temp;
                break;
            case '+' :
                value = value + temp;
                break;
            }
        }
        return value;
    }
    // 处理乘除法
    private double parseTerm() throws ParserException
    {
        double    temp = 0;
        double    value;
        char      op = 0;

        value = parsePower();

        // Same left-to-right folding as add/sub, so "8/2*3" gives 4*3 = 12.
        while ((op = token.charAt(0)) == '*' || op == '/' || op == '%')
        {
            nextToken();
            temp = parsePower();
            switch (op)
            {
            case '*' :
                value = value * temp;
                break;
            case '/' :
                if (temp == 0) value = 10000000000000000000000d;
                value = value / temp;
                break;
            case '%' :
                // A zero divisor for "%" is raised as an error.
                if (temp == 0)
                    raiseError(ERR_DIVISION_BY_ZERO);

                value = value % temp;
                break;
            }
        }
        return    value;
    }
    // 求乘方
    private double    parsePower() throws ParserException
    {
        double    temp;
        double    value;

        value = parseUnary();

        if (token.equals("^"))
        {
            nextToken();
            // The right side is parsed recursively before applying, so "^" groups to the right:
            // 2^3^2 is 2^9 = 512.
            temp = parsePower();
            double    base = value;
            // An exponent that truncates to 0, such as 0.5, gives 1.
            if ((int) temp == 0)
                value = 1;
            else
            {
                // The exponent is truncated to an int and applied by repeated multiplying. 2^3
                // does two multiplies, 2*2*2 = 8, and 2^2.9 gives 4. A negative exponent gives
                // the reciprocal.
                for (int i = Math.abs((int) temp) - 1; i> 0; i--)
                    value *= base;
                if (temp < 0)
                    value = 1 / value;
            }
        }
        return     value;
    }
    // 处理正负号
    private double parseUnary () throws ParserException
    {
        String  op = "";

        if (tokenType == TOKEN_OPERATOR && token.equals ("+") || token.equals ("-"))
        {
            op = token;
            nextToken();
        }
        // The sign applies to the whole primary, so "-(2+3)" gives -5.
        double value = parsePrimary();

        if (op.equals("-")) value = -value;

        return value;
    }
    // 括号内按加减表达式计算，否则取操作数
    private double parsePrimary() throws ParserException
    {
        double    value;

        // Parentheses re-enter at parseAddSub, so an assignment is not accepted inside them; a
        // missing ")" raises the unbalanced-parentheses error.
        if (token.equals("("))
        {
            nextToken();
            value = parseAddSub();

            if (!token.equals(")"))
                raiseError(ERR_UNBALANCED_PARENS);

            nextToken();
        }
        else
        {
            value = parseOperand();
        }

        return value;
    }

    private double parseOperand () throws ParserException
    {
        double  value = 0;


        switch (tokenType)
        {
        case TOKEN_NUMBER :
            try
            {
                // Number tokens run up to the next operator, so text like "12ab" reaches
                // parseDouble whole, fails, and becomes a syntax error.
                value = Double.parseDouble(token);
            }
            catch (NumberFormatException exc)
            {
                raiseError(ERR_SYNTAX);
            }
            nextToken();
            break;
        case TOKEN_IDENTIFIER :
            // Letters never assigned read 0.0, the array's default.
            value = lookupVariable(token);
            nextToken();
            break;
        default :
            raiseError(ERR_SYNTAX);
            break;
        }
        return    value;
    }
    private double lookupVariable(String identifier) throws ParserException
    {
        double      value = 0;

        if (!Character.isLetter(identifier.charAt(0)))
            raiseError(ERR_SYNTAX);
        else
        {

            value = variables[Character.toUpperCase(identifier.charAt(0)) - 'A'];
        }
        return value;
    }
    /**
     * Steps position back by the current token's length so the next nextToken reads it again;
     * whitespace skipped before it is skipped again on that read.
     */
    private void rewind()
    {
        if (token == END_OF_INPUT) return;

        for (int i = 0; i < token.length(); i++)
            position--;
    }
    private void raiseError(int errorNo) throws ParserException
    {
        // The ERR_ constants 0 to 3 index this array, so its order must match theirs.
        String[] err =
        {
            "Syntax Error",
            "Unbalanced Parentheses",
            "No Expression Present",
            "Division by Zero"
        };
        throw new ParserException (err[errorNo]);
    }
    public void nextToken()
    {
        tokenType = TOKEN_NONE;
        this.token = "";

        // tokenType is already TOKEN_NONE, so at the end of input the token is END_OF_INPUT with
        // no type.
        if (position == input.length())
        {
            this.token = END_OF_INPUT;
            return;
        }

        while (position < input.length() && Character.isWhitespace(input.charAt(position)))
            ++position;

        if (position == input.length())
        {
            this.token = END_OF_INPUT;
            return;
        }

        // Operators are always single-character tokens.
        if (isOperator (input.charAt (position)))
        {
            this.token += input.charAt(position);
            position++;
            tokenType = TOKEN_OPERATOR;
        }
        else if (Character.isLetter(input.charAt(position)))
        {
            // Names run until the next operator character or the end, and may contain digits, so
            // "x1" is one identifier and "ab c" stops at "ab".
            while (!isOperator(input.charAt(position)))
            {
                this.token += input.charAt (position);
                position++;
                if (position >= input.length()) break;
            }
            tokenType = TOKEN_IDENTIFIER;
        }
        else if (Character.isDigit(input.charAt(position)))
        {
            while (!isOperator(input.charAt(position)))
            {
                this.token += input.charAt(position);
                position++;
                if (position >= input.length()) break;
            }
            tokenType = TOKEN_NUMBER;
        }
        else
        {
            // Any other leading character ends the scan as END_OF_INPUT without advancing
            // position.
            this.token = END_OF_INPUT;
        }
    }
    private boolean isOperator (char op)
    {
        // Space is in the set so that it ends names and numbers; it never becomes an operator
        // token, because nextToken skips whitespace first.
        if (" +-/*%^=()".indexOf(op) != -1) return true;

        return false;
    }
}
