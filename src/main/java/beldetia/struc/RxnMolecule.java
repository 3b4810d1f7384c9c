package beldetia.struc;

import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reaction: reactant, product and agent molecules and a reaction arrow. Its atoms are those of
 * its components.
 */
public class RxnMolecule extends Molecule {

	/** Reactants (0), products (1) and agents (2). */
	private ArrayList<ArrayList<Molecule>> components = new ArrayList<ArrayList<Molecule>>();
	private MRArrow arrow;

	/**
	 * An empty reaction.
	 */
	public RxnMolecule()
	{
		// The three lists always exist, so the getters can index 0, 1 and 2; clearForImport
		// empties them but keeps them.
		for (int i = 0; i < 3; i++) {
			components.add(new ArrayList<Molecule>());
		}
	}

	/**
	 * Adds m as a reactant (type 0), product (1) or agent (2).
	 */
	public void addComponent(Molecule m, int type)
	{
		// type outside 0..2 throws IndexOutOfBoundsException; m is not checked for being present
		// already.
		components.get(type).add(m);
		m.parent = this;
	}

	/**
	 * The number of reactants.
	 */
	public int getReactantCount()
	{
		return components.get(0).size();
	}

	/**
	 * The i-th reactant.
	 */
	public Molecule getReactant(int i)
	{
		return components.get(0).get(i);
	}

	/**
	 * The number of products.
	 */
	public int getProductCount()
	{
		return components.get(1).size();
	}

	/**
	 * The i-th product.
	 */
	public Molecule getProduct(int i)
	{
		return components.get(1).get(i);
	}

	/**
	 * The number of agents.
	 */
	public int getAgentCount()
	{
		return components.get(2).size();
	}

	/**
	 * The i-th agent.
	 */
	public Molecule getAgent(int i)
	{
		return components.get(2).get(i);
	}

	/**
	 * The steps of a multi-step reaction; null, since a reaction here has one step.
	 */
	public ArrayList<RxnMolecule> getReactionSteps()
	{
		// Always null here, so callers must handle null.
		return null;
	}

	/**
	 * Sets the reaction arrow; its points and type give getReactionArrow and getReactionArrowType.
	 */
	public void setReactionArrow(MRArrow arrow)
	{
		this.arrow = arrow;
	}

	/**
	 * The arrow's tail [0] and head [1], or null without an arrow.
	 */
	public DPoint3[] getReactionArrow()
	{
		if (arrow == null) {
			return null;
		}
		// Point 0 is the tail and point 1 the head, as in MRArrow.
		return new DPoint3[] {new DPoint3(arrow.getPoint(0).getLocation()),
				new DPoint3(arrow.getPoint(1).getLocation())};
	}

	/**
	 * The arrow type: 0 normal, 1 resonance, 2 retrosynthetic, 3 equilibrium.
	 */
	public int getReactionArrowType()
	{
		// Without an arrow the type reads as 0, the same as a normal arrow.
		return arrow == null ? 0 : arrow.getType();
	}

	@Override
	List<Molecule> parts()
	{
		ArrayList<Molecule> l = new ArrayList<Molecule>();
		// Order: reactants, then products, then agents.
		for (ArrayList<Molecule> c : components) {
			l.addAll(c);
		}
		return l;
	}

	@Override
	public void clearForImport(String format)
	{
		super.clearForImport(format);
		for (ArrayList<Molecule> c : components) {
			c.clear();
		}
		arrow = null;
	}

	@Override
	Molecule copy(Map<Object, Object> map) throws CloneNotSupportedException
	{
		RxnMolecule c = (RxnMolecule)super.copy(map);
		c.components = copyAll(components, map);
		// Cloned rather than shared, so setting the type on one reaction's arrow leaves the
		// other's alone.
		c.arrow = arrow == null ? null : (MRArrow)arrow.clone();
		return c;
	}
}
