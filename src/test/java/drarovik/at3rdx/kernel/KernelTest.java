/*
 * Runs the kernel end to end. setUp resets the VirtualMachine and builds a potency-2 metamodel
 * Process: Item carries name and cannot be instantiated, Task extends it with duration (initial
 * value 5) and a self-reference next of cardinality [0..*]. Most tests then instantiate Process
 * through the ModelFactory mf. Potency drops by one per level, so Process gives Dev at potency 1
 * and Dev gives Run at potency 0, where further instantiation fails. Other tests cover edges,
 * relations, verification, undo, registries, annotations, partial typing and error paths.
 */
package drarovik.at3rdx.kernel;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.jmi.reflect.JmiException;

import org.junit.Before;
import org.junit.Test;

import drarovik.at3rdx.kernel.behaviour.BInterface;
import drarovik.at3rdx.kernel.constraints.Constraint;
import drarovik.at3rdx.kernel.dataTypes.IntType;
import drarovik.at3rdx.kernel.dataTypes.StringType;
import drarovik.at3rdx.kernel.exceptions.At3DuplicateAnnotationParam;
import drarovik.at3rdx.kernel.exceptions.At3DuplicatedModelName;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.exceptions.At3IllegalAccessException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidCardinalityException;
import drarovik.at3rdx.kernel.exceptions.At3InvalidPotencyException;
import drarovik.at3rdx.kernel.expressions.EOLexpressions.EOLExpression;
import drarovik.at3rdx.kernel.templates.Concept;
import drarovik.at3rdx.kernel.typing.PartialTypes;
import drarovik.at3rdx.kernel.typing.TypePartialTyping;
import drarovik.at3rdx.kernel.typing.TypingUtil;

/**
 * The kernel through ModelFactory and VirtualMachine, on a potency-2 process metamodel.
 */
public class KernelTest
{
	private VirtualMachine vm;
	private Model process;
	private Node item, task;
	private ModelFactory mf;

	@Before
	public void setUp() throws Exception
	{
		VirtualMachine.instance();
		VirtualMachine.reset();
		// vm is read after reset(), so each test works on the instance reset() leaves in place.
		vm = VirtualMachine.instance();
		process = new Model("Process", 2);
		vm.addModel(process);
		item = new Node("Item", true, 2, process);
		item.add(new Field("name", StringType.instance(), 2, item));
		task = new Node("Task", false, 2, process);
		// Task's general is Item, so tasks inherit name and count as Item instances at 1219.
		task.setGeneral(item);
		Field duration = new Field("duration", IntType.instance(), 2, task);
		duration.setInitialValue(5);
		task.add(duration);
		Field next = new Field("next", task, 2, task);
		next.setCardinality(0, -1);
		task.add(next);
		mf = new ModelFactory(vm, process);
	}

	@Test
	public void instantiatesTwoLevelsWithFieldsAndValues() throws Exception
	{
		Model dev = mf.createModel("Dev");
		assertEquals(1, dev.getPotency());
		// A null model name is accepted; the factory still gives the model a name.
		assertNotNull(mf.createModel(null).name());
		assertSame(process, dev.getType());
		Node coding = (Node) mf.createQE("Task", "coding", dev);
		Node review = (Node) mf.createQE("Task", "review", dev);
		assertEquals(1, coding.getPotency());
		// The initial value 5 set on the metamodel field shows up in the new instance.
		assertEquals(5, coding.value("duration"));
		coding.setValue("name", "Coding");
		coding.get("next").add(review);
		assertEquals(Arrays.asList(review), coding.value("next"));
		assertEquals(2, dev.getChildren("Task").size());
		assertEquals(2, task.allInstances(true).size());
		// Item is never instantiated directly; coding and review reach it only through Task's
		// generalisation.
		assertEquals(2, item.allInstances(dev, true).size());

		ModelFactory devFactory = new ModelFactory(vm, dev);
		Model run = devFactory.createModel("Run");
		Node c1 = (Node) devFactory.createQE("coding", "c1", run);
		// 2 → 1 → 0: Run's clabjects keep duration 5 but cannot be instantiated again.
		assertEquals(0, c1.getPotency());
		assertEquals(5, c1.value("duration"));
		try {
			c1.createInstance("c2", run);
			fail("potency 0 instantiated");
		} catch (At3InvalidPotencyException e) { }
	}

