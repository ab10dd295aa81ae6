/*
 * Picks namespace nodes that fall inside a SearchScope, runs each node's own search against a
 * SearchCondition, and returns only the non-empty results. The scope is checked as a chain of
 * filters: package, then node name, then node type, and only then the costly per-node search. The
 * other helpers serve callers of those results. They turn search items and their info into IData,
 * pull variable paths out of flow expressions, and rename a field inside expressions or path
 * strings. They also match a path against a pattern through objects built by EFactory, or against
 * a field found in a signature's input or output record.
 */
package com.wm.lang.ns.search;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * Objects that are not NSNode are dropped without error. The package pattern must be non-null
     * because packageNameMatch calls equals on it. A null node-name pattern makes matches return
     * false, so no node passes.
     */
    public static Collection<SearchResult> search(Collection<Object> nsNodeCollection, SearchScope scope, SearchCondition condition) {
        Collection<SearchResult> results = new LinkedList<>();

		Collection<SearchResult> items = nsNodeCollection.stream()
				//filter
				.filter(node -> node instanceof NSNode)
				//cast from object to NSNode
				.map(object -> (NSNode) object)
				//match package names
				.filter(nsNode -> packageNameMatch(scope.getPackageNamePattern(), nsNode.getPackage().getName(), nsNode.getPackage().isSystemPackage(), scope.isIncludeSystemPkg()))
				//match node field
				.filter(nsNode -> SearchUtil.matches(scope.getNodeNamePattern(), nsNode.getNSName().toString()))
				//match node type
				.filter(nsNode -> SearchUtil.matchNodeType(scope.getNodeType(), nsNode))
				//search
				.map(nsNode -> nsNode.search(condition))
				//if the search found results, keep. If search yielded 0 results, remove.
				.filter(searchResult -> searchResult.hasResults())
				.collect(Collectors.toList());

		results.addAll(items);

        return results;
    }

    /**
     * Uses find(), so a partial match is enough: the regex "Order" matches the name
     * "a.b:processOrder". The pattern is compiled again on each call, and a null argument yields
     * false rather than an exception.
     */
    public static boolean matches(String regex, String value) {
        if(regex == null || value == null) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

	/**
	 * The scope package is compared by exact name, not as a regex, except for "." which selects
	 * every package. System packages are excluded unless includeSystemPkg is set. Example: with
	 * scope "." and includeSystemPkg false, a node in a system package gets false and a node in
	 * any other package gets true.
	 */
	private static boolean packageNameMatch(String scopePackageName, String nodePackageName, boolean isSystemPackage, boolean includeSystemPkg) {
		boolean finalVal = false;
		if(scopePackageName.equals(".")) { //root namespace
			finalVal = includeSystemPkg ? true : !isSystemPackage;
		}else {
			if(includeSystemPkg) { //don't care if package is WmRoot, ISCoreAudit, etc.
				finalVal = scopePackageName.equals(nodePackageName);
			}else {
				if(isSystemPackage) {
					finalVal = false;
				}else {
					finalVal = scopePackageName.equals(nodePackageName);
				}
			}

		}
		return finalVal;
	}

    /**
     * ALL accepts every node and SERVICE accepts any NSService. Flow, Java and specification nodes
     * are told apart by the service type string ("flow", "java", "spec"). A document is recognised
     * by its node type object, not by its class. Any combination not listed falls through to
     * false.
     */
    private static boolean matchNodeType(SearchScope.NodeType nodeType, NSNode nsNode) {
    	if(nodeType == SearchScope.NodeType.ALL) {
    		return true;
    	}
    	if(nodeType == SearchScope.NodeType.SERVICE && nsNode instanceof NSService) {
    		return true;
    	}
    	if(nodeType == SearchScope.NodeType.DOCUMENT && nsNode.getNodeTypeObj().equals(NSRecord.TYPE)) {
    		return true;
    	}
    	if(nodeType == SearchScope.NodeType.FLOW_SERVICE && nsNode instanceof NSService && ((NSService) nsNode).getServiceType().getType().equals("flow")) {
    		return true;
    	}
    	if(nodeType == SearchScope.NodeType.JAVA_SERVICE && nsNode instanceof NSService && ((NSService) nsNode).getServiceType().getType().equals("java")) {
    		return true;
    	}
    	if(nodeType == SearchScope.NodeType.SPECIFICATION && nsNode instanceof NSService && ((NSService) nsNode).getServiceType().getType().equals("spec")) {
    		return true;
    	}
    	// Triggers are not services: the broker-local triggers, of trigger type "broker-trigger", match.
    	if(nodeType == SearchScope.NodeType.TRIGGER && nsNode instanceof NSBrokerLocalTrigger) {
    		return true;
    	}
    	return false;
    }

    /**
     * The code is stored as its toString form under "code", and the message is stored unchanged
     * under "message".
     */
    private static IData toIData(Info info) {
        IData iData = IDataFactory.create();
        IDataUtil.put(iData.getCursor(), "code", info.getCode().toString());
        IDataUtil.put(iData.getCursor(), "message", info.getMessage());
        return iData;
    }
    /**
     * Null input gives null, and an empty collection gives a zero-length array. Entries keep the
     * collection's iteration order.
     */
    public static IData[] toIData(Collection<Info> infoCollection) {
        if(infoCollection == null) {
            return null;
        }
        IData[] iDatum = new IData[infoCollection.size()];
        int index = 0;
        for(Info info : infoCollection) {
            IData iData = toIData(info);
            iDatum[index++] = iData;
        }
        return iDatum;
    }

    /**
     * The "info" key is written only when the item has info entries, so readers see the key absent
     * rather than an empty array.
     */
    public static IData toIData(Item item) {
        if(null == item) {
            return null;
        }
        IData iData = IDataFactory.create();
        IDataUtil.put(iData.getCursor(), "itemPath", item.getPath());
        IDataUtil.put(iData.getCursor(), "itemLocation", item.getType().toString());
        if(!item.getInfo().isEmpty()) {
            IDataUtil.put(iData.getCursor(), "info", toIData(item.getInfo()));
        }
        return iData;
    }

    /**
     * Returns the VARIABLE tokens of the expression, plus WORD tokens when unQuoted is true, in
     * token order. An empty expression gives an empty list. A malformed one is logged at debug
     * level and also gives an empty list.
     */
    public static List<String> getPathFromExpression(String conditionStr, boolean unQuoted) {
        List<String> tokenList = new ArrayList<>();
        if(Strings.isEmpty(conditionStr)) {
            return tokenList;
        }
        ExpressionEvaluator evaluator = new ExpressionEvaluator(IDataFactory.create(), false, true);
        // Starting from an empty array means a parse failure simply leaves the loop below with
        // nothing to do.
        ExpressionEvaluator.Token[] tokens = new ExpressionEvaluator.Token[0];
        try {
            tokens = evaluator.getTokens(conditionStr);
        } catch(MalformedExpressionException e) {
            JournalLogger.logDebugPlus(1, 160, conditionStr);
        }
        for(ExpressionEvaluator.Token token : tokens) {
            if(token.getType() == ExpressionEvaluator.Token.VARIABLE || (unQuoted ? (token.getType() == ExpressionEvaluator.Token.WORD) : false)) {
                tokenList.add((String)token.getValue());
            }

        }
        return tokenList;
    }

		/**
		 * Returns the rewritten expression, or null when the input is empty or nothing changed, so
		 * callers can tell "no change" apart. Example: "%/doc/a% == 1" with old "a" and new "b"
		 * has the variable "/doc/a", which becomes "/doc/b", and the result is "%/doc/b% == 1".
		 */
		public static String replaceStringInExpression(String expression, String oldString, String newString) {
			boolean updated = false;
			String updatedExpression = expression;
			List<String> tokenList = new ArrayList<>();
			if(Strings.isEmpty(expression)) {
			    return null;
			}
			ExpressionEvaluator evaluator = new ExpressionEvaluator(IDataFactory.create(), false, true);
			ExpressionEvaluator.Token[] tokens = new ExpressionEvaluator.Token[0];
			try {
			    tokens = evaluator.getTokens(expression);
			} catch(MalformedExpressionException e) {
			    JournalLogger.logDebugPlus(1, 160, expression);
			}
			for(ExpressionEvaluator.Token token : tokens) {
			    if(token.getType() == ExpressionEvaluator.Token.VARIABLE ) {  //only variables are of interest
			        tokenList.add((String)token.getValue());
			    }
			}

		// The flag is set by any variable, even one left unchanged. The whole-expression fallback
		// therefore runs only when the expression has no variables at all. String.replace rewrites
		// every occurrence of the same %token%.
		boolean fieldFoundInExp = false;
		    for(String token : tokenList) {
		    	fieldFoundInExp = true;
		        String updatedPath = replaceVarNameInWmPath(token, oldString, newString);
		        if(!token.equals(updatedPath)) {
		            updatedExpression = updatedExpression.replace("%" + token + "%", "%" + updatedPath + "%");
		            updated = true;
		        }
		    }
		if(!fieldFoundInExp) { //nothing to parse as there is only one segment path
		    updatedExpression = replaceVarNameInWmPath(expression, oldString, newString);
				if(!expression.equals(updatedExpression)) {
					updated = true;
				}
			}

		if(updated) {
				return updatedExpression;
		}

			return null;
		}

		/**
		 * Renames every segment whose name equals oldName, not only the last one, then serialises
		 * each item again. Items of type -1 are written with their display string.
		 */
		public static String replaceVarNameInWmPath(String wmPath, String oldName, String newName) {
				WmPathItem[] pathItems = WmPathInfo.parsePath(wmPath);
				StringBuilder path = new StringBuilder();
				for(WmPathItem item : pathItems) {
					String pathName = item.getName();
					if(oldName.equals(pathName)) {
						item.setName(newName);
					}

					boolean returnDisplayString = item.getType() == -1;
					path.append(returnDisplayString ? item.getDisplayString() : item.toString());
				}
				if(!wmPath.startsWith("/")) { //if starts with '/', it is a full path starting at the 'pipeline'. If not, it is a single entity - say at root.
					path.delete(0, 1);
				}
				return path.toString();
		}

	/**
	 * Replaces every non-overlapping occurrence of oldString, scanning left to right, and returns
	 * null when there is none. Example: "%/a/a%" with "a"→"b" appends "%/" + "b", then resumes at
	 * 3 and appends "/" + "b". The next search returns -1, which ends the loop, and the tail "%"
	 * gives "%/b/b%".
	 */
	public static String replaceStringInExpression_InFlowRef(String expression, String oldString, String newString) {
		//Assumes the expression, at most, looks like this:
		//"%/myDocument/myValue/scalarValue[4]%"
		//or
		//"%/myDocument/myValue/scalarValue[4]%"='Hello'
		//KNOWN ERROR CONDITION - we do not test the case where the oldString might have a '%'

		StringBuffer newPath = null;
		String field = expression;
		int index = field.indexOf(oldString);
		int start = 0;

		if (index >= 0) {
			newPath = new StringBuffer();
		} else {
			return null;
		}

		// indexOf from start returns either a position at or after start or -1, so the loop ends
		// on -1.
		while (index >= start) {
			newPath.append(field.substring(start, index));
			newPath.append(newString);
			start = index + oldString.length();
			if (start >= field.length()) {
				break;
			}
			index = field.indexOf(oldString, start);
		}

		if (start < field.length()) {
			newPath.append(field.substring(start));
		}

		return newPath.toString();
	}

  /*
  * fromPath 	: The path against which the pathMatchers will be executed for matching
  * pathItem 	: the pathMatcher
  * loopPaths 	: to be passed as null.
  * 
  * */
	public static String pathMatcher(String fromPath, String pathItem, Collection<String> loopPaths) {
        // Returns null when either path is empty. Otherwise the result is getMatchedPath of the
        // object built from fromPath (with no loop paths) against the one built from pathItem with
        // the given loopPaths.
        if (Strings.isEmpty(fromPath) || Strings.isEmpty(pathItem)) {
            return null;
        }
        E universe = EFactory.create(fromPath, null);
        E planet = EFactory.create(pathItem, loopPaths);
        return universe.getMatchedPath(planet);
	}

	/*
	 * Given an expression, match it with the mentioned path. The signature input is tried first,
	 * then the signature output.
	 */
	public static String matchExpressions(String expression, String path, NSSignature signature) {
		
		String matchedStr = null;
		if(Strings.isEmpty(expression)) {
			return null;
		}
		
		// The signature must be non-null. The output record is consulted only when the input gives
		// a null or empty match.
		matchedStr = matchPathFromNSRecord(expression, path, signature.getInput());
		
		if(Strings.isEmpty(matchedStr)) {
			matchedStr = matchPathFromNSRecord(expression, path, signature.getOutput());
		}
	
		return matchedStr;
	}
	
	/**
	 * Finds the field by path name, rebuilds its full path from the record root with getPath, and
	 * matches that path against the given path. It returns null when no field is found or the
	 * rebuilt path is empty.
	 */
	private static String matchPathFromNSRecord(String expression, String path, NSRecord nsRecord) {

		NSField foundField = NSRecordWmPathProcessor.getByPathName(nsRecord, expression);
		if(foundField == null) {
			return null;
		}

		StringBuilder pathBuilder = new StringBuilder();
		getPath(nsRecord, foundField, pathBuilder);
		if(Strings.isEmpty(pathBuilder.toString())) {
			return null;
		}
		
		E universe = EFactory.create(pathBuilder.toString(), null);
		E planet = EFactory.create(path, null);
				
		return universe.getMatchedPath(planet);

	}
	
	/**
	 * Searches depth-first in field order, so the first match wins. Each branch works on a copy of
	 * the prefix, so a failed branch leaves parentPath untouched. Record-reference fields add
	 * their own path to the prefix, while plain record fields add nothing before recursing.
	 */
	private static boolean getPath(NSRecord parent, NSField toField, StringBuilder parentPath) { //parentPath is an out parameter

        // A field equal to the record being searched appends its own path and ends the search.
        if(toField.equals(parent)) {
            parentPath.append(toField.getPath());
            return true;
        }

        for(NSField field : parent.getFields()) {
            StringBuilder localBuilder = new StringBuilder(parentPath); //copy existing path here

            if(toField.equals(field)) {
                parentPath.append(field.getPath());
                return true;
            }

            if(field.getType() == NSField.FIELD_RECORD || field.getType() == NSField.FIELD_RECORDREF) {
                if(field.getType() == NSField.FIELD_RECORDREF) {
                    localBuilder.append(field.getPath());
                }
                boolean foundPath = getPath((NSRecord)field, toField, localBuilder);

                if(foundPath) {
                    parentPath.replace(0, parentPath.length(), localBuilder.toString()); //Just make a minimal effort to ensure the parent path points to the same object
                    return true;
                }
            }
        }
        return false;
    }

}
