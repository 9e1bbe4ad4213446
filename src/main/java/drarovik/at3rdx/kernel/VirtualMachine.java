package drarovik.at3rdx.kernel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import drarovik.at3rdx.kernel.behaviour.BInterface;
import drarovik.at3rdx.kernel.commands.Command;
import drarovik.at3rdx.kernel.commands.EventQueue;
import drarovik.at3rdx.kernel.commands.ModellingCommand;
import drarovik.at3rdx.kernel.dataTypes.BooleanType;
import drarovik.at3rdx.kernel.dataTypes.DateType;
import drarovik.at3rdx.kernel.dataTypes.DoubleType;
import drarovik.at3rdx.kernel.dataTypes.IntType;
import drarovik.at3rdx.kernel.dataTypes.StringType;
import drarovik.at3rdx.kernel.exceptions.At3DuplicatedModelName;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.templates.Concept;
import drarovik.at3rdx.kernel.templates.TemplateDefinition;

/**
 * Process-wide singleton holding the loaded models, concepts, templates, behaviour interfaces, the
 * command queue and model observers; obtain it through instance().
 */
public class VirtualMachine 
{
	protected HashMap<String, Model> models = new HashMap<String, Model>();
	/**
	 * Models grouped by potency. addModel, deleteModel and chgModelPotency keep this in step with
	 * models, so a potency change must go through chgModelPotency.
	 */
	protected HashMap<Integer, List<Model>> modelsPot = new HashMap<Integer, List<Model>>();
	protected ArrayList<ModelFactory> factories = new ArrayList<ModelFactory>();	
	protected HashSet<String> files = new HashSet<String>();
	protected String currentFile = "";
	protected ArrayList<Concept> concepts = new ArrayList<Concept>();
	protected ArrayList<TemplateDefinition> tempDefis = new ArrayList<TemplateDefinition>();
	protected ArrayList<BInterface> behInterfaces = new ArrayList<BInterface>();
	protected EventQueue events = new EventQueue();
	/**
	 * Linked collections keep observed models and each model's observers in registration order, so
	 * update() calls run in the order observers were added.
	 */
	protected Map<Model, Set<ModelObserver>> modelObservers =
		new LinkedHashMap<Model, Set<ModelObserver>>();
	protected String temp="temp";
	protected java.io.File ftemp;
	protected static VirtualMachine instance;
	protected boolean debug = false;
	protected boolean isInteractive = false;
	protected boolean inVerify = false; // true if currently in the verify phase
	protected boolean propagatingUp = false;
	// when true, field constraints are evaluated:
	protected boolean evalFieldConstraints = true; 
	
	/**
	 * False if between VM#setEvalFieldConstraints(false) 
	 * and VM#setEvalFieldConstraints(true)
	 */
	public boolean evalFieldConstraints(){
		return evalFieldConstraints;
	}
	
	/**
	 * Set if field constraints are evaluated.
	 * By default these constraints are evaluated. In some cases, it can be useful
	 * to temporarily disable these constraints.
	 */
	public void setEvalFieldConstraints(boolean b){
		evalFieldConstraints = b;
	}
	
	public boolean inVerify(){
		return inVerify;
	}
	
	public void setInVerify(boolean b){
		inVerify = b;
	}
	
	protected List<FieldClabject> changeTriggers = new ArrayList<FieldClabject>();	
	
	protected VirtualMachine(){
	};	
	
	/**
	 * Registers a field change reaction for a field of a clabject.
	 * @param cl - clabject that has the field to be observed
	 * @param fd - a field of the clabject
	 */
	public void addFieldChange(String cl, String fd)
	{
		// Duplicates are kept, so a pair added twice needs two removeFieldChange calls before
		// hasFieldChange turns false.
		changeTriggers.add(new FieldClabject(cl, fd));
	}

	/**
	 * Removes the configured field change reaction
	 * @param cl - clabject that has the field to be observed
	 * @param fd - a field of the clabject
	 */
	public void removeFieldChange(String cl, String fd)
	{
		changeTriggers.remove(new FieldClabject(cl, fd));
	}

