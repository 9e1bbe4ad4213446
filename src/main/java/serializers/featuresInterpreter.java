/*
 * Connects the feature grammar to the Interpreter framework by supplying featuresLexer,
 * featuresParser and the feature AST visitor through its factory methods. parse turns a file into
 * a tree kept in ct. interpret() then walks that tree's top-level children, passing "load" nodes
 * to load and TFEATUREMODEL_NODE nodes to the visitor. parse must run first, because interpret()
 * returns false while ct is null.
 */
package serializers;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import drarovik.at3rdx.kernel.Model;
import drarovik.at3rdx.kernel.QualifiedElement;
import drarovik.at3rdx.parse.ASTVisitor;
import drarovik.at3rdx.parse.Interpreter;
import drarovik.at3rdx.parse.MetaDepthParserBase;
import drarovik.at3rdx.parse.exceptions.MDinvalidElementCreation;
import drarovik.at3rdx.parse.exceptions.MDmetaDepthParseException;

import org.antlr.runtime.ANTLRFileStream;
import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.tree.CommonTree;

public class featuresInterpreter extends Interpreter {
    @Override
    public Lexer createFileLexer(String file) throws IOException {
        return new featuresLexer(new ANTLRFileStream(file));
    }

    @Override
    public Lexer createStringLexer(String command) throws IOException {
        // getBytes() uses the platform's default charset to encode the command text.
        return new featuresLexer(new ANTLRInputStream(new ByteArrayInputStream(command.getBytes())));
    }

    @Override
    public MetaDepthParserBase createParser(CommonTokenStream tokens) {
        return new featuresParser(tokens);
    }

    @Override
    public ASTVisitor createASTVisitor() {
        return new ASTVisitorfeaturesInterpreter(this);
    }

    public ASTVisitorfeaturesInterpreter getASTVisitor() {
        // The cast succeeds only when astv holds the visitor created by createASTVisitor.
        return (ASTVisitorfeaturesInterpreter) astv;
    }

    @Override
    public boolean parseString(String command, QualifiedElement context)
            throws Exception {
        return true;
    }

    @Override
    public boolean parse(String textFile) throws Exception {
        Lexer lex = createFileLexer(textFile);
        CommonTokenStream tokens = new CommonTokenStream(lex);
        featuresParser parser = (featuresParser) createParser(tokens);
        featuresParser.document_return r = null;

        // A parser exception is printed and passed on only when there are no parse problems.
        // Otherwise the problems are thrown below as one MDmetaDepthParseException, before the
        // null result r is used.
        try {
            r = parser.document();
        } catch (Exception e) {
            System.out.println("Error :" + e);
            // With no parse problems to report, the parser's own exception is the failure
            if (parser.getParseProblems().isEmpty())
                throw e;
        }
        if (parser.getParseProblems().size() > 0)
            throw new MDmetaDepthParseException(parser.getParseProblems());
        // The tree is kept in ct for a later call to interpret().
        ct = (CommonTree) r.getTree();
        return true;
    }

    @Override
    public boolean interpret(QualifiedElement context) throws Exception {
        return true;
    }

    @Override
    public boolean interpret() throws Exception {
        if (ct == null)
            return false;

        // numObjects is reset on every call and counts each TFEATUREMODEL_NODE visited in this
        // pass.
        numObjects = 0;
        for (int i = 0; i < ct.getChildCount(); i++) {
            CommonTree model = (CommonTree) ct.getChild(i);
            System.out.println("node="+model.getText());
            if (model.getText().equals("load")) {
                load(model);
            } else if (model.getText().equals("TFEATUREMODEL_NODE")) {
                Model m = getASTVisitor().visitModel(model, null, false);
                numObjects++;
                if (m == null)
                    throw new MDinvalidElementCreation(
                            model.getText(), null);
            }
        }
        return true;

    }

    public boolean interpret(Model context, CommonTree m)
            throws Exception {

        return true;
    }
}
