/* Stand-in helper for the XML parser's node classes (not the real library), over the JDK's parser:
 * gives each JDK DOM node the view interface of this package that matches its kind. */
package oracle.xml.parser.v2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;

/**
 * A view forwards each call to the JDK node, node list or node map behind it. Nodes passed in are
 * unwrapped first, and nodes, node lists and node maps handed back are wrapped, so a caller never
 * meets a bare JDK node. A node keeps its view in its user data, so the same node always gives the
 * same view and == and instanceof work as on any DOM.
 */
final class NodeProxy implements InvocationHandler
{
    /** User data key under which a JDK node keeps its view. */
    private static final String VIEW_KEY = NodeProxy.class.getName();

    /** The prefix that resolveNamespacePrefix takes for the default namespace. */
    private static final String DEFAULT_PREFIX = "#default";

    private final Object target;

    private NodeProxy(Object target)
    {
        this.target = target;
    }

    /**
     * Returns the view of node, made on first use, or null for null.
     */
    static Node wrap(Node node)
    {
        if (node == null || isView(node))
        {
            return node;
        }
        Node view = (Node) node.getUserData(VIEW_KEY);
        if (view == null)
        {
            view = (Node) newView(viewInterface(node), node);
            node.setUserData(VIEW_KEY, view, null);
        }
        return view;
    }

    /**
     * The interface of this package for elements, text, CDATA sections, documents and doctypes,
     * the plain DOM interface for the other kinds.
     */
    private static Class viewInterface(Node node)
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                return XMLElement.class;
            case Node.TEXT_NODE:
                return XMLText.class;
            case Node.CDATA_SECTION_NODE:
                return XMLCDATA.class;
            case Node.DOCUMENT_NODE:
                return XMLDocument.class;
            case Node.DOCUMENT_TYPE_NODE:
                return DTD.class;
            case Node.ATTRIBUTE_NODE:
                return Attr.class;
            case Node.COMMENT_NODE:
                return Comment.class;
            case Node.PROCESSING_INSTRUCTION_NODE:
                return ProcessingInstruction.class;
            case Node.ENTITY_REFERENCE_NODE:
                return EntityReference.class;
            case Node.ENTITY_NODE:
                return Entity.class;
            case Node.NOTATION_NODE:
                return Notation.class;
            case Node.DOCUMENT_FRAGMENT_NODE:
                return DocumentFragment.class;
            default:
                return Node.class;
        }
    }

    private static Object newView(Class iface, Object target)
    {
        return Proxy.newProxyInstance(NodeProxy.class.getClassLoader(),
                                      new Class[] { iface },
                                      new NodeProxy(target));
    }

    private static boolean isView(Object o)
    {
        return Proxy.isProxyClass(o.getClass())
               && Proxy.getInvocationHandler(o) instanceof NodeProxy;
    }

    private static Object unwrap(Object o)
    {
        if (o != null && isView(o))
        {
            return ((NodeProxy) Proxy.getInvocationHandler(o)).target;
        }
        return o;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        if (method.getDeclaringClass() == XMLElement.class)
        {
            return resolveNamespacePrefix((String) args[0]);
        }

        // Nodes go in bare; other values (such as user data) go in as given. equals compares the
        // nodes behind two views.
        Class[] types = method.getParameterTypes();
        if (args != null)
        {
            for (int i = 0; i < args.length; i++)
            {
                if (Node.class.isAssignableFrom(types[i])
                    || method.getName().equals("equals") && types[i] == Object.class)
                {
                    args[i] = unwrap(args[i]);
                }
            }
        }

        Object result;
        try
        {
            result = method.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }

        // Chosen by the declared return type, because a JDK node may be its own child list.
        Class type = method.getReturnType();
        if (result == null)
        {
            return null;
        }
        if (type == NodeList.class || type == NamedNodeMap.class)
        {
            return newView(type, result);
        }
        if (Node.class.isAssignableFrom(type))
        {
            return wrap((Node) result);
        }
        return result;
    }

    /**
     * The lookup of XMLElement.resolveNamespacePrefix.
     */
    private String resolveNamespacePrefix(String prefix)
    {
        return ((Node) target).lookupNamespaceURI(DEFAULT_PREFIX.equals(prefix) ? null : prefix);
    }
}