	@Test
	public void edgesConnectBothEndsAndBlockDeletion() throws Exception
	{
		Node person = new Node("Person", false, 2, process);
		Field tasks = new Field("tasks", task, 2, person);
		tasks.setCardinality(0, -1);
		person.add(tasks);
		Field owner = new Field("owner", person, 2, task);
		task.add(owner);
		Edge owns = new Edge("Owns", 2);
		process.addChildren(owns);
		owns.setMemberEnds(tasks, owner);
		Model dev = mf.createModel("Dev");
		Node ann = (Node) mf.createQE("Person", "ann", dev);
		Node t = (Node) mf.createQE("Task", "t", dev);
		Edge e = mf.createEdge("Owns", "e1", dev);
		// The first connect binds ann through tasks and t through owner; the second connect on the
		// same edge is expected to return false.
		assertTrue(mf.connect(e, ann, "tasks", t, "owner"));
		assertFalse(mf.connect(e, Arrays.asList(ann, t)));
		assertEquals(Arrays.asList(t), ann.value("tasks"));
		assertSame(ann, t.value("owner"));
		// While e joins t and ann, neither t nor e can be deleted; after disconnect clears owner,
		// both deletions succeed.
		assertFalse(mf.deleteNode(dev, t));
		assertFalse(mf.deleteEdge(dev, e));
		assertTrue(mf.disconnect(e));
		assertNull(t.value("owner"));
		assertTrue(mf.deleteEdge(dev, e));
		assertTrue(mf.deleteNode(dev, t));
		assertNull(dev.getQualifiedElement("t"));
		// The metamodel itself is expected not to be deletable at this point.
		assertFalse(mf.deleteModel(process));
	}

	@Test
	public void relationsHoldMappings() throws Exception
	{
		Relation trace = new Relation("Trace", 2);
		vm.addModel(trace);
		new Mapping("Link", false, 2, trace);
		ModelFactory rf = new ModelFactory(vm, trace);
		Model a = mf.createModel("A"), b = mf.createModel("B");
		Relation r = rf.createRelation("AB", a, b);
		Mapping m = rf.createMapping("Link", "l1", r);
		assertSame(r, m.container());
		Function fn = new Function("Fn", 2);
		vm.addModel(fn);
		assertTrue(new ModelFactory(vm, fn).createFunction("F", a, b) instanceof Function);
	}

	@Test
	public void verifyReportsCardinalityKeysAndConstraints() throws Exception
	{
		// Three violations are set up: maximum 1 against two Task instances, duplicate key name
		// "x" on a and b, and b's duration -1 failing the positive constraint.
		task.setMaximum(1);
		item.getField("name").setID(true);
		task.addConstraint(new Constraint("positive", 1, new EOLExpression(1, "self.duration >= 0")));
		Model dev = mf.createModel("Dev");
		Node a = (Node) mf.createQE("Task", "a", dev);
		Node b = (Node) mf.createQE("Task", "b", dev);
		a.setValue("name", "x");
		b.setValue("name", "x");
		b.setValue("duration", -1);
		Collection<JmiException> errs = mf.verify(dev, true);
		assertEquals(errs.toString(), 3, errs.size());
		assertTrue(errs.toString(), errs.toString().contains("instances of Task in model Dev (2)"));

		// With the CREATE trigger, making a third Task breaks size() <= 2. The creation throws and
		// leaves no c in dev.
		Constraint max = new Constraint("few", 1, new EOLExpression(1, "Task.all.size() <= 2"));
		max.getTriggers().add(Constraint.Trigger.CREATE);
		task.addConstraint(max);
		try {
			mf.createQE("Task", "c", dev);
			fail("CREATE constraint not checked");
		} catch (At3Exception e) { }
		assertNull(dev.getQualifiedElement("c"));
	}

	@Test
	public void undoAndRedoCreations() throws Exception
	{
		Model dev = mf.createModel("Dev");
		Node t = (Node) mf.createQE("Task", "t", dev);
		// undo(false) removes t and its instance record; next() then execute() redo the creation
		// and restore the same object.
		assertTrue(vm.undo(false));
		assertNull(dev.getQualifiedElement("t"));
		assertTrue(task.allInstances(dev, false).isEmpty());
		vm.next();
		vm.execute();
		assertSame(t, dev.getQualifiedElement("t"));
	}