	/**
	 * Checks if there is a field change reaction for a certain clabject field
	 * @param cl - clabject that has the field
	 * @param f - field where the change occurred
	 * @return true if a change reaction is registered, false otherwise
	 */
	public boolean hasFieldChange(String cl, String f)
	{
		return changeTriggers.contains(new FieldClabject(cl, f));
	}
	
	/**
	 * Removes all registered field change reactions
	 */
	public void emptyFieldChange()
	{
		changeTriggers.clear();
	}	
	
	
	private static class FieldClabject
	{
		protected String field;
		protected String clabject;
		
		/**
		 * Creates a new FieldClabject (a simple class used for configuring
		 * field change event reactions)
		 * @param c clabject that has the field to be observed
		 * @param f field that is observed in the clabject
		 */		
		public FieldClabject(String c, String f)
		{
			this.field= f;
			this.clabject= c;
		}
		
		@Override
		public int hashCode()
		{
			// Equal pairs share equal strings and so equal hashes. A null clabject or field makes
			// hashCode and equals throw NullPointerException.
			return clabject.hashCode()*1001+field.hashCode(); 
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(o == null)
				return false;
			
			if(!(o instanceof FieldClabject))
				return false;
			
			FieldClabject fc= (FieldClabject) o;
			
			if(fc.field.equals(this.field) && fc.clabject.equals(this.clabject))
				return true;
			else
				return false;
		}
			
	}
	
	public static void setDebug(boolean b)
	{
		instance().debug = b;
	}
	
	public static void setInteractive(boolean b){
		instance().isInteractive = b;
	}
	
	public static boolean isInteractive(){
		return instance().isInteractive;
	}

	public boolean debug()
	{
		return debug;
	}
	
	/**
	 * The old instance's collections are emptied first, so code still holding it or lists it
	 * returned sees them empty. Requires instance() to have run already, because instance may be
	 * null.
	 */
	public static void reset()
	{

		instance.behInterfaces.clear();
		instance.changeTriggers.clear();
		instance.concepts.clear();
		instance.factories.clear();
		instance.modelObservers.clear();
		instance.models.clear();
		instance.modelsPot.clear();

		instance = new VirtualMachine();
		
		instance.init();
	}
	
	public static VirtualMachine instance()
	{
		if (instance == null)
		{
			instance = new VirtualMachine();
			instance.init();
		}
		
		return instance;
	}
	
	protected VirtualMachine getNewInstance()
	{
		return new VirtualMachine();
	}
	
	/**
	 * The data type objects are created only for their constructors' side effects; the references
	 * are discarded.
	 */
	public boolean init()
	{
		new IntType();
		new DoubleType();
		new StringType();
		new BooleanType();
		new DateType();
		
		return true;
	}
	
	@Override
	public void finalize() throws Throwable
	{
	}
	
	public String getTemp()
	{
		return temp;
	}
		

	// -------------------------------------------------------
	//                Events & Undo
	// -------------------------------------------------------		
	
	/**
	 * Adds a new command to the event queue
	 */
	public void addCommand(ModellingCommand c)
	{
		events.addCommand(c);
	}

	/**
	 * Executes the next command in the queue
	 */
	public Object execute() throws At3Exception 
	{
		Object res = null;
		// Runs the current command, then advances the queue. next() is called even when there is
		// no command.
		Command c = events.get();
		if (c != null)
			res = c.execute();

		next();
		return res;
	}
	
	/**
	 * Executes the last command in the queue
	 */
	public Object executeLast() throws At3Exception
	{
		Object res = null;
		// Runs the last command, not the current one, and still advances with next().
		Command c = events.last();
		if (c != null)
			res = c.execute();

		next();
		return res;
	}
	
	/**
	 * Moves to the next executable element in the events list
	 */
	public ModellingCommand next()
	{
		return events.next();
	}
	
	/**
	 * Moves to the last executable element in the events list
	 */
	public ModellingCommand last()
	{
		return events.last();
	}
	
