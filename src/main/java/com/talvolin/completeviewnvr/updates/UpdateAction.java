/*
 * Base for one upgrade step: subclasses get the application object and implement update(), which
 * returns whether the step succeeded.
 */
package com.talvolin.completeviewnvr.updates;

import com.talvolin.completeviewnvr.utils.TouchViewMobile;

public abstract class UpdateAction
{
	protected final TouchViewMobile application;
	
	public UpdateAction(TouchViewMobile application)
	{
		this.application = application;
	}
	
	public abstract boolean update();
}
