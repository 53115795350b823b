package oracle.jsp.parse;

/**
 * One piece of an attribute value split by JspUtils.parseELInAttributeValue: either plain text or
 * a single EL expression with its delimiters, for example "${a.b}" or "#{bean.m}".
 */
public class JspAttributeValuePiece
{
  /**
   * Index of the function mapper that resolves the EL functions of this piece, or -1 when the
   * piece calls no function.
   */
  public int     elFunctionNum = -1;

  /**
   * Set when the piece calls at least one EL function that was resolved to a mapper.
   */
  public boolean isElFunction  = false;

  private boolean elPiece;
  private String  piece;
  private boolean escapingText;
  private boolean deferredSyntax;

  /**
   * @param elPiece        true for an EL expression, false for plain text
   * @param piece          the text of the piece, EL delimiters included
   * @param escapingText   true when an escaped EL start ("\${") was decoded in this text
   * @param deferredSyntax true when the EL starts with '#'
   */
  public JspAttributeValuePiece(boolean elPiece, String piece,
                                boolean escapingText, boolean deferredSyntax)
  {
    this.elPiece        = elPiece;
    this.piece          = piece;
    this.escapingText   = escapingText;
    this.deferredSyntax = deferredSyntax;
  }

  public String getPiece()
  {
    return piece;
  }

  public boolean isELPiece()
  {
    return elPiece;
  }

  public boolean isDeferredSyntax()
  {
    return deferredSyntax;
  }

  public boolean isElFunction()
  {
    return isElFunction;
  }

  public boolean isEscapingText()
  {
    return escapingText;
  }
}
