/*
 * Lists the actions that can run when a result is opened, each with a fixed numeric id and a
 * display string, and converts back from either form. Lookups that find no match return null.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

public enum DefaultAction implements ValueSelectListAdapter.ValueSelectEnum<DefaultAction>
{
	None(0),
	Preview(1),
	Browser(2);
	
	public final int id;
	
	private DefaultAction(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}
	
	public String toString()
	{
		String stringRep;
		
		// Each string matches its constant's name, so toDefaultAction(String) reverses toString
		// exactly.
		switch (this)
		{
		case None:
			stringRep = "None";
			break;
		case Preview:
			stringRep = "Preview";
			break;
		case Browser:
			stringRep = "Browser";
			break;
		default:
			stringRep = super.toString();
			break;
		}
		return stringRep;
	}
	
	/**
	 * Returns null when no constant's string matches, which includes a null argument.
	 */
	public static DefaultAction toDefaultAction(String stringRep)
	{
		DefaultAction value = null;
		
		for (DefaultAction act : DefaultAction.values())
		{
			if (act.toString().equals(stringRep))
			{
				value = act;
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * Ids run from 0 to 2 in declaration order. Any other id gives null.
	 */
	public static DefaultAction toDefaultAction(int id)
	{
		DefaultAction value = null;
		
		for (DefaultAction act : DefaultAction.values())
		{
			if (act.id == id)
			{
				value = act;
				break;
			}
		}
		
		return value;
	}
	
    public static final String DEFAULT_ACTION_KEY = "defaultActionKey";
}
