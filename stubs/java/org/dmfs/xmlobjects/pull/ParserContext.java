// Stand-in for the dmfs xml object pull parser/serializer (org.dmfs.xmlobjects), members called by the app only.
package org.dmfs.xmlobjects.pull;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries parser-wide values to the builders, and one state object per element being built.
 */
public class ParserContext
{
	private final List<Object> states = new ArrayList<>();

	/**
	 * Sets the state of the element being built; it is dropped when that element is finished.
	 */
	public void setState(Object state)
	{
		states.set(states.size() - 1, state);
	}

	public Object getState()
	{
		return states.get(states.size() - 1);
	}

	void enter()
	{
		states.add(null);
	}

	void leave()
	{
		states.remove(states.size() - 1);
	}
}
