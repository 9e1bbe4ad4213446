package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;

/**
 * A classifier joining two nodes through their association ends. An edge type names the two end
 * fields (each the other's opposite); an edge instance records the nodes it connects and, once
 * connected, their end fields, which then hold each other's node as value.
 */
public class Edge extends Classifier
{
	protected List<Field> memberEnds = new ArrayList<Field>();
	protected List<Node> members = new ArrayList<Node>();

	public Edge(String name)
	{
		super(name);
	}

	public Edge(String name, int potency) throws At3InvalidPotencyException
	{
		super(name, potency);
	}

	public Edge(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	@Override
	public Edge instance(String name, Type type) throws At3InvalidPotencyException
	{
		return new Edge(name, type);
	}

	@Override
	protected String linguisticTypeName()
	{
		return "Edge";
	}

	@Override
	public boolean accept(ClabjectVisitor cv)
	{
		return cv.visit(this);
	}

	/**
	 * Makes the two fields the ends of this edge type, each the opposite of the other.
	 */
	public void setMemberEnds(Field end1, Field end2)
	{
		memberEnds.clear();
		memberEnds.add(end1);
		memberEnds.add(end2);
		end1.edge = this;
		end2.edge = this;
		end1.opposite = end2;
		end2.opposite = end1;
	}

	/**
	 * The connected ends, or those of the type while unconnected.
	 */
	public List<Field> getMemberEnds()
	{
		if (memberEnds.isEmpty() && type instanceof Edge)
			return ((Edge) type).getMemberEnds();
		return memberEnds;
	}

	/**
	 * Refused when already connected; each end then holds the other node.
	 */
	public boolean connect(Node s, Field end1, Node t, Field end2)
	{
		if (!isUnconnected())
			return false;
		members.add(s);
		members.add(t);
		memberEnds.clear();
		memberEnds.add(end1);
		memberEnds.add(end2);
		end1.get().add(t);
		end2.get().add(s);
		return true;
	}

	public boolean disconnect()
	{
		if (isUnconnected())
			return false;
		memberEnds.get(0).get().remove(members.get(1));
		memberEnds.get(1).get().remove(members.get(0));
		members.clear();
		memberEnds.clear();
		return true;
	}

	@Override
	public boolean isUnconnected()
	{
		return members.isEmpty();
	}
}
