/*
 * Single shared entry point for XPath work on UiDump trees. It builds UniqueXPathGenerator
 * instances with a chosen attribute filter and turns a generator's outcome into an XPath plus an
 * error report. It also evaluates expressions with the standard javax.xml.xpath API: the tree is
 * turned into a DOM document, the cmd:matches extension function is registered, and each resulting
 * node is mapped back to its UiDump.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.DumpUtils;
import com.torlelin.dump.model.DocumentConverter;
import com.torlelin.dump.model.UiDump;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.AnalyzerAttributeFilter;
import com.torlelin.utils.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XPathService {
	
	private static Logger _log = Logger.getLogger(XPathService.class);
	private static XPathService instance = new XPathService();

	public static XPathService getInstance() {
		return instance;
	}
	
	private XPathService() {
	}
	
	public UniqueXPathGenerator createGenerator(UiDump element) {
		// -1 makes the generator read its no-progress limit from configuration.
		return createGenerator(element, -1);
	}
	
	public UniqueXPathGenerator createGenerator(UiDump element, int noProgressCount) {
		return new UniqueXPathGenerator(element, noProgressCount);
	}
	
	/**
	 * useOptimized selects an AnalyzerAttributeFilter; otherwise null makes the generator fall
	 * back to the default filter, and both paths prioritize levels.
	 */
	public UniqueXPathGenerator createGenerator(UiDump element, int noProgressCount, boolean useOptimized) {
		if (useOptimized) {
			AnalyzerAttributeFilter strategy = new AnalyzerAttributeFilter(true);
			return new UniqueXPathGenerator(element, true, noProgressCount, strategy);
		} else {
			return new UniqueXPathGenerator(element, true, noProgressCount, null);
		}
	}
	
	public String generateXPath(UiDump element, boolean useOptimizedXpath, boolean reportError) {
		UniqueXPathGenerator upathGen = createGenerator(element, -1, useOptimizedXpath);
		_log.warn(upathGen.getException());
		// A failed search may still have left a usable expression, so the error is reported only
		// if that expression, run against the element's root, does not return exactly this
		// element.
		if (upathGen.getException() != null) {
			
			int tmp_count = -1;
			UiDump[] tmp_match = null;
			try {
				UiDump originalParent = element.getRoot();
				tmp_match = findElements(upathGen.getXPath2(), originalParent, false /*visible*/, false /*sorted*/);
			} catch (Exception e) {
				
			}
			if (tmp_match == null || tmp_match.length != 1 || tmp_match[0] != element) {
				// Integer.MAX_VALUE means no count was recorded, and it is reported as 0 matches.
				tmp_count = upathGen.getMatchCount() == Integer.MAX_VALUE ? 0 : upathGen.getMatchCount();
				String sb = 
				"An error occured during xpath generation process:\n" +		
				upathGen.getException().getLocalizedMessage()  + "\n" +
				"Generation process took " + upathGen.getDuration() / 1000 + " sec. and "+ upathGen.getIterations() + " iterations." + "\n" +
				tmp_count + " elements match the found xpath";
				_log.info(sb);
				if (reportError ) {
					Dialogs.reportError(sb, "XPath Error");
				}
			}
		}
		// Returned in every case, so after an error it may not match this element alone.
		return upathGen.getXPath2();
	}
	
	public UiDump[] findElements(String currentXpath, UiDump treeRoot, SearchOptions searchOpt) {
		
		currentXpath = currentXpath.replace("\\n", "\n");
		currentXpath = currentXpath.replaceFirst("(?i)^xpath[:]?=", "");
		
		XPath xpathObj = XPathFactory.newInstance().newXPath();
        
        // QName's two-argument constructor takes the namespace URI first, so this names local part
        // "matches" in namespace "cmd". The prefix cmd is bound to that URI, which lets
        // expressions call cmd:matches(...).
        QName matchesName = new QName("cmd", "matches");
		
		xpathObj.setNamespaceContext(new SingleNamespaceContext("cmd",matchesName.getNamespaceURI()));
        xpathObj.setXPathFunctionResolver(new MatchesFunctionResolver(this, matchesName));
		
		Document doc = null;	
		NodeList nodeList = null;
			
		try {	 	
			// Bounds from the options are applied to the tree first; a fresh document is built
			// when requested, otherwise the tree's own document is reused.
			DumpUtils.applyBounds(treeRoot, searchOpt.getBounds());
			if (searchOpt.isFreshDocument()){
                doc = DocumentConverter.toDocument(treeRoot,true);
            } else {
                doc = treeRoot.getDocument();	
            }
		} catch (Exception exc) {
			
			_log.error("Fail to create document", exc);
			
			// Document failures surface as internal errors, while a bad expression below surfaces
			// as a user-input error.
			throw new InternalException(exc, "Fail to create document", InternalException.INTERNAL_ERROR);	
		}
		
		try {			
			nodeList = (NodeList) xpathObj.compile(currentXpath).evaluate(doc, XPathConstants.NODESET);

		} catch (XPathExpressionException exc) {			

			_log.error("Exception while compiling xpath '" + currentXpath + "'", exc);
			
			throw new InternalException(exc, "Exception while compiling xpath '"+currentXpath + "': " + exc.getCause().getMessage(), InternalException.USER_INPUT_ERROR);
						
		}
				
	   	ArrayList<UiDump> list = new ArrayList<UiDump>();
    	// Each DOM node carries its UiDump as user data, so results map back to tree elements in
    	// document order unless sorting is requested.
    	for (int i = 0; i < nodeList.getLength(); i++) {
    		list.add((UiDump)nodeList.item(i).getUserData("experitest"));
    	}   	                    	
    	UiDump [] matches = list.toArray(new UiDump[0]);
    	
		if (searchOpt.isSorted()) {
			Arrays.sort(matches, new ElementPositionComparator(this));
		}
		
		return matches;	
	}
	
	public UiDump[] findElements(String currentXpath, UiDump treeRoot, boolean visibleOnly, boolean sorted) {
		SearchOptions searchOpt = SearchOptionsFactory
			.createVisible(visibleOnly)
			.createSorted(sorted);
		
		return findElements(currentXpath, treeRoot, searchOpt);
	}
	
}
