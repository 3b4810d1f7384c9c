/*
 * Checks model rules the CDX jobs rely on, on structures built by hand: implicit hydrogen counts,
 * the smallest set of rings, contracting a superatom group, and the inline markup of text runs.
 * chain and bond build the molecules. chain only places atoms, 1.54 apart along x, and each test
 * then adds its bonds, so atom indices follow the order of the atomic numbers given.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The model rules the CDX jobs rest on: implicit hydrogens, rings, superatom contraction and the
 * inline text-run markup.
 */
public class StructureRulesTest {

	/**
	 * Atoms are added in argument order with no bonds, so a[i] is also atom i of m.
	 */
	static MolAtom[] chain(Molecule m, int... atnos)
	{
		MolAtom[] a = new MolAtom[atnos.length];
		for (int i = 0; i < atnos.length; i++) {
			a[i] = new MolAtom(atnos[i]);
			a[i].setXY(1.54 * i, 0);
			m.add(a[i]);
		}
		return a;
	}

	static void bond(Molecule m, MolAtom a1, MolAtom a2, int type)
	{
		MolBond b = new MolBond(a1, a2);
		b.setType(type);
		m.add(b);
	}

	/** Ethanol built atom by atom carries 3, 2 and 1 implicit hydrogens. */
	@Test
	public void implicitHydrogens()
	{
		Molecule m = new Molecule();
		MolAtom[] a = chain(m, 6, 6, 8);
		bond(m, a[0], a[1], 1);
		bond(m, a[1], a[2], 1);
		// Each count is the valence left after the single bonds: carbon 4 - 1 = 3, middle carbon 4
		// - 2 = 2, oxygen 2 - 1 = 1.
		assertEquals(3, a[0].getImplicitHcount());
		assertEquals(2, a[1].getImplicitHcount());
		assertEquals(1, a[2].getImplicitHcount());
	}

	/** Kekule naphthalene: two six-rings sharing atoms 4 and 5, one H on each non-fused carbon. */
	@Test
	public void naphthaleneRingsAndHydrogens()
	{
		Molecule m = new Molecule();
		MolAtom[] a = chain(m, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6);
		// Each triple is {from, to, bond type}. Atoms 0 to 5 form the first ring and 4, 6, 7, 8,
		// 9, 5 the second, so bond 4-5 is shared.
		int[][] bonds = {{0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 5, 2}, {5, 0, 1},
				{4, 6, 1}, {6, 7, 2}, {7, 8, 1}, {8, 9, 2}, {9, 5, 1}};
		for (int[] b : bonds) {
			bond(m, a[b[0]], a[b[1]], b[2]);
		}
		int[][] rings = m.getSSSR();
		assertEquals(2, rings.length);
		Set<Integer> all = new HashSet<Integer>();
		Set<Integer> shared = new HashSet<Integer>();
		for (int[] ring : rings) {
			assertEquals(6, ring.length);
			for (int i : ring) {
				// Set.add returns false for an index already seen, so shared collects the atoms
				// found in both rings.
				if (!all.add(i)) {
					shared.add(i);
				}
			}
		}
		assertEquals(10, all.size());
		assertEquals(Set.of(4, 5), shared);
		for (int i = 0; i < 10; i++) {
			// Fused atoms 4 and 5 each have two single bonds and one double, using all four
			// valences, so they carry no hydrogen.
			assertEquals(i == 4 || i == 5 ? 0 : 1, a[i].getImplicitHcount());
		}
	}

	/** Contracting C-[CH2-OH] shows the superatom, and the bond leaving the group ends at it. */
	@Test
	public void contractSuperatom()
	{
		Molecule m = new Molecule();
		MolAtom[] a = chain(m, 6, 6, 8);
		bond(m, a[0], a[1], 1);
		bond(m, a[1], a[2], 1);
		SuperatomSgroup sg = new SuperatomSgroup(m);
		// a[1] and a[2] join the group; a[0] stays outside and keeps its bond to a[1], the bond
		// that crosses the group's border.
		m.setSgroupParent(a[1], sg, true);
		m.setSgroupParent(a[2], sg, true);
		sg.setSubscript("CH2OH");
		a[1].setAttach(1, sg);
		sg.contract(2);

		SgroupAtom sa = sg.getSuperAtom();
		assertEquals(135, sa.getAtno());
		assertEquals("CH2OH", sa.getSymbol());
		// After contraction the graph holds only a[0] and the superatom, and the one remaining
		// bond now ends at the superatom.
		assertEquals(2, m.getAtomCount());
		assertEquals(1, m.getBondCount());
		assertTrue(m.getAtom(0) == sa || m.getAtom(1) == sa);
		assertTrue(m.getAtom(0) == a[0] || m.getAtom(1) == a[0]);
		assertEquals(1, a[0].getBondCount());
		assertSame(sa, a[0].getBond(0).getOtherAtom(a[0]));
		assertEquals(2, sg.getSgroupGraph().getAtomCount());
	}

	/** Inline markup: bold red "AB", then a non-bold subscript "2" in the same font and colour. */
	@Test
	public void textRunMarkup()
	{
		MTextBox tb = new MTextBox();
		// Each brace block sets attributes for the text after it. The second block turns bold off
		// and sets subscript level -1, while font and colour carry over, so "2" starts a new
		// section at position 2.
		tb.setAttribute("text", "{bold,font=Arial,size=8.0,fg=#ff0000}AB{nobold,subL=-1}2");
		assertEquals("AB2", tb.getText());
		MTextDocument td = tb.getTextDocument();
		assertEquals("AB2", td.getPlainText());
		assertEquals(2, td.getSectionCount());
		MTextDocument.Section s0 = td.getSection(0);
		MTextDocument.Section s1 = td.getSection(1);
		assertEquals(0, s0.getPosition());
		assertEquals(2, s1.getPosition());
		MFont f0 = td.getAttrFont(s0.getAttributes());
		assertTrue(f0.isBold());
		assertEquals("Arial", f0.getFamily());
		assertEquals(8.0, f0.getSizeDouble(), 1e-9);
		assertEquals(Color.RED, s0.getAttributes().getForeground());
		assertEquals(0, s0.getAttributes().getSubLevel());
		MFont f1 = td.getAttrFont(s1.getAttributes());
		assertFalse(f1.isBold());
		assertEquals("Arial", f1.getFamily());
		assertEquals(Color.RED, s1.getAttributes().getForeground());
		assertEquals(-1, s1.getAttributes().getSubLevel());
	}
}
