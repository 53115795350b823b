package oracle.jsp.runtime.tree;

/**
 * A BodyTag: with EVAL_BODY_BUFFERED the body goes to a BodyContent that the handler reads (see
 * OracleJspClassicTagNode, which runs the whole classic life cycle).
 */
public class OracleJspBodyTagNode extends OracleJspIterationTagNode
{
}
