package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;
import java.util.Set;

/**
 * Node of a tree kept as linked siblings (prev/right) plus a first-child pointer and a parent
 * link; properties live in a map whose String keys are stored trimmed and lower-cased.
 */
public class CDXObject
{
	private CDXObject prev, right, firstChild;
	/**
	 * Set only through setFirstChild, so it stays true even if the child is later set to null.
	 */
	private boolean hasChild;
	private CDXObject parent;

	private int type;
	private HashMap prop;
	private int id;

	//--------------------------------------------------------------------------------------
	// CONSTRUCTORS
	//--------------------------------------------------------------------------------------

	// create new empty CDX object
	public CDXObject()
	{
		prev = null;
		right = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		type = 0;
		prop = new HashMap();
		// -1 marks an object that has not been given an ID.
		id = -1;
	}

	// create new CDX object with given type
	public CDXObject (int Type)
	{
		prev = null;
		right = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		type = Type;
		prop = new HashMap();
		id = -1;
	}

	// create new CDX object with given type
	// set object to right side of previous object
	public CDXObject (int Type, CDXObject PrevObj)
	{
		// Only the back link is set here; the caller must still call setNext on PrevObj to
		// complete the pair.
		prev = PrevObj;
		right = null;
		firstChild = null;
		hasChild = false;
		parent = null;
		type = Type;
		prop = new HashMap();
		id = -1;
	}

	//--------------------------------------------------------------------------------------
	// Misc functions
	//--------------------------------------------------------------------------------------

	// get ID of the CDX object
	public String ID()
	{
		return Integer.toString(id);
	}

	// set ID of the CDX object
	public void ID(int i)
	{
		id = i;
	}

	//getID -- returns integer ID of CDXObject
	public int getID() {
		return id;
	}

	//setID -- sets the ID of CDXObject;
	public void setID(int i) {
		ID(i);
	}

	// right-side CDX object
	public CDXObject Next()
	{
		return right;
	}

	//previous object (left-side)
	public CDXObject Prev()
	{
		return prev;
	}

	//set right side object
	public void setNext(CDXObject o)
	{
		right = o;
	}

	//set previous CDX Object
	public void setPrev(CDXObject p)
	{
		prev = p;
	}

	//set first child of CDXObject
	public void setFirstChild(CDXObject o)
	{
		hasChild = true; //indicate to the object that it has child(ren)
		firstChild = o;
	}

	public CDXObject firstChild()
	{
		return firstChild;
	}

	public boolean hasChild()
	{
		return hasChild;
	}

	// get parent object
	public CDXObject Parent()
	{
		return (parent);
	}

	// set parent object
	public void setParent(CDXObject p)
	{
		parent = p;
	}

	//set the type of the CDX Object
	public void setType(int t)
	{
		type = t;
	}

	// get the type of the CDX object
	public int Type()
	{
		return (type);
	}

	// get Property of CDX object
	public Object Prop(Object p)
	{
		return (Property(p));
	}

	// get Property of CDX object
	public Object getProperty(Object p)
	{
		// Same result as Property, since Property also returns null for a missing key.
		if (hasProp(p)) {
			return (Property(p));
		} else {
			return null;
		}
	}

	// get property of CDX object
	public Object Property(Object p)
	{
		// String keys are normalised the same way as in setProperty, so "Text", " text " and
		// "TEXT" all find the same entry.
		if (p instanceof String) {
			String s = (String) p;
			if (prop.containsKey(s.trim().toLowerCase())) {
				return (prop.get(s.trim().toLowerCase()));
			} else {
				return null;
			}
		} else {
			if (prop.containsKey(p)) {
				return (prop.get(p));
			} else {
				return null;
			}
		}
	}

	// object has property
	public boolean hasProp(Object p)
	{
		if (p instanceof String) {
			String s = (String) p;
			if (prop.containsKey(s.trim().toLowerCase())) {
				return (true);
			} else {
				return false;
			}
		} else {
			if (prop.containsKey(p)) {
				return (true);
			} else {
				return false;
			}
		}
	}

	// Set Property of CDX Object (can overwrite)
	public void setProperty(Object prop, Object value)
	{
		// Non-String keys are stored as given and are matched by equals, with no case folding.
		if (prop instanceof String) {
			String s = (String) prop;
			this.prop.put(s.trim().toLowerCase(), value);
		} else {
			this.prop.put(prop, value);
		}
	}

	// Append Property to CDXml object
	public void appendProperty(Object prop, String value)
	{
		// The stored value is cast to String, so appending to a key that holds a non-String value
		// throws ClassCastException; a missing key simply starts with value.
		if (hasProp(prop)) {
			String p = (String) getProperty(prop);
			setProperty(prop, p + value);
		} else {
			setProperty(prop, value);
		}
	}

	//write the type, ID and properties of the CDX Object to a string (mainly for debug purposes)
	@Override
	public String toString()
	{
		String s = "";
		if (parent != null) {
			s = s + "Type: " + Integer.toHexString(type) + " Id: " + id + " Parent: " + Integer.toHexString(parent.type) + "\n";
		} else {
			// Without a parent the type is printed in decimal and the id is left out, unlike the
			// hex form above.
			s = s + "Type: " + type + " Parent: null" + "\n";
		}

		Set k = prop.keySet();
		Object[] keys = k.toArray();
		for (int i = 0; i < prop.size(); i++) {
			s = s + keys[i] + ": " + prop.get(keys[i]) + " ";
		}

		s = s + "\n";
		return s;
	}

}