	/**
	 * Undos the current command
	 */
	public boolean undo(boolean delete) throws At3Exception 
	{
		// Returns false with no current command. Otherwise the command is deleted or the cursor
		// moved back whatever c.undo() returns.
		Command c = events.get();
		if (c != null)
		{
			boolean res = c.undo();
			if (delete)
			{
				events.delete(c);
			} else {
				events.back();
			}
			return res;
		}
		return false;
	}
	
	// -------------------------------------------------------
	//                Models
	// -------------------------------------------------------	
	
	public void addModel(Model m)
	{
		// The duplicate check comes before any insertion, so a rejected model leaves both maps
		// unchanged.
		if(models.containsKey(m.name()))
			throw new At3DuplicatedModelName(m.name());
		
		models.put(m.name(), m);
		
		if (!modelsPot.containsKey(m.getPotency())){
			modelsPot.put(m.getPotency(), new ArrayList<Model>());
		}
		if (!modelsPot.get(m.getPotency()).contains(m)){
			modelsPot.get(m.getPotency()).add(m);
		}
	}

	public boolean deleteModel(Model m)
	{
		// Only a model with no instances is removed. Otherwise nothing changes and false is
		// returned.
		if (m.allInstances(true).isEmpty()){
			models.remove(m.name());
			// Assumes the model is still filed under its current potency, which holds only if
			// chgModelPotency tracked every change.
			modelsPot.get(m.getPotency()).remove(m);
			
			if (m.type != null){
				m.type.removeInstance(null, m);
			}
			
			return true;
		}		
		return false;
	}

	public Model getModel(String name)
	{
		return (models.get(name));
	}
	
