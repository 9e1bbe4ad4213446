/*
 * Keeps generalisation links in both directions: setGeneral also files this classifier among the
 * general's specifics, and removeGeneral undoes both sides. allAncestors and allSubTypes walk
 * those links breadth-first. allFields and the instance queries build on those walks. Cloning
 * links the copy to the same generals.
 */
package drarovik.at3rdx.kernel;

import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;
import drarovik.at3rdx.kernel.mop.HookPoint;

/**
 * A qualified element that takes part in generalisation: it inherits the fields of its generals,
 * and the instances of its specifics count as its own.
 */
public abstract class Classifier extends QualifiedElement
{
	protected List<Classifier> general = new ArrayList<Classifier>();
	protected List<Classifier> specifics = new ArrayList<Classifier>();

	public Classifier(String name)
	{
		super(name);
	}

	public Classifier(String name, int potency) throws At3InvalidPotencyException
	{
		super(name, potency);
	}

	public Classifier(String name, Type type) throws At3InvalidPotencyException
	{
		super(name, type);
	}

	/**
	 * The live list of direct generals.
	 */
	public List<Classifier> getGeneral()
	{
		return general;
	}

	/**
	 * The live list of direct specifics.
	 */
	public List<Classifier> getSpecific()
	{
		return specifics;
	}

	public void setGeneral(Classifier c)
	{
		// Null, self and an already listed general are ignored, so each general appears once.
		if (c == null || c == this || general.contains(c))
			return;
		general.add(c);
		if (!c.specifics.contains(this))
			c.specifics.add(this);
	}

	public void removeGeneral(Classifier c)
	{
		general.remove(c);
		c.specifics.remove(this);
	}

	public void removeAllGeneral()
	{
		// Iterates over a copy because removeGeneral shrinks general while looping.
		for (Classifier c : new ArrayList<Classifier>(general))
			removeGeneral(c);
	}

	/**
	 * All generals, the closest first.
	 */
	@Override
	public List<Classifier> allAncestors()
	{
		List<Classifier> res = new ArrayList<Classifier>();
		// Index -1 stands for this classifier; each general found is then expanded in turn. With A
		// extends B and B extends C, A gives [B, C]. The contains check adds each classifier once,
		// and this itself is never added.
		for (int i = -1; i < res.size(); i++)
		{
			Classifier c = (i == -1) ? this : res.get(i);
			for (Classifier g : c.general)
				if (g != this && !res.contains(g))
					res.add(g);
		}
		return res;
	}

	/**
	 * All specifics, the closest first.
	 */
	public List<Classifier> allSubTypes()
	{
		List<Classifier> res = new ArrayList<Classifier>();
		for (int i = -1; i < res.size(); i++)
		{
			Classifier c = (i == -1) ? this : res.get(i);
			for (Classifier s : c.specifics)
				if (s != this && !res.contains(s))
					res.add(s);
		}
		return res;
	}

	public boolean isSubtype(QualifiedElement qe)
	{
		return isSubtype((Type) qe);
	}

	@Override
	public int subTypeDistance(QualifiedElement qe)
	{
		// Length of the shortest generalisation path: 0 for itself, -1 when qe is not reached.
		// With A→B→C, A to C gives 2.
		if (this == qe)
			return 0;
		int best = -1;
		for (Classifier g : general)
		{
			int d = g.subTypeDistance(qe);
			if (d >= 0 && (best == -1 || d + 1 < best))
				best = d + 1;
		}
		return best;
	}

	@Override
	public List<Field> allFields()
	{
		// Own fields come first, so an ancestor's field whose name is already present counts as
		// redefined and is skipped. Closer ancestors win because allAncestors lists them first.
		List<Field> res = new ArrayList<Field>(fields.values());
		for (Classifier g : allAncestors())
		{
			for (Field f : g.fields.values())
			{
				boolean redefined = false;
				for (Field r : res)
					if (r.name().equals(f.name()))
						redefined = true;
				if (!redefined)
					res.add(f);
			}
		}
		return res;
	}

	@Override
	public List<Instance> allInstances(QualifiedElement context, boolean includeSubtypeInstances)
	{
		// Each call passes false because allSubTypes already lists subtypes at every depth, so
		// asking each subtype for its own would add their instances twice.
		List<Instance> res = super.allInstances(context, false);
		if (includeSubtypeInstances)
			for (Classifier s : allSubTypes())
				res.addAll(s.allInstances(context, false));
		return res;
	}

	@Override
	public List<Instance> allInstances(boolean includeSubtypeInstances)
	{
		List<Instance> res = super.allInstances(false);
		if (includeSubtypeInstances)
			for (Classifier s : allSubTypes())
				res.addAll(s.allInstances(false));
		return res;
	}

	/**
	 * Only nodes have creation hooks; other classifiers have none to run.
	 */
	public void checkQECreationHooks(HookPoint when, QualifiedElement instance)
	{
	}

	@Override
	public Classifier clone() throws CloneNotSupportedException
	{
		Classifier c = (Classifier) super.clone();
		// New lists keep the copy from sharing the original's lists. setGeneral then also adds the
		// copy to each general's specifics; the copy starts with no specifics.
		c.general = new ArrayList<Classifier>();
		c.specifics = new ArrayList<Classifier>();
		for (Classifier g : general)
			c.setGeneral(g);
		return c;
	}
}