	@Test
	public void registriesObserversAndTriggers() throws Exception
	{
		Model dev = mf.createModel("Dev");
		// Models are listed in the order they were added, and getModels(1) filters by potency, so
		// only Dev is returned.
		assertEquals(Arrays.asList(process, dev), vm.getOrderedModels());
		assertEquals(Arrays.asList(dev), vm.getModels(1));
		// The counter is a one-element array so the lambda can increment it. One creation in dev
		// gives exactly one notification.
		int[] updates = {0};
		vm.addObserver(dev, () -> updates[0]++);
		mf.createQE("Task", "t", dev);
		assertEquals(1, updates[0]);
		vm.addFieldChange("t", "duration");
		assertTrue(vm.hasFieldChange("t", "duration"));
		vm.removeFieldChange("t", "duration");
		assertFalse(vm.hasFieldChange("t", "duration"));
		vm.addConcept(new Concept("Workflow", Arrays.asList(process)));
		assertTrue(vm.isConcept(process));
		vm.addBehInterface(new BInterface("Runnable"));
		assertNotNull(vm.getInterface("Runnable"));
		assertEquals("Tpl", mf.createTemplateDefi("Tpl").name());
		assertSame(vm.getTemplateDefi("Tpl"), vm.getTemplateDefis().get(0));
	}

	@Test
	public void annotationsKeepParameters() throws Exception
	{
		Annotation a = new Annotation("Tag");
		a.addParam("n", "1");
		a.addParam("b", "true");
		a.addParam("s", "\"x\"");
		a.addParam("l", Arrays.asList("1", "2"));
		task.addAnnotation(a);
		assertEquals("@Tag(n= 1, b= true, s= \"x\", l= [1, 2])", task.getAnnotation("Tag").toString());
		try {
			a.addParam("n", "2");
			fail();
		} catch (At3DuplicateAnnotationParam e) { }
	}

	@Test
	public void partialTypingAnswersTypeQueries() throws Exception
	{
		Model dev = mf.createModel("Dev");
		Node t = (Node) mf.createQE("Task", "t", dev);
		Model other = new Model("Other", 1);
		vm.addModel(other);
		Node job = new Node("Job", false, 1, other);
		HashMap<Clabject, Clabject> map = new HashMap<Clabject, Clabject>();
		map.put(t, job);
		PartialTypes pt = dev.getPartialTypes();
		// This typing maps t to Job in Other, a model unrelated to Process, so t gains a second,
		// partial type.
		pt.addPartialTyping(new TypePartialTyping(map, new HashMap<>(), other, false));
		assertEquals(Arrays.asList(job), pt.getTypesOf(t));
		assertEquals(Arrays.asList(job), t.getAllPartialTypes());
		assertTrue(pt.hasType("Job"));
		assertTrue(dev.hasPartialType("Job"));
		assertEquals(Arrays.asList(t), pt.getAllOfType(dev, "Job"));
		assertEquals(Arrays.asList(other), dev.getAllPartialModelTypes());
		// Two instance models of Process share Process as their common ancestor.
		assertSame(process, TypingUtil.getCommonAncestor(dev, mf.createModel("Dev2")));
		// a field bound by the second typing only
		Field duration = t.getField("duration"), hours = new Field("hours", IntType.instance(), 1, job);
		HashMap<Clabject, Clabject> fields = new HashMap<Clabject, Clabject>();
		fields.put(duration, hours);
		// Field mappings go through the same addPartialTyping call. getBound then finds hours as
		// the binding of duration.
		pt.addPartialTyping(new TypePartialTyping(fields, new HashMap<>(), other, false));
		assertSame(hours, pt.getBound(dev, duration));
	}

	@Test
	public void errorPaths() throws Exception
	{
		try {
			vm.addModel(new Model("Process", 1));
			fail();
		} catch (At3DuplicatedModelName e) { }
		Model dev = mf.createModel("Dev");
		try {
			mf.createQE("Nothing", "n", dev);
			fail();
		} catch (At3IllegalAccessException e) { }
		try {
			mf.createQE("Item", "i", dev);
			fail("abstract instantiated");
		} catch (At3Exception e) { }
		try {
			task.getField("nothing");
			fail();
		} catch (At3IllegalAccessException e) { }
		try {
			// A minimum of 3 above a maximum of 1 is rejected.
			task.setCardinality(3, 1);
			fail();
		} catch (At3InvalidCardinalityException e) { }
		try {
			new Model("Bad", -2);
			fail();
		} catch (At3InvalidPotencyException e) { }
		// After the failed creations above, dev still holds no Task instances.
		List<Instance> none = task.allInstances(dev, true);
		assertTrue(none.isEmpty());
	}
}
