/*
 * Turns one finished group of recorded actions into a single grouped action and puts it on the
 * ActionExecutor queue, all inside the constructor. The first action's type picks which pattern is
 * tested. ButtonDown groups must alternate types over an even count. KeyType groups go straight to
 * SendTextAction. MouseDown groups are tried first as alternating down/up clicks and then as a
 * drag swipe. A group that matches nothing, or whose checks throw, ends in an
 * UnsupportedOperationException that carries the collected reasons.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.action.ButtonClickAction;
import com.torlelin.image.deviceactions.action.EventAction;
import com.torlelin.image.deviceactions.action.GroupedAction;
import com.torlelin.image.deviceactions.action.MouseClickGroupAction;
import com.torlelin.image.deviceactions.action.MouseDownAction;
import com.torlelin.image.deviceactions.action.MouseSwipeGroupAction;
import com.torlelin.image.deviceactions.action.MouseUpAction;
import com.torlelin.image.deviceactions.action.SendTextAction;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ActionSequenceBuilder {

	private static Logger log = Logger.getLogger(ActionSequenceBuilder.class.getName());

	private ArrayList<EventAction> actions = null;
		
	/**
	 * Matches the list of actions to an aggregated action and queues it
	 */
	public ActionSequenceBuilder(ArrayList<EventAction> actions) {

		// An empty list returns without queuing anything and without throwing, and the actions
		// field stays null.
		if (actions.size() <= 0) return;

		this.actions = actions;
		
		// The reason each pattern failed is appended here and ends up in the exception message;
		// innerException keeps any throwable from the checks as that exception's cause.
		String errorString = "";
		Exception innerException = null;
		GroupedAction builtAction = null;

		try{
			
			switch(this.actions.get(0).getType()) {
			
				case ButtonDown:
					
					// A click sequence needs an even count with no two neighbours of the same
					// type, for example Down, Up, Down, Up; Down, Down, Up, Up fails at index 1.
					boolean isClickSequence = this.actions.size() % 2 == 0;
					
					if (isClickSequence) {
						
						for (int i = 1; i < this.actions.size(); i++) 
							if (this.actions.get(i).getType().equals(this.actions.get(i - 1).getType())) {
								isClickSequence = false;
								break;
							}
					}
					
					if (isClickSequence) {
						
						builtAction = new ButtonClickAction(actions);
						
					} else {

						errorString += "\nProblem with button click sequence";
						
					}

					break;
					
				case KeyType:
					
					builtAction = new SendTextAction(actions);

					break;
					
				case MouseDown:
					
					// Reuses the flag declared in the ButtonDown case; each element after the
					// first must be a MouseDownAction or MouseUpAction and must differ in type
					// from the one before it.
					isClickSequence = this.actions.size() % 2 == 0;

					if (isClickSequence) {
						
						for (int i = 1; i < this.actions.size(); i++) 							
							if (	!(this.actions.get(i) instanceof MouseDownAction) && 
									!(this.actions.get(i) instanceof MouseUpAction)) {
								
								isClickSequence = false;
								break;
								
							} else if (this.actions.get(i).getType().equals(
									this.actions.get(i - 1).getType())) {
								
								isClickSequence = false;								
								break;
								
							} 
						
					} else {
						
						errorString += " odd sequence ";
						
					}
					
					if (isClickSequence) {
						
						builtAction = new MouseClickGroupAction(actions);
						
					} else {
						
						// Swipe check: every middle action must be MouseDrag and the last must be
						// MouseUp, for example Down, Drag, Drag, Up; a failed swipe leaves
						// builtAction null, which leads to the exception below.
						boolean isSwipeSequence = true;

						for (EventAction event : this.actions) {
							
							EventAction action = event;
							
							if (action == this.actions.get(0))
								continue;
							
							if (action == this.actions.get(this.actions.size() - 1)) {
								
								// last
								if (action.getType().equals(ActionType.MouseUp)) {									
									// ok
								} else {
									isSwipeSequence = false;
									break;
								}
								
							} else {
								
								// mid
								if (action.getType().equals(ActionType.MouseDrag)) {
									// ok
								} else {
									isSwipeSequence = false;
									break;									
								}
							}								
						}

						if (isSwipeSequence)
							builtAction = new MouseSwipeGroupAction(actions);
						
					}
					
					break;
					
				default: 
					
					errorString += "\nAction type: " + this.actions.get(0).getType().name() + " is not applicable";
					break;
					
			}

		} catch(Exception ex) {
			innerException = ex;
		}								
		
		if (builtAction == null) {

			log.debug("Error: atomicActionlist could not be matched to a type of AggregatedAction \nActions list:");
			
			for(EventAction a: this.actions)
				log.debug(a.getType().name());

			throw new UnsupportedOperationException("Error: atomicActionlist could not be matched to a type of AggregatedAction: " + errorString, innerException);
		}

		ActionExecutor.getInstance().enqueue(builtAction);
		log.debug(builtAction.getType().name() + " action was added to the queue");
	}
}
