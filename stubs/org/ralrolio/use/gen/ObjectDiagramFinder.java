// Stand-in for the USE tool (UML-based Specification Environment), which is another program that
// no package registry serves. It does only what the sat command needs: it reads a USE
// specification (enums, classes with attributes, associations with multiplicities, and the bounds
// on a class's number of objects that the invariants named cardinality state; every other
// invariant is skipped, so not evaluated) and answers an object diagram in which no abstract class
// has objects, each class's number of objects lies within its bounds and every object has as many
// links as the multiplicities ask for.
package org.ralrolio.use.gen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds an object diagram of a USE specification: it starts from one object (of every concrete
 * class when strong, plus the minimum number asked of some classes or set by their lower bounds)
 * and adds the links the lower bounds of the multiplicities ask for, reusing objects with room
 * left before creating new ones and creating none beyond a class's upper bound.
 */
public class ObjectDiagramFinder {

	/**
	 * Most objects a diagram may hold before the search gives up
	 */
	private static final int MAX_OBJECTS = 1000;

	private static final Pattern TOKEN = Pattern.compile("\\.\\.|[A-Za-z_][A-Za-z_0-9]*|\\d+|\\S");

	/**
	 * An invariant bounding the number of objects of a class, e.g. context A inv cardinality:
	 * (A.allInstances()->size() >= 1 and A.allInstances()->size() <= 2)
	 */
	private static final Pattern CARDINALITY = Pattern.compile("context (\\w+) inv cardinality:\\s*([^\\n]*)");

	private static final Pattern BOUND = Pattern.compile("([<>])= (\\d+)");

	private final Map<String, UseClass> classes = new LinkedHashMap<String, UseClass>();

	private final Map<String, List<String>> enums = new LinkedHashMap<String, List<String>>();

	private final List<Association> associations = new ArrayList<Association>();

	/**
	 * The least and most objects of some classes (subclass objects count)
	 */
	private final Map<String, Integer> lowerBounds = new LinkedHashMap<String, Integer>();

	private final Map<String, Integer> upperBounds = new LinkedHashMap<String, Integer>();

