package drarovik.at3rdx.kernel;

/**
 * Visitor over the clabjects of a model; visit returns false to stop the traversal.
 */
public interface ClabjectVisitor
{
	public boolean visit(Node n);
	public boolean visit(Edge e);
	public boolean visit(Model m);
	public boolean visit(Field f);
}
