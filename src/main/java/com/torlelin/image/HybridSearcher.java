/*
 * Runs one element search through the agent and writes the outcome into the shared SearchState. In
 * find-all mode that outcome is a count of matches; otherwise it is the region of the index-th
 * match. Exceptions are caught and stored as an error message, so the listener's finish call is
 * still reached.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementFinder;
import com.torlelin.image.agent.ElementType2;
import com.torlelin.logging.LoggerFactory;

import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Searches for a web element through the agent.
 */
public final class HybridSearcher extends SearchThread {
    /**
     * This flag is only used in single mode, where it is passed on to waitForElement.
     */
    private boolean allowMissing;
    
	public HybridSearcher(final DeviceController impl, final ImageObject options,
			final BufferedImage screenshot, final Rectangle rec,
			final int index, final boolean findAll, final SearchState state,
			final boolean allowMissing, final boolean captureDim,
			final Rectangle searchArea, final Project project,
			final String wspName, final ElementFinder agent) {
		super(impl, options, screenshot, rec, index, findAll, state, captureDim,
				searchArea, project, agent);
		this.allowMissing = allowMissing;
		
		this.setName("HybridSearcher");
	}
	
	/**
	 * Handle search
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	final public void run() {
		if (listener != null) {
			listener.searchStarted(this);
		}
		String webMethod = options.getWebValue();
		// Drops a leading six-character xpath= so only the expression remains; a null value skips
		// this step.
		if (webMethod != null && webMethod.startsWith("xpath=")) {
			webMethod = webMethod.substring(6);
		}

		// Builds method=value. Untranslated, method xpath and value xpath=//a give xpath=//a. When
		// a project is set, the value first passes through its language properties.
		webMethod = options.getWebMethod() + "="
				+ (project != null ? project.getLanguageProperties()
						.translate(webMethod) : webMethod);

		if (this.findAll) {
			try {
				final int count = this.agent.getElementCountInt("WEB",
						webMethod, this.rec);
				state.imageIndex=count;
				state.imageFound=true;
			} catch (NullPointerException npe) {
				state.errorMessage="Instrumentation off";
			} catch (Throwable t) {
				state.errorMessage=t.getMessage();
			}
		} else {
			try {
				SearchRegion findResult = (SearchRegion) this.agent.waitForElement("WEB",
						webMethod, index, 1, null,
						ElementType2.WEB, false, null, false, allowMissing,
						this.searchArea).get("pos");
				// A null pos entry counts as no match. A null result map throws instead and lands
				// in the NullPointerException branch.
				if (findResult!=null){
					state.imageResult=findResult;
					state.imageFound=true;
					state.imageIndex=1;
				} else{
					state.imageFound=false;
				}
			} catch (NullPointerException npe) {
				state.errorMessage="Instrumentation off";
			} catch (Throwable t) {
				state.errorMessage=t.getMessage();
			}
		}
		
		
		if (state.errorMessage!=null){
			LoggerFactory.getLogger(getClass()).debug("Native finish with error: "+state.errorMessage);
		} else{
			LoggerFactory.getLogger(getClass()).debug("Native finish");
		}

		if (listener != null) {
			listener.searchFinished(this, state);
		}
	}

}