	/**
	 * Reads the specification in specFile.
	 */
	public ObjectDiagramFinder(String specFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(specFile)), StandardCharsets.UTF_8);
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(text.replaceAll("--[^\n]*", ""));
		while (m.find())
			tokens.add(m.group());
		parse(tokens);
		for (Matcher c = CARDINALITY.matcher(text); c.find();)
			for (Matcher b = BOUND.matcher(c.group(2)); b.find();)
				(b.group(1).equals(">") ? lowerBounds : upperBounds).put(c.group(1), Integer.parseInt(b.group(2)));
	}

	/**
	 * An object of the diagram, with a value for each attribute of a basic type or enum
	 */
	public static class Obj {
		public final String name;
		public final String className;
		public final Map<String, String> values = new LinkedHashMap<String, String>();

		Obj(String name, String className) {
			this.name = name;
			this.className = className;
		}
	}

	/**
	 * A link of an association, first being the object at its first end
	 */
	public static class Link {
		public final String association;
		public final Obj first;
		public final Obj second;

		Link(String association, Obj first, Obj second) {
			this.association = association;
			this.first = first;
			this.second = second;
		}
	}

	/**
	 * An object diagram
	 */
	public static class Diagram {
		public final List<Obj> objects = new ArrayList<Obj>();
		public final List<Link> links = new ArrayList<Link>();
	}

	private static class UseClass {
		String name;
		boolean isAbstract;
		List<String> supers = new ArrayList<String>();
		Map<String, String> attributes = new LinkedHashMap<String, String>();
	}

	private static class End {
		String className;
		int min;
		int max;
	}

	private static class Association {
		String name;
		End[] ends = new End[2];
	}

	// ---------------------------------------------------------------
	// Reading
	// ---------------------------------------------------------------

	private void parse(List<String> t) throws IOException {
		int i = 0;
		while (i < t.size()) {
			String w = t.get(i);
			if (w.equals("model"))
				i += 2;
			else if (w.equals("enum")) {
				List<String> literals = new ArrayList<String>();
				enums.put(t.get(i + 1), literals);
				for (i += 3; !t.get(i).equals("}"); i++)
					if (!t.get(i).equals(","))
						literals.add(t.get(i));
				i++;
			} else if (w.equals("abstract") || w.equals("class"))
				i = parseClass(t, i);
			else if (w.equals("association"))
				i = parseAssociation(t, i);
			else if (w.equals("constraints"))
				return;
			else
				throw new IOException("USE specification: unexpected " + w);
		}
	}

	private int parseClass(List<String> t, int i) {
		UseClass c = new UseClass();
		if (t.get(i).equals("abstract")) {
			c.isAbstract = true;
			i++;
		}
		c.name = t.get(i + 1);
		i += 2;
		if (t.get(i).equals("<")) {
			c.supers.add(t.get(i + 1));
			for (i += 2; t.get(i).equals(","); i += 2)
				c.supers.add(t.get(i + 1));
		}
		if (t.get(i).equals("attributes"))
			for (i++; !t.get(i).equals("end");) {
				String name = t.get(i);
				String type = t.get(i + 2);
				i += 3;
				if (t.get(i).equals("(")) {
					type += "(" + t.get(i + 1) + ")";
					i += 3;
				}
				if (t.get(i).equals(";"))
					i++;
				c.attributes.put(name, type);
			}
		classes.put(c.name, c);
		return i + 1;
	}

	private int parseAssociation(List<String> t, int i) {
		Association a = new Association();
		a.name = t.get(i + 1);
		i += 3;
		for (int e = 0; e < 2; e++) {
			End end = new End();
			end.className = t.get(i);
			i += 2;
			List<String> mult = new ArrayList<String>();
			while (!t.get(i).equals("]"))
				mult.add(t.get(i++));
			i++;
			if (mult.size() == 1 && mult.get(0).equals("*"))
				end.max = -1;
			else {
				end.min = Integer.parseInt(mult.get(0));
				end.max = mult.size() == 1 ? end.min
						: mult.get(2).equals("*") ? -1 : Integer.parseInt(mult.get(2));
			}
			if (t.get(i).equals("role"))
				i += 2;
			if (t.get(i).equals(";"))
				i++;
			a.ends[e] = end;
		}
		associations.add(a);
		return i + 1;
	}

	// ---------------------------------------------------------------
	// Search
	// ---------------------------------------------------------------

	/**
	 * Looks for an object diagram within the bounds on the number of objects of the classes.
	 *
	 * @param strong
	 *            whether every concrete class must have an object
	 * @param minimums
	 *            the least number of objects of some classes (subclass objects count), or null
	 * @return the diagram, or null when none is found
	 */
	public Diagram find(boolean strong, Map<String, Integer> minimums) {
		Set<String> viable = viableClasses();
		Diagram d = new Diagram();
		if (strong)
			for (UseClass c : classes.values())
				if (!c.isAbstract && (!viable.contains(c.name) || create(d, c) == null))
					return null;
		Map<String, Integer> least = new LinkedHashMap<String, Integer>(lowerBounds);
		if (minimums != null)
			for (Map.Entry<String, Integer> e : minimums.entrySet())
				least.merge(e.getKey(), e.getValue(), Math::max);
		for (Map.Entry<String, Integer> e : least.entrySet())
			for (int have = count(d, e.getKey()); have < e.getValue(); have++)
				if (createOf(d, e.getKey(), viable) == null)
					return null;
		if (d.objects.isEmpty()) {
			if (viable.isEmpty())
				return null;
			create(d, classes.get(viable.iterator().next()));
		}
		for (int i = 0; i < d.objects.size(); i++)
			if (!complete(d, d.objects.get(i), viable))
				return null;
		return d;
	}

	/**
	 * The concrete classes whose objects can get every mandatory link: those whose mandatory
	 * association ends reach some viable class.
	 */
	private Set<String> viableClasses() {
		Set<String> viable = new LinkedHashSet<String>();
		for (UseClass c : classes.values())
			if (!c.isAbstract)
				viable.add(c.name);
		boolean changed = true;
		while (changed) {
			changed = false;
			for (String c : new ArrayList<String>(viable))
				for (Association a : associations)
					for (int side = 0; side < 2; side++) {
						End other = a.ends[1 - side];
						if (viable.contains(c) && isA(c, a.ends[side].className) && other.min > 0
								&& firstViable(other.className, viable) == null) {
							viable.remove(c);
							changed = true;
						}
					}
		}
		return viable;
	}

	/**
	 * Adds to o the links it lacks, linking objects with room left or new ones.
	 */
	private boolean complete(Diagram d, Obj o, Set<String> viable) {
		for (Association a : associations)
			for (int side = 0; side < 2; side++) {
				if (!isA(o.className, a.ends[side].className))
					continue;
				End other = a.ends[1 - side];
				while (links(d, a, side, o) < other.min) {
					Obj t = null;
					for (Obj c : d.objects)
						if (isA(c.className, other.className) && !linked(d, a, side, o, c)
								&& (a.ends[side].max == -1 || links(d, a, 1 - side, c) < a.ends[side].max)) {
							t = c;
							break;
						}
					if (t == null)
						t = createOf(d, other.className, viable);
					if (t == null || d.objects.size() > MAX_OBJECTS)
						return false;
					d.links.add(side == 0 ? new Link(a.name, o, t) : new Link(a.name, t, o));
				}
			}
		return true;
	}

	private int links(Diagram d, Association a, int side, Obj o) {
		int n = 0;
		for (Link l : d.links)
			if (l.association.equals(a.name) && (side == 0 ? l.first : l.second) == o)
				n++;
		return n;
	}

	private boolean linked(Diagram d, Association a, int side, Obj o, Obj t) {
		for (Link l : d.links)
			if (l.association.equals(a.name) && (side == 0 ? l.first == o && l.second == t : l.first == t && l.second == o))
				return true;
		return false;
	}

	/**
	 * The viable class itself, or else its first viable subclass; null when there is none.
	 */
	private String firstViable(String className, Set<String> viable) {
		if (viable.contains(className))
			return className;
		for (String c : viable)
			if (isA(c, className))
				return c;
		return null;
	}

	private Obj createOf(Diagram d, String className, Set<String> viable) {
		String c = firstViable(className, viable);
		return c == null ? null : create(d, classes.get(c));
	}

	/**
	 * A new object of c, with the first value of each attribute type: 0, 0.0, false, '' or the
	 * first literal. Collection attributes stay empty. Null when c or a superclass of it has as
	 * many objects as its upper bound allows.
	 */
	private Obj create(Diagram d, UseClass c) {
		for (Map.Entry<String, Integer> b : upperBounds.entrySet())
			if (isA(c.name, b.getKey()) && count(d, b.getKey()) >= b.getValue())
				return null;
		int n = 1;
		for (Obj o : d.objects)
			if (o.className.equals(c.name))
				n++;
		String base = Character.toLowerCase(c.name.charAt(0)) + c.name.substring(1);
		Obj o = new Obj(base + (Character.isDigit(base.charAt(base.length() - 1)) ? "_" : "") + n, c.name);
		for (Map.Entry<String, String> e : allAttributes(c).entrySet()) {
			String type = e.getValue();
			if (type.equals("Integer"))
				o.values.put(e.getKey(), "0");
			else if (type.equals("Real"))
				o.values.put(e.getKey(), "0.0");
			else if (type.equals("Boolean"))
				o.values.put(e.getKey(), "false");
			else if (type.equals("String"))
				o.values.put(e.getKey(), "");
			else if (enums.containsKey(type) && !enums.get(type).isEmpty())
				o.values.put(e.getKey(), enums.get(type).get(0));
		}
		d.objects.add(o);
		return o;
	}

	/**
	 * The objects of className, subclass objects included.
	 */
	private int count(Diagram d, String className) {
		int n = 0;
		for (Obj o : d.objects)
			if (isA(o.className, className))
				n++;
		return n;
	}

	private Map<String, String> allAttributes(UseClass c) {
		Map<String, String> res = new LinkedHashMap<String, String>(c.attributes);
		for (String s : c.supers)
			if (classes.containsKey(s))
				for (Map.Entry<String, String> e : allAttributes(classes.get(s)).entrySet())
					res.putIfAbsent(e.getKey(), e.getValue());
		return res;
	}

	private boolean isA(String className, String target) {
		if (className.equals(target))
			return true;
		UseClass c = classes.get(className);
		if (c != null)
			for (String s : c.supers)
				if (isA(s, target))
					return true;
		return false;
	}
}
