package oracle.jsp.runtime.tree;

/**
 * An IterationTag: the body runs again while doAfterBody answers EVAL_BODY_AGAIN (see
 * OracleJspClassicTagNode, which runs the whole classic life cycle).
 */
public class OracleJspIterationTagNode extends OracleJspClassicTagNode
{
}