	public boolean hasModel(String name){
		if (models.get(name) != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Moves m only if it is listed under oldp. An emptied list stays in the map and adds nothing
	 * to getOrderedModels.
	 */
	public void chgModelPotency(int oldp, int newp, Model m){
		if (oldp == newp){
			return;
		}
		List<Model> mp = modelsPot.get(oldp);
		if (mp != null && mp.contains(m)){
			mp.remove(m);
			if (!modelsPot.containsKey(newp)){
				modelsPot.put(newp, new ArrayList<Model>());
			}
			modelsPot.get(newp).add(m);
		}
	}
	
	public void chgModelName(String oldName, String newName){
		// An unknown oldName is ignored.
		if (models.containsKey(oldName)){
			Model m = models.get(oldName);
			models.remove(oldName);
			models.put(newName, m);
		}
	}
	

	public Collection<Model> getModels()
	{		
		return (models.values());
	}
	
	/**
	 * Returns the live list, or null rather than an empty list for a potency with no models.
	 */
	public Collection<Model> getModels(int pot)
	{
		if (modelsPot.containsKey(pot)){		
			return (modelsPot.get(pot));
		} else {
			return null;
		}
	}
	
	/**
	 * Potency -1 comes first, then the other potencies in descending order. For keys {-1, 0, 1, 2}
	 * the order is -1, 2, 1, 0.
	 */
	public List<Model> getOrderedModels(){
		ArrayList<Integer> keysOrdered = new ArrayList<Integer>(modelsPot.keySet());
		Collections.sort(keysOrdered);
		ArrayList<Model> result = new ArrayList<Model>();
		if (keysOrdered.contains(-1)){
			result.addAll(modelsPot.get(-1));
		}
		
		for (int i=keysOrdered.size()-1; i>=0; i--){
			if (keysOrdered.get(i) != -1){
				result.addAll(modelsPot.get(keysOrdered.get(i)));
			}
		}		
		return result;
	}
		
	// -------------------------------------------------------
	//                Factories
	// -------------------------------------------------------	
	
	public void addFactory(ModelFactory mf)
	{
		factories.add(mf);
	}
	
	
	
	// -------------------------------------------------------
	//                Queue, concepts and templates
	// -------------------------------------------------------	
	
	public EventQueue getQueue()
	{
		return (events);
	}
	
	public void addConcept(Concept c)
	{
		concepts.add(c);
	}
	
	public Concept getConcept(String name)
	{
		for (Concept c : concepts)
		{
			if (c.name().equals(name))
				return c;
		}
		
		return null;
	}
	
	public List<Concept> getConcepts(){
		return concepts;
	}
	
	public void addTemplateDefi(TemplateDefinition td)
	{
		tempDefis.add(td);
	}
	
	public TemplateDefinition getTemplateDefi(String name)
	{
		for (TemplateDefinition td : tempDefis)
		{
			if (td.name().equals(name))
				return td;
		}

		return null;
	}
	
	public List<TemplateDefinition> getTemplateDefis(){
		return tempDefis;
	}
	
	public boolean isConcept(Model m){
		for(Concept c : concepts){
			if (c.getParams().contains(m)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The first segment names a model and the rest resolves inside it. An empty list throws from
	 * get(0).
	 */
	public QualifiedElement getQualifiedElement(List<String> name){
		Model m = getModel(name.get(0));
		if (m == null){
			return null;
		}
		if (name.size() > 1){
			return m.getQualifiedElement(name.subList(1, name.size()));
		} else {
			return m;
		}
	}
	
	// -------------------------------------------------------
	//            All imported files
	// -------------------------------------------------------	
	
	public boolean hasFile(String file)
	{
		// addFile stores both the raw and the canonical form, so either spelling matches. The file
		// currently being processed also counts as present.
		String normalizedPath = this.normalizePath(file);
		if (this.normalizePath(currentFile).equals(normalizedPath)
				|| currentFile.equals(file)) {
			return true;
		}
		if (!files.contains(file) && !files.contains(normalizedPath)) {
			return false;
		}
		return true;
	}
	
	public void addFile(String file)
	{
		files.add(file);
		files.add(this.normalizePath(file));
	}

	/**
	 * If canonicalisation fails the raw path is used, so matching falls back to exact string
	 * equality.
	 */
	private String normalizePath(String file){
		try {
			file = new File(file).getCanonicalPath();
		} catch (IOException e) {
			System.err.println("Could not get canonical path of '"
					+ file + "'. Using path without normalisation");
		}
		
		return file;
	}
	
	public void setCurrentFile(String file)
	{
		currentFile = file;
	}
	
	public String getCurrentFile()
	{
		return currentFile;
	}
	
	public void unSetCurrentFile()
	{
		currentFile = "";
	}

		
	public boolean addBehInterface(BInterface b)
	{
		behInterfaces.add(b);
		return true;
	}
	
	public List<BInterface> getInterfaces()
	{
		return behInterfaces;
	}
	
	public BInterface getInterface(String name)
	{
		for (BInterface b : behInterfaces)
		{
			if (b.getName().equals(name))
				return b;
		}
		
		return null;
	}
	
	/**
	 * Unlike reset, the old instance is not cleared, and references to it keep their contents.
	 */
	public void deleteAllModels(){
		instance = new VirtualMachine();
		instance.init();
	}

	
	//-----------------------------------------------------------------------
	// Model observation.
	
	/** Notify the observers of model m that the model has changed */
	public void modelChanged(Model m){
		// Models without observers are skipped.
		if (modelObservers.get(m) == null) return;
		for (ModelObserver mo : modelObservers.get(m)){
			mo.update();
		}
	}
	
	public Set<ModelObserver> getModelObservers(Model m){
		// Returns null for a model that has no observers.
		return modelObservers.get(m);
	}
	
	/** 
	 * Observe the model m with observer obs. This means when modelChanged(m)
	 * is called, obs.update() is called. 
	 */
	public void addObserver(Model m, ModelObserver obs){
		if (modelObservers.get(m) == null){
			modelObservers.put(m, new LinkedHashSet<ModelObserver>());
		}
		modelObservers.get(m).add(obs);
	}

	public void setPropagatingUp(boolean b) {
		propagatingUp = b;
	}

	public boolean getPropagatingUp() {
		return propagatingUp;
	}
}
