/*
 * Removes a named facet from every clabject selected by a facet query. make parses the query and
 * the facet name. checkPreCondition evaluates the query against the context to fill targets.
 * execute asks each target to drop the facet and records a message for each one that lacks it;
 * getResponse reports either success or those messages.
 */
package drarovik.at3rdx.shell.commands.refactoring;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import drarovik.at3rdx.kernel.Node;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.kernel.exceptions.At3Exception;
import drarovik.at3rdx.kernel.facets.FacetQuery;
import drarovik.at3rdx.parse.exceptions.MDunexpectedToken;
import drarovik.at3rdx.shell.commands.FacetRefactoring;
import drarovik.at3rdx.shell.commands.ShellCommand;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.CannotSetException;
import drarovik.at3rdx.shell.commands.refactoring.exceptions.RefactoringException;
import drarovik.at3rdx.shell.commands.refactoring.facets.ObjectSelection;

public class RemoveFacet extends FacetRefactoring {
	protected QualifiedElement qeType;
	protected String instFacetName;

	/**
	 * Failure messages from execute; any entry turns getResponse into an error report.
	 */
	protected List<String> errors = new ArrayList<>();
	
	public RemoveFacet() {
		super(null);
	}
	public RemoveFacet(FacetQuery fq,String facetName) {
		super(fq);
		this.instFacetName = facetName;
	}
	
	@Override
	public String getResponse() {
		if (errors.size() == 0)
			return new StringBuilder("Removed facet ").append(instFacetName).append(" from clabject(s) ").append(targets).toString();
		return new StringBuilder("Errors removing facets ").append(errors).toString();
	}
	@Override
	public String help() {
		return "removes a facet from a clabject";
	}
	
	/**
	 * The query is a $ constraint, a [ set or a single object name; the token after it is taken as
	 * the facet name.
	 */
	@Override
	public ShellCommand make(StreamTokenizer st, QualifiedElement context, BufferedReader br) throws IOException {
   		this.tokenizer = st;
   		this.br = br;
   	    FacetQuery fq;
   	    
   	   	st.ordinaryChar('!');
   		st.ordinaryChar(':');	    
   	    st.nextToken();
   	    if (st.ttype == '$')
  	    		fq = readConstraint();
  	    else  
  	      if (st.ttype == '[')
  	    	  fq = readSet();
  	      else
  	    	  if (st.ttype == StreamTokenizer.TT_WORD)
    	    		  fq = new ObjectSelection(st.sval);
  	    	  else
    	    		  throw new MDunexpectedToken(st.ttype, tokenizer, "$ or object name");
   		st.nextToken();
		return new RemoveFacet(fq,st.sval);
	}
	@Override
	public String name() {
		return "removefacet";
	}
	@Override
	public List<String> params() {
		ArrayList<String> al = new ArrayList<>();
		al.add("instance-clabject");
		al.add("facet-name");
		return al;
	}
	
	/**
	 * Throws when no facet name was parsed; otherwise resolves targets and returns true.
	 */
	@Override
	public boolean checkPreCondition() throws RefactoringException {
      if (instFacetName == null)
    	  throw new CannotSetException("", "facet name not specified");
		targets = query.getTargets(ctx);
		return true;
	}

	
	@Override
	public Object execute() throws At3Exception {
		if (!checkPreCondition())
			throw new CannotSetException(query.toString(), "remove facet precondition violated!");
		
		for (Node t : targets) {
		      // A false result means the target had no such facet; the loop carries on with the
		      // other targets.
		      if (!t.removeFacet(instFacetName))
		    	  errors.add(new StringBuilder("facet ")
		    			  .append(instFacetName)
		    			  .append(" not found in object ").append(t).toString());
		 }
		return null;
	}
	
}
