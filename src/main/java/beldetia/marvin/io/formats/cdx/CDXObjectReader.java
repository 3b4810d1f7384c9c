/*
 * Builds a molecule document from a tree of CDXObject nodes that describe a chemical drawing,
 * covering atoms, bonds, abbreviations, R-groups, reactions, bracketed groups, shapes, text and
 * TLC plates. readMol reads document settings and then makes two passes over the pages. The
 * preprocessing pass registers objects by ID, counts arrows, reads reaction steps and
 * alternative-group boxes, and marks fragments that are only labels. The main pass converts each
 * fragment's nodes before its bonds and sends fragments into R-group members, reaction components
 * or the root molecule, while fields carry the state both passes share, chiefly the id map. Atom
 * maps, bracket S-groups and R-group layout are applied last.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.common.util.IntVector;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolFormatException;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Per-read state lives in instance fields that readMol fills and does not reset at its start, so a
 * second document read with the same instance starts from the first one's state.
 */
public class CDXObjectReader implements CDXConstants {
    /**
     * Maps an alternative-group ID to one string "name left top right bottom", for example "R1 0 0
     * 100 100", with the box in raw file units. isInRgroup tests fragment boxes against these
     * entries, and processNode reads the names to pick the next free R-group number.
     */
    private HashMap<String, Object> altgr = new HashMap<String, Object>();
    /**
     * IDs of the fragments or groups that the first reaction step lists as reactants.
     * processFragment and processGroup send matching objects into reactant components. The field
     * stays null until a step lists any.
     */
    private IntVector reactants = null;
    /**
     * IDs of the fragments or groups listed as products, used the same way as reactants but for
     * product components.
     */
    private IntVector products = null;
    /**
     * Parallel arrays where entry i pairs reactant atom ID atomMapR[i] with product atom ID
     * atomMapP[i]. readMol gives both atoms map number i + 1.
     */
    private int[] atomMapR = null;
    private int[] atomMapP = null;
    /**
     * When true, arrows stay plain graphics and no reaction is built. It is set by a second arrow
     * line, by a second step with reactants, or by a reaction whose listed members are all removed
     * as non-chemical fragments.
     */
    private boolean grapArrows = false;
    /**
     * Counts the reaction steps read. readMol chooses reaction mode when exactly one step was
     * found.
     */
    private int stepNum = 0;
    /**
     * Number of lines with an arrow head found while preprocessing. A single arrow can also
     * trigger reaction mode when there are no steps.
     */
    private int arrowNum = 0;
    /**
     * Number of bracketed groups registered so far; slots below this index in sgANum and
     * bracketedGroup are filled.
     */
    private int sgNumber = 0;
    /**
     * Start with room for 100; processBracketedGroup doubles both arrays when they are full.
     */
    private int[] sgANum = new int[100];
    /**
     * Bracketed group objects, kept parallel to sgANum, which holds each group's count of
     * bracketed IDs. readMol sorts both arrays together before it creates S-groups.
     */
    private CDXObject[] bracketedGroup = new CDXObject[100];
    /**
     * Central lookup by ID string. Preprocessing stores groups and fragments here, and the main
     * pass stores the atom, bond or central atom made for each node and bond. Connection-point IDs
     * alias the atom they bond to. Bonds, brackets, atom maps and attachments all resolve
     * references through this map, so an object must be processed before anything that refers to
     * it.
     */
    private HashMap<String, Object> id = new HashMap<String, Object>();
    /**
     * Scale from file units to output units, computed as 1.54 divided by the file's bond length,
     * so one standard bond becomes 1.54 long. readMol sets it before any coordinate is converted.
     */
    private double cdxUnitsToMarvin;
    /**
     * Document line width in file units. Arrow head widths are derived from it.
     */
    private double lineWidth = 0;
    /**
     * Set when an anonymous alternative group created R-group members, which makes readMol lay out
     * the R-groups at the end.
     */
    private boolean cleanFrags = false;
    /**
     * Palette indexed by the color IDs found in the file. Shapes and text runs look their colors
     * up here, and index 3 serves as the default shape color.
     */
    private Color[] color = null;
    /**
     * Font objects by ID, read from the font table. processText takes the font name from here and
     * falls back to SansSerif.
     */
    private HashMap<String, CDXObject> fonts = new HashMap<String, CDXObject>();
    /**
     * Every graphic met during preprocessing, stored by ID. Brackets are found here through their
     * GraphicID.
     */
    private HashMap<String, CDXObject> graphics = new HashMap<String, CDXObject>();
    /**
     * Connection-point nodes met outside super-atom groups, stored by ID, each carrying
     * ConnectionPointOrder. processFragment turns them into R-group attachment points and then
     * empties the map.
     */
    private Map<String, CDXObject> connectionPoints = new HashMap<String, CDXObject>();
    /**
     * IDs of the graphics that reaction steps list as their arrows. processGraphic turns a listed
     * line into the reaction arrow.
     */
    Vector<String> reactionArrows;
    /**
     * True when the root has FromCDX. In that case fonts and colors come from root properties,
     * text sizes are divided by 20, and text runs are cut out of the full string at their
     * charstart offsets.
     */
    private boolean fromCDX = false;
    /**
     * readMol needs this count to be nonzero before it treats a single arrow without steps as a
     * reaction.
     */
    private int realFragCount; // fragments that are not just a wrapper around a single label node



    /**
     * Registers a group by ID and walks its children. Nested groups recurse, graphics are
     * recorded, alternative groups are preprocessed and step children are read as reaction steps.
     * Fragment children, the type preprocessPage passes to preprocessFragment, are not visited
     * from here, so they are neither counted nor marked.
     */
    private void preprocessGroup(CDXObject g, Molecule mol, double xShift, double yShift) throws MolFormatException {
        id.put(g.ID(), g);
        CDXObject curr = g.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32770:
                    preprocessGroup(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32775:
                    preprocessGraphic(curr, mol);
                    curr = curr.Next();
                    break;
                case 32778:
                    preprocessAltGroup(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32782:
                    processStep(curr, mol);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }
    }

    /**
     * Registers a fragment by ID, recurses into nested fragments and groups, records graphics, and
     * counts all its children. A fragment that is not directly inside a node, has exactly two
     * children, and has as its first child a node of type Fragment, Nickname, ElementList or
     * Unspecified gets CXN_InterpretChemically False, so processFragment later draws only its
     * label text. Every other fragment adds to realFragCount.
     */
    private void preprocessFragment(CDXObject fr, Molecule mol, double xShift, double yShift) throws MolFormatException {
        id.put(fr.ID(), fr);

        CDXObject curr = fr.firstChild();
        int childCount = 0;
        while (curr != null) {
            childCount++;
            switch (curr.Type()) {
                case 32775:
                    preprocessGraphic(curr, mol);
                    curr = curr.Next();
                    break;
                case 32771:
                    preprocessFragment(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32770:
                    preprocessGroup(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }
        boolean real = true;

        // The parent check uses the node type that processFragment passes to processNode, so
        // fragments nested inside a node are never marked. Example: a page fragment whose children
        // are [node with NodeType Nickname, one other child] has childCount 2 and is marked, while
        // the same node inside a three-child fragment is not.
        if (fr.Parent().Type() != 32772 && childCount == 2) {
            curr = fr.firstChild();
            if (curr.Type() == 32772) {
                String type = (String)curr.getProperty("NodeType");
                if ("Fragment".equals(type) || "Nickname".equals(type)
                        || "ElementList".equals(type) || "Unspecified".equals(type))
                {
                    fr.setProperty("CXN_InterpretChemically", "False");
                    real = false;
                }
            }
        }
        if (real) {
            realFragCount++;
        }
    }

    /**
     * Records an alternative group by storing the Text of its first text child together with its
     * BoundingBox in altgr under the group's ID, and then preprocesses nested groups. The stored
     * name, for example "R2", later supplies the R-group number for fragments that fall inside the
     * box.
     */
    private void preprocessAltGroup(CDXObject altg, Molecule m, double xShift, double yShift) throws MolFormatException {
        String bb = (String)altg.getProperty("BoundingBox");
        CDXObject text = altg.firstChild();
        while (text != null) {
            if (text.Type() == 32774) {
                break;
            }
            text = text.Next();
        }
        String rgname = (String)text.getProperty("Text");
        altgr.put(altg.ID(), rgname+" "+ bb);

        CDXObject curr = altg.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32770:
                    preprocessGroup(curr, m, xShift, yShift);
                    break;
            }

            curr = curr.Next();
        }

    }

    /**
     * Records each graphic by ID for bracket lookup and counts lines with an arrow head. Once a
     * second arrow is counted, grapArrows switches on, so a drawing with several arrows is read as
     * plain graphics rather than as one reaction.
     */
    private void preprocessGraphic(CDXObject curr, Molecule mol) {
        graphics.put(curr.ID(), curr);
        String grType = (String)curr.getProperty("GraphicType");
        if (grType.equals("Line")) {
            String tmp = (String)curr.getProperty("ArrowType");
            // A line with no ArrowType is a plain line, as processGraphic draws it.
            if (tmp != null && (tmp.equals("FullHead") || tmp.equals("HalfHead")
                    || tmp.equals("Hollow") || tmp.equals("Resonance")
                    || tmp.equals("Equilibrium") || tmp.equals("RetroSynthetic")))
            {
                arrowNum++;
                if (arrowNum > 1) {
                    grapArrows = true;
                }
            }
        }
    }

    /**
     * Converts one file coordinate by scaling it with cdxUnitsToMarvin and adding the shift of the
     * enclosing table cell. Callers pass y values negated so that the output y axis points up.
     * Example: with the default bond length 1966080, d = 983040 and shift 2 give 2 + 0.77 = 2.77.
     */
    private double addCoord(double d, double shift) {
        return shift + d*cdxUnitsToMarvin;
    }

    /**
     * Creates a bond between the atoms its B and E IDs resolve to, then derives its type and flags
     * from Order, Display, Topology, RxnParticipation and BS. It relies on processFragment having
     * processed every node of the fragment first. Unresolvable ends raise MolFormatException. A
     * bond whose ends resolve to the same atom is skipped; this is the case for the bond linking
     * an external connection point to its atom, because the point's ID aliases that atom.
     */
    private void processBond(CDXObject bond, Molecule mol, boolean inSgroup) throws MolFormatException {
        Object o1 = id.get(bond.getProperty("B"));
        Object o2 = id.get(bond.getProperty("E"));
        // A connection point's alias is null when its partner node came later in the child list.
        // The fragment's connection points are therefore scanned again now that all of its nodes
        // exist.
        if (o1 == null || o2 == null) {
            readAgaintExternalConnectionPoints(bond.Parent(), inSgroup);
            o1 = id.get(bond.getProperty("B"));
            o2 = id.get(bond.getProperty("E"));
        }
        if (o1 == null || o2 == null) {
            throw new MolFormatException("Error in file. Can't read bond "+bond.getID());
        }
        if (o1 == o2) {
            return;
        }
        MolAtom ma1 = null;
        MolAtom ma2 = null;
        if (o1 instanceof MolAtom) {
            ma1 = (MolAtom)o1;
        }
        if (o2 instanceof MolAtom) {
            ma2 = (MolAtom)o2;
        }
        MolBond mb = new MolBond(ma1, ma2);
        mol.add(mb);

        if (bond.hasProp("Order")) {
            String tmp = (String)bond.getProperty("Order");
            try {
                // Order is either one number or a space-separated list. A single value is used as
                // it is, while a list is summed and multiplied by 10. A fractional result is
                // multiplied by 10 once more so the switch sees integers: "1.5" gives 15, "2.5"
                // gives 25, and the list "1 2" gives 3 * 10 = 30.
                String[] ordarr = tmp.split(" ");
                double order = 0;
                if (ordarr.length == 1) {
                    order = Double.parseDouble(tmp);
                } else {
                    for (int i=0; i<ordarr.length; i++) {
                        order += Double.parseDouble(ordarr[i]);
                    }
                    order *= 10;
                }
                int o = (int)order;
                if (o != order) {
                    order *= 10;
                    o = (int)order;
                }
                switch (o) {
                    case 1:
                        mb.setType(1);
                        break;
                    case 2:
                        mb.setType(2);
                        break;
                    case 3:
                        mb.setType(3);
                        break;
                    case 15:
                        mb.setType(4);
                        // For order 15, type 4 becomes type 5 when Display2 is Dash but Display is
                        // not Dash.
                        if (bond.hasProp("Display2") && bond.getProperty("Display2").equals("Dash")) {
                            String d1 = (String) bond.getProperty("Display");
                            if (d1 == null || !d1.equals("Dash")) {
                                mb.setType(5);
                            }
                        }
                        break;
                    case 25:
                        mb.setType(6);
                        break;
                    case 30:
                        mb.setType(5);
                        break;
                    case 35:
                        mb.setType(7);
                        break;
                    default:
                        mb.setType(0);
                }

            } catch (NumberFormatException e) {
                // Non-numeric orders land here: dative, ionic, hydrogen and threecenter all give
                // type 9, and anything else gives type 0.
                if (tmp.equals("dative")) {
                    mb.setType(9);
                } else if (tmp.equals("ionic")) {
                    mb.setType(9);
                } else if (tmp.equals("hydrogen")) {
                    mb.setType(9);
                } else if (tmp.equals("threecenter")) {
                    mb.setType(9);
                } else {
                    mb.setType(0);
                }
            }
        } else {
            // A bond with no Order property is single.
            mb.setType(1);
        }

        // Display styles apply to type 1 bonds only, plus Wavy on type 2 bonds. Each End variant
        // sets the same value as its Begin form and also calls swap() on the bond. Dot turns the
        // bond into type 0.
        if (mb.getType() == 1 && bond.hasProp("Display")) {
            String dispType = (String)bond.getProperty("Display");
            // Any display name containing Hollow is treated like WedgeBegin.
            if (dispType.equals("WedgeBegin") || dispType.indexOf("Hollow") > -1) {
                mb.setFlags(16, 48);
            } else if (dispType.equals("WedgeEnd")) {
                mb.setFlags(16, 48);
                mb.swap();
            } else if (dispType.equals("Bold")) {
                mb.setFlags(1073741824, 1073741824);
            } else if (dispType.equals("WedgedHashBegin")) {
                mb.setFlags(32, 48);
            } else if (dispType.equals("WedgedHashEnd")) {
                mb.setFlags(32, 48);
                mb.swap();
            } else if (dispType.equals("Hash") || dispType.equals("Dash")) {
                // Hash and Dash set the sign bit, Integer.MIN_VALUE, under a mask of that same
                // bit.
                mb.setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
            } else if (dispType.indexOf("Wavy") > -1) {
                mb.setFlags(48, 48);
            }
            else if (dispType.equals("Dot")) {
                mb.setType(0);
            }
        } else if (mb.getType() == 2 && bond.hasProp("Display")) {
            String dispType = (String)bond.getProperty("Display");
            if (dispType.equals("Wavy")) {
                mb.setFlags(192, 448);
            }
        }
        // Topology values are set under mask 3072: Chain gives 2048 and Ring gives 1024, while
        // RingOrChain sets nothing.
        if (bond.hasProp("Topology")) {
            String top = (String)bond.getProperty("Topology");
            if (top.equalsIgnoreCase("Chain")) {
                mb.setFlags(2048, 3072);
            }
            else if (top.equalsIgnoreCase("Ring")) {
                mb.setFlags(1024, 3072);
            }
            else if (top.equalsIgnoreCase("RingOrChain")) {

            }
        }
        // RxnParticipation values are multiples of 4096, running from 4096 to 28672 in the order
        // the branches list them, all under mask 61440.
        if (bond.hasProp("RxnParticipation")) {
            String rxn = (String)bond.getProperty("RxnParticipation");
            if (rxn.equals("ReactionCenter")) {
                mb.setFlags(4096, 61440);
            } else if (rxn.equals("MakeOrBreak")) {
                mb.setFlags(8192, 61440);
            } else if (rxn.equals("ChangeType")) {
                mb.setFlags(12288, 61440);
            } else if (rxn.equals("MakeAndChange")) {
                mb.setFlags(16384, 61440);
            } else if (rxn.equals("NotReactionCenter")) {
                mb.setFlags(20480, 61440);
            } else if (rxn.equals("NoChange")) {
                mb.setFlags(24576, 61440);
            } else if (rxn.equals("Unmapped")) {
                mb.setFlags(28672, 61440);
            }
        }
        // BS uses mask 448, which is the mask the Wavy double bond uses above, and it runs after
        // that step. Z gives 64, E gives 128, and N sets nothing.
        if (bond.hasProp("BS")) {
            String bs = (String)bond.getProperty("BS");
            if (bs.equals("Z")) {
                mb.setFlags(64, 448);
            } else if (bs.equals("E")) {
                mb.setFlags(128, 448);
            } else if (bs.equals("N")) {

            }
        }
        // The bond is registered by ID so that bracket crossing bonds and BondOrdering can find
        // it.
        id.put(bond.ID(), mb);
    }

    /**
     * Resolves every ExternalConnectionPoint node of a fragment. For each bond in the same
     * fragment with the point at one end, the point's ID is mapped to whatever the other end maps
     * to. Outside super-atom groups it also stores the bond's order, "1" when missing, on the node
     * and records the node in connectionPoints. processNode does the same when it meets the node;
     * this rescan lets processBond recover aliases that were null because the partner node did not
     * exist yet.
     */
    private void readAgaintExternalConnectionPoints(CDXObject fragment, boolean inSgroup) {
        CDXObject node = fragment.firstChild();
        while (node != null) {
            if (node.Type() != 32772) {
                node = node.Next();
                continue;
            }
            if (!node.hasProp("NodeType")) {
                node = node.Next();
                continue;
            }
            String type = (String)node.getProperty("NodeType");
            if (!type.equals("ExternalConnectionPoint")) {
                node = node.Next();
                continue;
            }
            // Bonds are searched only among the fragment's own children. When a point has several
            // bonds, the last one in child order decides both the alias and the order.
            CDXObject bond = fragment.firstChild();
            while (bond != null) {
                if (bond.Type() == 32773) {
                    if (bond.getProperty("B").equals(node.ID())) {
                        id.put(node.ID(), id.get(bond.getProperty("E")));
                        if (!inSgroup) {
                            String order = (String)bond.getProperty("Order");
                            if (order == null) {
                                order = "1";
                            }
                            node.setProperty("ConnectionPointOrder", order);
                            connectionPoints.put(node.ID(), node);
                        }
                    } else if (bond.getProperty("E").equals(node.ID())) {
                        id.put(node.ID(), id.get(bond.getProperty("B")));
                        if (!inSgroup) {
                            String order = (String)bond.getProperty("Order");
                            if (order == null) {
                                order = "1";
                            }
                            node.setProperty("ConnectionPointOrder", order);
                            connectionPoints.put(node.ID(), node);
                        }
                    }
                }
                bond = bond.Next();
            }
            node = node.Next();
        }
    }

    /**
     * Turns one graphic into document content. Lines become polylines or the reaction arrow,
     * rectangles and ovals become shapes, symbols set stereo or lone pairs, and arcs become curved
     * polylines. Brackets are left for postprocessBracketedGroup. Objects go to the molecule's
     * document, which is created when missing, and all coordinates pass through addCoord with y
     * negated.
     */
    private void processGraphic(CDXObject grap, Molecule molecule, double xShift, double yShift) {
        RgMolecule rg = null;
        RxnMolecule mol = null;
        MDocument mdoc = null;
        // For a reaction, the reaction molecule is kept so that a line can become its arrow.
        if (molecule instanceof RgMolecule) {
            rg = (RgMolecule)molecule;
            mol = (RxnMolecule)rg.getRoot();
            mdoc = mol.getDocument();
        } else if (molecule instanceof RxnMolecule) {
            mol = (RxnMolecule)molecule;
            mdoc = mol.getDocument();
        } else {
            mdoc = molecule.getDocument();
        }
        if (mdoc == null) {
            mdoc = new MDocument(molecule);
        }
        String grType = (String)grap.getProperty("GraphicType");
        if (grType == null) {
            grType = "Undefined";
        }
        if (grType.equals("Line")) {
            // A line's BoundingBox holds its two endpoints rather than a box: the first pair
            // becomes the end and the second the begin. Two objects are built for each line: the
            // polyline is drawn, and the MRArrow is used only when the line becomes the reaction
            // arrow.
            String tmp = (String)grap.getProperty("BoundingBox");
            String[] tarr = tmp.split(" ");
            MPoint end = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift),
                                                addCoord(-Double.parseDouble(tarr[1]), yShift));
            MPoint begin = new MPoint(addCoord(Double.parseDouble(tarr[2]), xShift),
                                                addCoord(-Double.parseDouble(tarr[3]), yShift));
            MPolyline line = new MPolyline(begin, end);
            MRArrow newArrow = new MRArrow(begin, end);

            tmp = (String)grap.getProperty("ArrowType");
            // Arrow kinds get their heads here. Every line is added, or turned into the reaction
            // arrow, further down.
            if (tmp == null || tmp.equals("NoHead")) {
                // a plain line has no heads
            } else if (tmp.equals("FullHead") || tmp.equals("HalfHead") ||
                        tmp.equals("Hollow")) {
                newArrow.setType(0);
                line.setArrow(true);
                line.setArrowLength(MPolyline.HEAD, 0.6);
                line.setArrowWidth(MPolyline.HEAD, 0.4);
            } else if (tmp.equals("Resonance")) {
                newArrow.setType(1);
                line.setArrow(true);
                line.setArrowLength(MPolyline.HEAD, 0.6);
                line.setArrowWidth(MPolyline.HEAD, 0.4);
                line.setArrowLength(MPolyline.TAIL, 0.6);
                line.setArrowWidth(MPolyline.TAIL, 0.4);
                line.setAttribute("tailFlags", "1");
            } else if (tmp.equals("Equilibrium")) {
                newArrow.setType(3);
                line.setArrow(true);
                line.setArrowLength(MPolyline.HEAD, 0.6);
                line.setArrowWidth(MPolyline.HEAD, 0.4);
                line.setArrowLength(MPolyline.TAIL, 0.6);
                line.setArrowWidth(MPolyline.TAIL, 0.4);
                line.setAttribute("tailFlags", "1");
            } else if (tmp.equals("RetroSynthetic")) {
                newArrow.setType(2);
                line.setArrow(true);
                line.setArrowLength(MPolyline.HEAD, 0.6);
                line.setArrowWidth(MPolyline.HEAD, 0.4);
            }
            // Head width is lineWidth scaled by HeadSize/100, or by 10 when HeadSize is missing,
            // and the head length is 0.8 in both cases. Example: lineWidth 1 with HeadSize 1000
            // gives 10 file units before scaling, the same as the default.
            tmp = (String)grap.getProperty("HeadSize");
            if (tmp == null) {
                newArrow.setArrowWidth(MPolyline.HEAD, addCoord(lineWidth*10, 0));
                newArrow.setArrowLength(MPolyline.HEAD, 0.8);
            } else {
                newArrow.setArrowWidth(MPolyline.HEAD, addCoord(lineWidth*Double.parseDouble(tmp)/100, 0));
                newArrow.setArrowLength(MPolyline.HEAD, 0.8);
            }

            // A line becomes the reaction arrow only when a step was read, that step listed this
            // graphic among its arrows, and arrows are not kept as graphics; otherwise it is drawn
            // as a polyline. A single arrow with no step is therefore drawn as a polyline even
            // after readMol has chosen reaction mode.
            if (stepNum != 0 && reactionArrows != null && !grapArrows && reactionArrows.contains(grap.ID())) {
                if (!grapArrows)
                    mol.setReactionArrow(newArrow);
            } else {
                mdoc.addObject(line);
            }

        }
        else if (grType.equals("Bracket")) {
            // brackets are added with their bracketed groups
        }
        else if (grType.equals("Rectangle")) {
            // RectangleType combines several words. RoundEdge selects a rounded rectangle with
            // corner radius 0.3, Filled fills with the outline color, and Bold sets thickness 0.2.
            // Without a color property the outline keeps its default, but a Filled rectangle is
            // still filled with palette entry 3.
            String tmp = (String)grap.getProperty("BoundingBox");
            String[] tarr = tmp.split(" ");
            String rectType = (String)grap.getProperty("RectangleType");
            if (rectType == null) {
                rectType = "Plain";
            }
            MPoint topleft = new MPoint(addCoord(Double.parseDouble(tarr[0]),
                               xShift), addCoord(-Double.parseDouble(tarr[1]), yShift));
            MPoint bottomright = new MPoint(addCoord(Double.parseDouble(tarr[2]),
                               xShift), addCoord(-Double.parseDouble(tarr[3]), yShift));
            // The center is the midpoint of the two box corners and serves as the anchor for the
            // 3D axes read by getCornerPoints.
            MPoint center = new MPoint((topleft.getLocation().x+bottomright.getLocation().x)/2,
                                (topleft.getLocation().y+bottomright.getLocation().y)/2);
            MObject o;
            if (rectType.indexOf("RoundEdge") > -1) {
                o = new MRoundedRectangle();
                MRoundedRectangle mrr = (MRoundedRectangle)o;
                mrr.setCornersRadius(0.3, 0.3);
            } else {
                o = new MRectangle();
            }

            // When the graphic stores 3D axes, the four computed corners replace the box, which
            // keeps the shape's rotation; otherwise the two box corners are used.
            MPoint[] p = getCornerPoints(grap, center, xShift, yShift);
            if (p != null) {
                ((MRectangle)o).setPoints(p);
            } else {
                ((MRectangle)o).setCorners(topleft, bottomright);
            }
            String col = (String)grap.getProperty("color");
            int colorId = 3;
            if (col != null) {
                colorId = Integer.parseInt(col);
                ((MRectangle)o).setColor(color[colorId]);
            }
            if (rectType.indexOf("Filled") > -1) {
                ((MRectangle)o).setBackground(color[colorId]);
            } else {
                // A shape that is not filled takes its background only from bgcolor.
                String bgcol = (String)grap.getProperty("bgcolor");
                if (bgcol != null) {
                    int bgColorId = Integer.parseInt(bgcol);
                    ((MRectangle)o).setBackground(color[bgColorId]);
                }
            }
            if (rectType.indexOf("Bold") > -1) {
                ((MRectangle)o).setThickness(0.2);
            }
            mdoc.addObject(o);
        }
        else if (grType.equals("Oval")) {
            // An oval's BoundingBox holds a point on the rim first and the center second. Circles,
            // and ovals without 3D axes, become the square around a circle whose radius is the
            // rim-to-center distance. Example: rim (0,0) and center (3,4) give radius 5 and
            // corners (-2,9) and (8,-1).
            String tmp = (String)grap.getProperty("BoundingBox");
            String[] tarr = tmp.split(" ");
            MPoint semi = new MPoint(addCoord(Double.parseDouble(tarr[0]),
                          xShift), addCoord(-Double.parseDouble(tarr[1]), yShift));
            MPoint center = new MPoint(addCoord(Double.parseDouble(tarr[2]),
                          xShift), addCoord(-Double.parseDouble(tarr[3]), yShift));
            MEllipse me = new MEllipse();
            String eType = (String)grap.getProperty("OvalType");
            if (eType == null) {
                eType = "";
            }
            MPoint[] mp = getCornerPoints(grap, center, xShift, yShift);
            if (eType.indexOf("Circle") > -1 || mp == null) {
                double rX = center.getLocation().x - semi.getLocation().x;
                double rY = center.getLocation().y - semi.getLocation().y;
                double rZ = center.getLocation().z - semi.getLocation().z;
                double rLength = Math.sqrt(Math.pow(rZ, 2) + Math.pow(rX, 2) + Math.pow(rY, 2));
                double top = center.getLocation().y + rLength;
                double left = center.getLocation().x - rLength;
                double bottom = center.getLocation().y - rLength;
                double right = center.getLocation().x + rLength;
                me.setCorners(new MPoint(left, top), new MPoint(right, bottom));
            } else {
                me.setPoints(mp);
            }

            String col = (String)grap.getProperty("color");
            int colorId = 3;
            if (col != null) {
                colorId = Integer.parseInt(col);
                me.setColor(color[colorId]);
            }
            if (eType != null && eType.indexOf("Filled") > -1) {
                me.setBackground(color[colorId]);
            } else {
                String bgcol = (String)grap.getProperty("bgcolor");
                if (bgcol != null) {
                    int bgColorId = Integer.parseInt(bgcol);
                    me.setBackground(color[bgColorId]);
                }
            }
            if (eType.indexOf("Bold") > -1) {
                me.setThickness(0.2);
            }
            // An oval whose corners all lie within rings of the molecule is dropped, so circles
            // drawn inside rings are not added as shapes.
            MPoint[] points = me.getPoints();

            if (!isInARing(points, molecule)) {
                mdoc.addObject(me);
            }
        }
        else if (grType.equals("Symbol")) {
            // Symbols default to LonePair. Absolute marks the molecule as absolute stereo, and
            // Relative changes nothing. A lone pair adds one to the electron property of the atom
            // named by its represent object, and that atom must already be registered in id.
            String sType = (String)grap.getProperty("SymbolType");
            if (sType == null)
                sType = "LonePair";
            if (sType.equals("Absolute")) {
                molecule.setAbsStereo(true);
            } else if (sType.equals("Relative")) {
                // nothing to set for relative stereo
            } else if (sType.equals("LonePair")) {
                CDXObject repr = (CDXObject)grap.getProperty("represent");
                if (repr != null) {
                    int attribute = Integer.parseInt((String)repr.getProperty("attribute"));
                    switch (attribute) {
                        case 1058: // lone pair electrons
                            MolAtom ma = (MolAtom)id.get(repr.getProperty("object"));
                            int lp = ma.getElectronProp();
                            ma.setElectronProp(++lp);
                            break;
                    }
                }
            }
        }
        else if (grType.equals("Arc")) {
            // When SupersededBy names a sibling, the sibling's BoundingBox is used instead of the
            // arc's own. The box holds an end point and the center, and the end is rotated about
            // the center by AngularSize (default 90, truncated to an integer, so 45.7 gives 45) to
            // get the other end. The sign of the angle decides which point the polyline starts
            // from.
            String suprby = (String)grap.getProperty("SupersededBy");
            CDXObject curr = null;
            if (suprby != null) {
                CDXObject parpage = grap.Parent();
                curr = parpage.firstChild();
                while (curr != null) {
                    if (curr.ID().equals(suprby)) {
                        break;
                    }
                    curr = curr.Next();
                }
            }
            String tmp = null;
            if (curr == null) {
                tmp = (String)grap.getProperty("BoundingBox");
            } else {
                tmp = (String)curr.getProperty("BoundingBox");
            }
            String[] tarr = tmp.split(" ");
            MPoint end = new MPoint(addCoord(Double.parseDouble(tarr[0]),
                           xShift), addCoord(-Double.parseDouble(tarr[1]), yShift));
            MPoint center = new MPoint(addCoord(Double.parseDouble(tarr[2]),
                          xShift), addCoord(-Double.parseDouble(tarr[3]), yShift));
            CTransform3D tr = new CTransform3D();
            String arcAngle = (String)grap.getProperty("AngularSize");
            int aa = 90;
            if (arcAngle != null) {
                aa = (int)Double.parseDouble(arcAngle);
            }
            tr.setRotation(1, 1, 1, aa);
            tr.setRotationCenter(center.getLocation());
            DPoint3 p = new DPoint3(end.getLocation());
            tr.transform(p);
            MPoint begin = new MPoint(p);
            MPolyline mpl;
            if (aa > 0) {
                mpl = new MPolyline(end, begin);
            } else {
                mpl = new MPolyline(begin, end);
            }
            mpl.setArcAngle(aa);

            //get color
            String col = (String)grap.getProperty("color");
            if (col != null) {
                int colorId = Integer.parseInt(col);
                mpl.setColor(color[colorId]);
            }
            String bgcol = (String)grap.getProperty("bgcolor");
            if (bgcol != null) {
                int bgColorId = Integer.parseInt(bgcol);
                mpl.setBackground(color[bgColorId]);
            }
            mdoc.addObject(mpl);
        }
    }

    /**
     * Computes the four corners of a parallelogram from MajorAxisEnd3D and MinorAxisEnd3D, or
     * returns null when either is missing. Both ends are converted like other points and made
     * relative to center, giving vectors M and N. The corners center+M+N, center+M−N, center−M−N
     * and center−M+N go into p[0] to p[3], so they run around the shape. Example: center (0,0), M
     * (2,0) and N (0,1) give (2,1), (2,-1), (-2,-1), (-2,1).
     */
    private MPoint[] getCornerPoints(CDXObject grap, MPoint center, double xShift, double yShift) {
        String tmp = (String)grap.getProperty("MajorAxisEnd3D");
        if (tmp == null) {
            return null;
        }
        String[] tarr = tmp.split(" ");
        // Axis vectors are relative to center, and z gets no shift.
        MPoint major = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift)-center.getLocation().x,
                       addCoord(-Double.parseDouble(tarr[1]), yShift)-center.getLocation().y,
                       addCoord(Double.parseDouble(tarr[2]), 0)-center.getLocation().z);

        tmp = (String)grap.getProperty("MinorAxisEnd3D");
        if (tmp == null) {
            return null;
        }
        tarr = tmp.split(" ");
        MPoint minor = new MPoint(addCoord(Double.parseDouble(tarr[0]), xShift)-center.getLocation().x,
                      addCoord(-Double.parseDouble(tarr[1]), yShift)-center.getLocation().y,
                      addCoord(Double.parseDouble(tarr[2]), 0)-center.getLocation().z);

        double[] px = new double[4];
        px[0] = center.getLocation().x-major.getLocation().x-minor.getLocation().x;
        px[1] = center.getLocation().x+major.getLocation().x-minor.getLocation().x;
        px[2] = center.getLocation().x-major.getLocation().x+minor.getLocation().x;
        px[3] = center.getLocation().x+major.getLocation().x+minor.getLocation().x;

        double[] py = new double[4];
        py[0] = center.getLocation().y-major.getLocation().y-minor.getLocation().y;
        py[1] = center.getLocation().y+major.getLocation().y-minor.getLocation().y;
        py[2] = center.getLocation().y-major.getLocation().y+minor.getLocation().y;
        py[3] = center.getLocation().y+major.getLocation().y+minor.getLocation().y;

        double[] pz = new double[4];
        pz[0] = center.getLocation().z-major.getLocation().z-minor.getLocation().z;
        pz[1] = center.getLocation().z+major.getLocation().z-minor.getLocation().z;
        pz[2] = center.getLocation().z-major.getLocation().z+minor.getLocation().z;
        pz[3] = center.getLocation().z+major.getLocation().z+minor.getLocation().z;
        MPoint[] p = new MPoint[4];
        p[2] = new MPoint(px[0], py[0], pz[0]);
        p[1] = new MPoint(px[1], py[1], pz[1]);
        p[3] = new MPoint(px[2], py[2], pz[2]);
        p[0] = new MPoint(px[3], py[3], pz[3]);

        return p;
    }

    /**
     * Builds a "left top right bottom" box in raw file units from the p positions of the
     * fragment's node children, with top as the smallest y and bottom as the largest. Other
     * children are ignored, and a fragment with no nodes gives all zeros. Example: nodes at "10
     * 20" and "30 5" give "10.0 5.0 30.0 20.0".
     */
    private String getBoundingBox(CDXObject fr) {
        double right = 0;
        double bottom = 0;
        double left = 0;
        double top = 0;
        CDXObject curr = fr.firstChild();
        boolean first = true;
        while (curr != null) {
            if (curr.Type() == 32772) {
                String p = (String)curr.getProperty("p");
                String[] tarr = p.split(" ");
                double x = Double.parseDouble(tarr[0]);
                double y = Double.parseDouble(tarr[1]);
                if (first) {
                    bottom = y;
                    top = y;
                    right = x;
                    left = x;
                    first = false;
                } else {
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                }
            }
            curr = curr.Next();
        }
        return left + " " + top + " " + right + " " + bottom;
    }

    /**
     * Creates the chemistry for one node according to its NodeType, which is Element when missing.
     * The result is an atom, an atom list, a pseudo atom, an R# atom, a super-atom group for an
     * abbreviation, a multicenter group, or, for connection points, only an ID alias. Each created
     * atom is registered in id under the node's ID so bonds and later steps can find it. An atom
     * given xyz coordinates switches the molecule to 3D.
     */
    private void processNode(CDXObject node, Molecule mol,
                             double xShift, double yShift, boolean inSgroup) throws MolFormatException {
        boolean is3d = false;
        String type;
        if (node.hasProp("NodeType")) {
            type = (String)node.getProperty("NodeType");
        } else {
            type = "Element";
        }

        // An Unspecified node is reclassified by its children. A fragment child makes it an
        // abbreviation; otherwise the first text child decides. "*" stays Unspecified, "R"
        // followed by digits such as "R12" becomes a named R-group, "R'" an anonymous one, and any
        // other label a generic nickname. A node with neither kind of child stays Unspecified.
        if (type.equals("Unspecified")) {
            boolean fragmentChild = false;
            boolean textChild = false;
            CDXObject textChildP = null;
            CDXObject child = node.firstChild();
            while (child != null) {
                if (child.Type() == 32771) {
                    fragmentChild = true;
                } else if (child.Type() == 32774) {
                    textChild = true;
                    if (textChildP == null) {
                        textChildP = child;
                    }
                }
                child = child.Next();
            }
            if (fragmentChild) {
                type = "Fragment";
            } else if (textChild) {
                String text = (String)textChildP.getProperty("Text");
                if (text.equals("*")) {
                    // "*" stays unspecified
                } else if (text.startsWith("R") && text.substring(1).matches("[0-9]+")) {
                    type = "NamedAlternativeGroup";
                } else if (text.equals("R'")) {
                    type = "AnonymousAlternativeGroup";
                } else {
                    type = "GenericNickname";
                }
            }
        }
        // Element and LinkNode both become plain atoms, with atomic number 6 when Element is
        // absent. For hydrogen, first-child text of D or T sets the isotope symbol as preferred.
        if (type.equals("Element") || type.equals("LinkNode")) {
            int intTmp = 6;
            if (node.hasProp("Element")) {
                intTmp = Integer.parseInt((String)node.Property("Element"));
            }
            MolAtom ma = new MolAtom(intTmp);
            if (intTmp == 1) {
                CDXObject text = node.firstChild();
                if (text != null && text.Type() == 32774) {
                    String label = (String)text.getProperty("Text");
                    if (label.equals("D") || label.equals("T")) {
                        ma.setSpecIsotopeSymbolPreferred(true);
                    }
                }
            }
            is3d = setAtomProperties(node, ma, xShift, yShift);
            id.put(node.ID(), ma);
            mol.add(ma);
        } else if (type.equals("ElementList")) {
            // The list holds atomic numbers separated by spaces, optionally led by NOT, which
            // selects atom type 129 instead of 128. Reading stops at the first empty token, so
            // "NOT 7 8" gives a 129 atom with list {7, 8}, while "7  8" with two spaces keeps only
            // {7}. Numbers outside 1 to 109, and any GenerickList property, raise
            // MolFormatException.
            String tmp = null;
            if (node.hasProp("ElementList")) {
                tmp = (String)node.getProperty("ElementList");
            }
            if (node.hasProp("GenerickList") || tmp == null) {
                throw new MolFormatException("GenerickLists are not supported.");
            } else {
                boolean notList = false;
                String[] elements = tmp.trim().split(" ");
                MolAtom ma;
                if (elements[0].equals("NOT")) {
                    ma = new MolAtom(129);
                    notList = true;
                } else {
                    ma = new MolAtom(128);
                }
                IntVector olist = new IntVector();
                for (int i = 0; i < elements.length; i++) {
                    if (i == 0 && notList) {
                        continue;
                    }
                    if (elements[i].equals("")) {
                        break;
                    }
                    int atno = Integer.parseInt(elements[i]);
                    if (atno < 1 || atno > 109) {
                        throw new MolFormatException("unknown element in list");
                    }
                    olist.add(atno);
                }
                int[] list = olist.toArray();
                ma.setList(list);
                id.put(node.ID(), ma);
                is3d = setAtomProperties(node, ma, xShift, yShift);
                mol.add(ma);
            }
        }
        else if (type.equals("ExternalConnectionPoint")) {
            // Resolved the same way as in readAgaintExternalConnectionPoints. The alias is null
            // when the partner node has not been processed yet, and processBond repairs that.
            CDXObject bond = node.Parent().firstChild();
            while (bond != null) {
                if (bond.Type() == 32773) {
                    if (bond.getProperty("B").equals(node.ID())) {
                        id.put(node.ID(), id.get(bond.getProperty("E")));
                        if (!inSgroup) {
                            String order = (String)bond.getProperty("Order");
                            if (order == null) {
                                order = "1";
                            }
                            node.setProperty("ConnectionPointOrder", order);
                            connectionPoints.put(node.ID(), node);
                        }
                    } else if (bond.getProperty("E").equals(node.ID())) {
                        id.put(node.ID(), id.get(bond.getProperty("B")));
                        if (!inSgroup) {
                            String order = (String)bond.getProperty("Order");
                            if (order == null) {
                                order = "1";
                            }
                            node.setProperty("ConnectionPointOrder", order);
                            connectionPoints.put(node.ID(), node);
                        }
                    }
                }
                bond = bond.Next();
            }
        } else if (type.equals("Unspecified")) {
            // A node that is still Unspecified becomes an atom with the number MolAtom.numOf
            // returns for "*".
            MolAtom ma = new MolAtom(MolAtom.numOf("*"));
            is3d = setAtomProperties(node, ma, xShift, yShift);
            id.put(node.ID(), ma);
            mol.add(ma);
        } else if (type.equals("GenericNickname")) {
            // The label comes from the first child's Text, or from the GenericNickname property
            // when the node has no children. Q gives 132 and A gives 131. A label starting with R
            // gives 134, with the digits after R as the R-group number, "R'" as 1, and no number
            // otherwise, as for a plain "R". Any other label gives 136 with the label as its
            // alias.
            MolAtom ma;
            String pseudoType;
            CDXObject text = node.firstChild();
            if (text == null) {
                pseudoType = (String)node.getProperty("GenericNickname");
            } else {
                pseudoType = (String)text.getProperty("Text");
            }
            if (pseudoType.equals("Q")) {
                ma = new MolAtom(132); //[Q]
            } else if (pseudoType.equals("A")) {
                ma = new MolAtom(131); //[A]
            } else if (pseudoType.substring(0, 1).equals("R")) { //[R] [R1] etc..
                ma = new MolAtom(134);
                String num = pseudoType.substring(1);
                try {
                    ma.setRgroup(Integer.parseInt(num));
                } catch (NumberFormatException nfe) {
                    if (num.equals("'")) { //[R']
                        ma.setRgroup(1);
                    }
                }
            } else {
                ma = new MolAtom(136);
                ma.setAliasstr(pseudoType);
            }
            is3d = setAtomProperties(node, ma, xShift, yShift);
            id.put(node.ID(), ma);
            mol.add(ma);
        } else if (type.equals("Fragment") || type.equals("Nickname")) {
            // An abbreviation. Its inner fragment is processed into the same molecule with
            // inSgroup true, so its connection points are not collected as R-group attachments.
            // Its atoms are then grouped under a new super-atom group labeled with the node's
            // first text. The node's own position and properties go to the super atom, the group
            // is contracted, and the node ID then maps to the super atom, so outer bonds attach to
            // it.
            SuperatomSgroup sg = new SuperatomSgroup(mol);
            CDXObject text = node.firstChild();
            while (text != null) {
                if (text.Type() == 32774) {
                    break;
                }
                text = text.Next();
            }
            String sgt = (String)text.getProperty("Text");
            sg.setSubscript(sgt);
            CDXObject fr = node.firstChild();
            while (fr != null) {
                if (fr.Type() == 32771) {
                    break;
                }
                fr = fr.Next();
            }
            processFragment(fr, mol, xShift, yShift, true);
            CDXObject curr = fr.firstChild();
            SelectionMolecule sm = new SelectionMolecule();
            while (curr != null) {
                if (curr.Type() == 32772) {
                    MolAtom ma = (MolAtom)id.get(curr.ID());
                    sm.add(ma);
                }
                curr = curr.Next();
            }
            // Nesting rules: a super-atom group whose super atom lies among the new group's atoms
            // becomes a child of the new group when it has no parent. If it already has a parent
            // with more atoms than the new group, the new group is inserted between them. Example:
            // with a 12-atom parent and a new 5-atom group that contains the inner group's super
            // atom, the inner group moves under the new group and the new group goes under the
            // 12-atom parent.
            for (int i = 0, sgc = mol.getSgroupCount(); i < sgc; i++) {
                Sgroup tsg = mol.getSgroup(i);
                if (tsg != sg) {
                    if (tsg instanceof SuperatomSgroup && sm.contains(((SuperatomSgroup)tsg).getSuperAtom())) {
                        if (tsg.getParentSgroup() == null) {
                            sg.addChildSgroup(tsg);
                        } else if (tsg.getParentSgroup().getSgroupGraph().getAtomCount() > sm.getAtomCount()) {
                            Sgroup oldParent = tsg.getParentSgroup();
                            oldParent.removeChildSgroup(tsg);
                            sg.addChildSgroup(tsg);
                            oldParent.addChildSgroup(sg);
                        }
                    }
                }
            }
            // Every atom of the inner fragment joins the group. Connection points resolve to the
            // atom they bond to. The first one in child order gets attachment point 1, every later
            // one gets point 2, and the atom's valence is checked again.
            curr = fr.firstChild();
            boolean first = true;
            while (curr != null) {
                if (curr.Type() == 32772) {
                    MolAtom ma = (MolAtom)id.get(curr.ID());
                    mol.setSgroupParent(ma, sg, true);
                    if (curr.hasProp("NodeType") &&
                            ((String)curr.getProperty("NodeType")).equals("ExternalConnectionPoint")) {
                        if (first) {
                            ma.setAttach(1, sg);
                            first = false;
                        } else {
                            ma.setAttach(2, sg);
                        }
                        ma.valenceCheck();
                    }
                }
                curr = curr.Next();
            }

            setAtomProperties(node, sg.getSuperAtom(), xShift, yShift);
            sg.contract(2);
            id.put(node.ID(), sg.getSuperAtom());
        } else if (type.equals("NamedAlternativeGroup")) {
            // The R-group number is the label after its first character. A label shorter than two
            // characters leaves the atom without a number.
            MolAtom ma = new MolAtom(134);//R#
            CDXObject text = node.firstChild();
            while (text != null) {
                if (text.Type() == 32774) {
                    break;
                }
                text = text.Next();
            }
            String rgstr = (String)text.getProperty("Text");
            if (rgstr != null && rgstr.length() >= 2) {
                int rgnum = Integer.parseInt(rgstr.substring(1));
                ma.setRgroup(rgnum); //sets the rgroup number based on label, e.g. R123 is Rgroup 123.
            }
            id.put(node.ID(), ma);

            is3d = setAtomProperties(node, ma, xShift, yShift);
            mol.add(ma);
        } else if (type.equals("AnonymousAlternativeGroup")) {
            // The new group takes the number after the highest one among the altgr names, so with
            // R1 and R3 recorded it becomes R4. A name whose part after the first character is not
            // a number counts as 0.
            Set<String> keys = altgr.keySet();
            //get the highest rgroup id in use
            Iterator<String> i = keys.iterator();
            int maxRgNum = 0;
            while (i.hasNext()) {
                String key = i.next();
                String bb = (String)altgr.get(key);
                String[] tarr = bb.split(" ");
                String rgname = tarr[0];
                String rgnumber = rgname.substring(1);
                int rgNum;
                try {
                    rgNum  = Integer.parseInt(rgnumber);
                } catch (NumberFormatException nfex) {
                    rgNum = 0;
                }
                if (maxRgNum < rgNum) {
                    maxRgNum = rgNum;
                }
            }

            // The group's box is the union of its fragment children's boxes, taken from
            // BoundingBox or computed from node positions, all in raw file units. The last text
            // child is kept for the case where the node has no bond.
            double altg_left = 0;
            double altg_top = 0;
            double altg_right = 0;
            double altg_bottom = 0;
            boolean first = true;
            CDXObject curr = node.firstChild();
            CDXObject text = null;
            while (curr != null) {
                if (curr.Type() == 32771) {
                    String bb = (String)curr.getProperty("BoundingBox");
                    if (bb == null) {
                        bb = getBoundingBox(curr);
                    }
                    String[] tarr = bb.split(" ");
                    double left = Double.parseDouble(tarr[0]);
                    double top = Double.parseDouble(tarr[1]);
                    double right = Double.parseDouble(tarr[2]);
                    double bottom = Double.parseDouble(tarr[3]);

                    if (first || left < altg_left) {
                        altg_left = left;
                    }
                    if (first || right > altg_right) {
                        altg_right = right;
                    }
                    if (first || top < altg_top) {
                        altg_top = top;
                    }
                    if (first || bottom > altg_bottom) {
                        altg_bottom = bottom;
                    }
                    first = false;
                } else if (curr.Type() == 32774) {
                    text = curr;
                }
                curr = curr.Next();
            }

            // Only a node that some bond in its parent fragment touches becomes an R# atom. Its
            // box is stored in altgr before the child fragments are processed, so isInRgroup
            // places each of them into the new R-group, and cleanFrags makes readMol lay the
            // groups out. A node without bonds is drawn only as its text.
            if (hasBondTo(node)) {
                String boundingBox = altg_left + " " + altg_top + " "
                                       + altg_right + " " + altg_bottom;

                maxRgNum++;
                MolAtom ma = new MolAtom(134); //R#
                ma.setRgroup(maxRgNum);
                is3d = setAtomProperties(node, ma, xShift, yShift);
                mol.add(ma);
                id.put(node.ID(), ma);
                altgr.put(node.ID(), "R" + maxRgNum + " " + boundingBox);
                for (curr = node.firstChild(); curr != null; curr = curr.Next()) {
                    if (curr.Type() == 32771) {
                        processFragment(curr, mol, xShift, yShift, false);
                    }
                }
                cleanFrags = true;
            } else {
                processText(text, mol, xShift, yShift);
            }

        } else if (type.equals("MultiAttachment") || type.equals("VariableAttachment")) {
            // Each ID in Attachments must already map to an atom. Those atoms form a multicenter
            // group, a central atom is added, and the node ID maps to that central atom so a bond
            // from the node attaches there. A missing property or an unresolved ID raises
            // MolFormatException.
            MulticenterSgroup sg = new MulticenterSgroup(mol);
            String attachments = (String)node.getProperty("Attachments");
            if (attachments == null) {
                throw new MolFormatException("Missing attachments for " + type + " group");
            }
            String[] ids = attachments.split(" ");
            for (int i = 0; i < ids.length; i++) {
                MolAtom ma = (MolAtom)id.get(ids[i]);
                if (ma == null) {
                    throw new MolFormatException("Null in attachments.");
                }
                mol.setSgroupParent(ma, sg, true);
            }
            sg.addCentralAtom();
            id.put(node.ID(), sg.getCentralAtom());
        }
        if (is3d) {
            mol.setDim(3);
        }
    }

    /**
     * Tells whether any bond among the node's siblings names the node as its B or E end.
     */
    private boolean hasBondTo(CDXObject node) {
        CDXObject parent = node.Parent();
        String id = node.ID();

        for (CDXObject c=parent.firstChild(); c!=null; c=c.Next()) {
            if (c.Type() == 32773) {
                if (id.equals(c.getProperty("B")) || id.equals(c.getProperty("E")))
                    return true;
            }
        }
        return false;
    }

    /**
     * Copies a node's position and atom-level properties onto an atom, and returns true when the
     * node had 3D coordinates. It also serves super atoms and the R-group attachment atoms made
     * from connection points, so every property is optional and read only when present.
     */
    private boolean setAtomProperties(CDXObject node, MolAtom ma, double xShift, double yShift) throws MolFormatException {
        boolean is3d = false;
        if (node.hasProp("p")) {
            String p = (String)node.getProperty("p");
            String[] tarr = p.split(" ");
            ma.setXY(addCoord(Double.parseDouble(tarr[0]), xShift),
                     addCoord(-Double.parseDouble(tarr[1]), yShift));
        }
        // xyz overrides p when both exist. Its z value is scaled but never shifted.
        if (node.hasProp("xyz")) {
            is3d = true;
            String xyz = (String)node.getProperty("xyz");
            String[]tarr = xyz.split(" ");
            ma.setXYZ(addCoord(Double.parseDouble(tarr[0]), xShift),
                      addCoord(-Double.parseDouble(tarr[1]), yShift),
                      addCoord(Double.parseDouble(tarr[2]), 0));

        }
        if (node.hasProp("NumHydrogens")) {
            String nh = (String)node.getProperty("NumHydrogens");
            ma.setImplicitHcount(Integer.parseInt(nh));
        }
        if (node.hasProp("Isotope")) {
            String iso = (String)node.getProperty("Isotope");
            int mass = 0;
            try {
                mass = Integer.parseInt(iso);
            } catch (NumberFormatException e) {}
            if (mass != 0) {
                ma.setMassno(mass);
            }
        }
        // Singlet gives radical 2, Doublet 1, Triplet 3, and any other value 0. The radical is
        // applied only while the atom's charge is 0, and that check runs before this node's Charge
        // is read below.
        if (node.hasProp("Radical")) {
            String rad = (String)node.getProperty("Radical");
            int radical = 0;
            if (rad.equals("Singlet")) {
                radical = 2;
            } else if (rad.equals("Doublet")) {
                radical = 1;
            } else if (rad.equals("Triplet")) {
                radical = 3;
            }
            if (ma.getCharge() == 0) {
                ma.setRadical(radical);
            }
        }
        if (node.hasProp("Charge")) {
            String ch = (String)node.getProperty("Charge");
            ma.setCharge(Integer.parseInt(ch));
        }
        // AS sets stereo flags under mask 24: S gives 16, R gives 8 and u gives 24. Case is
        // ignored for S and R only.
        if (node.hasProp("AS")) {
            String cip = (String)node.getProperty("AS");
            if (cip.equalsIgnoreCase("S")) {
                ma.setFlags(16, 24);
            } else if (cip.equalsIgnoreCase("R")) {
                ma.setFlags(8, 24);
            } else if (cip.equals("u")) {
                ma.setFlags(24, 24);
            }
        }
        if (node.hasProp("RxnStereo")) {
            String rxnStereo = (String)node.getProperty("RxnStereo");
            if (rxnStereo.equals("Inversion")) {
                ma.setReactionStereo(1);
            } else if (rxnStereo.equals("Retension")) {
                ma.setReactionStereo(2);
            } else {
                ma.setReactionStereo(0);
            }
        }
        // Enhanced stereo types map Absolute to 1, Or to 2, And to 3 and None to 0. Or and And
        // also read the group number: a missing or non-numeric number gives group 1, and a
        // negative one raises MolFormatException.
        if (node.hasProp("EnhancedStereoType")) {
            String stereoType = (String)node.getProperty("EnhancedStereoType");
            if (stereoType.equals("Absolute")) {
                ma.setStereoGroupType(1);
            } else if (stereoType.equals("Or")) {
                ma.setStereoGroupType(2);
                String num = (String)node.getProperty("EnhancedStereoGroupNum");
                try {
                    int n = Integer.parseInt(num);
                    if (n < 0) {
                        throw new MolFormatException("negative number for stereo group");
                    }
                    ma.setStereoGroupNumber(n);
                } catch (NumberFormatException ex) {
                    ma.setStereoGroupNumber(1);
                }
            } else if (stereoType.equals("And")) {
                ma.setStereoGroupType(3);
                String num = (String)node.getProperty("EnhancedStereoGroupNum");
                try {
                    int n = Integer.parseInt(num);
                    if (n < 0) {
                        throw new MolFormatException("negative number for stereo group");
                    }
                    ma.setStereoGroupNumber(n);
                } catch (NumberFormatException ex) {
                    ma.setStereoGroupNumber(1);
                }
            } else if (stereoType.equals("None")) {
                ma.setStereoGroupType(0);
            }
        }
        if (node.hasProp("UnsaturatedBonds")) {
            String unsatur = (String)node.getProperty("UnsaturatedBonds");
            if (unsatur.equals("MustBePresent")) {
                ma.setQProp("u", 1);
            }
        }
        // Both substituent counts write query property s, capped at 6. When both are present,
        // SubstituentsExactly runs last and wins.
        if (node.hasProp("SubstituentsUpTo")) {
            try {
                int x = Integer.parseInt((String)node.getProperty("SubstituentsUpTo"));
                if (x > 6) {
                    x = 6;
                }
                ma.setQProp("s", x);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        if (node.hasProp("SubstituentsExactly")) {
            try {
                int x = Integer.parseInt((String)node.getProperty("SubstituentsExactly"));
                if (x > 6) {
                    x = 6;
                }
                ma.setQProp("s", x);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        // FreeSites 0 gives s = -2. Otherwise the number of all bonds in the node's parent
        // fragment is subtracted and the result is clamped to 0..6. Example: FreeSites 3 in a
        // fragment with 2 bonds gives 1, and with 5 bonds gives 0.
        if (node.hasProp("FreeSites")) {
            try {
                int fs = Integer.parseInt((String)node.getProperty("FreeSites"));
                if (fs == 0) {
                    ma.setQProp("s", -2);
                } else {
                    CDXObject fr = node.Parent();
                    CDXObject curr = fr.firstChild();
                    int bondNumber = 0;
                    while (curr != null) {
                        if (curr.Type() == 32773) {
                            bondNumber++;
                        }
                        curr = curr.Next();
                    }
                    fs -= bondNumber;
                    if (fs > 6) {
                        fs = 6;
                    } else if (fs < 0) {
                        fs = 0;
                    }
                    ma.setQProp("s", fs);
                }
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        // RingBondCount maps NoRingBonds to 0, SimpleRing to 2, Fusion to 3, SpiroOrHigher to 4,
        // AsDrawn to -2, and any other value to -1.
        if (node.hasProp("RingBondCount")) {
            String rbc = (String)node.getProperty("RingBondCount");
            int rbcnum = -1;
            if (rbc.equals("NoRingBonds")) {
                rbcnum = 0;
            } else if (rbc.equals("SimpleRing")) {
                rbcnum = 2;
            } else if (rbc.equals("Fusion")) {
                rbcnum = 3;
            } else if (rbc.equals("SpiroOrHigher")) {
                rbcnum = 4;
            } else if (rbc.equals("AsDrawn")) {
                rbcnum = -2;
            }
            ma.setQProp("rb", rbcnum);
        }
        if (node.hasProp("ImplicitHydrogens")) {
            String impH = (String)node.getProperty("ImplicitHydrogens");
            if (impH.equalsIgnoreCase("true")) {
                ma.setQProp("h", 0);
            }
        }

        // query properties
        if (node.hasProp("CXN_Query_NumberOfHydrogens")) {
            // The CXN_Query properties must be integers. A bad value throws NumberFormatException
            // out of the reader.
            String NOH = (String)node.getProperty("CXN_Query_NumberOfHydrogens");
            ma.setQProp("H", Integer.parseInt(NOH));
        }
        if (node.hasProp("CXN_Query_Valence")) {
            String QV = (String)node.getProperty("CXN_Query_Valence");
            ma.setValenceProp(Integer.parseInt(QV));
        }
        if (node.hasProp("CXN_Query_NumberOfConnections")) {
            String NOC = (String)node.getProperty("CXN_Query_NumberOfConnections");
            ma.setQProp("X", Integer.parseInt(NOC));
        }
        if (node.hasProp("CXN_Query_NumberOfRings")) {
            String NOR = (String)node.getProperty("CXN_Query_NumberOfRings");
            ma.setQProp("R", Integer.parseInt(NOR));
        }
        if (node.hasProp("CXN_Query_SmallestRingSize")) {
            String SRS = (String)node.getProperty("CXN_Query_SmallestRingSize");
            ma.setQProp("r", Integer.parseInt(SRS));
        }

        return is3d;
    }

    /**
     * Converts one page into the root molecule of rg, creating the root when absent, and
     * dispatches each child by type with the page's shift. Fragments, groups, graphics,
     * alternative groups and text land in the root. Tables, R-logic and TLC plates work on rg
     * itself. Bracketed groups are only registered here and become S-groups later in readMol.
     */
    private void processPage(CDXObject page, RgMolecule rg, double xShift, double yShift) throws MolFormatException {
        if (rg.getRoot() == null) {
            rg.setRoot(new Molecule());
        }
        Molecule mol = rg.getRoot();
        CDXObject curr = page.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32771:
                    processFragment(curr, mol, xShift, yShift, false);
                    curr = curr.Next();
                    break;
                case 32770:
                    processGroup(curr, mol, xShift, yShift, false);
                    curr = curr.Next();
                    break;
                case 32775:
                    processGraphic(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32778:
                    processAltGroup(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32774:
                    processText(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32791:
                    processBracketedGroup(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32790:
                    processTable(curr, rg, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32809:
                    processRLogic(curr, rg);
                    curr = curr.Next();
                    break;
                case 32797:
                    processTLCPlate(curr, rg, xShift, yShift);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }

    }

    /**
     * Each page child of a table is read as a nested page. With BoundsInParent, a rectangle is
     * drawn around the cell and the cell's top-left corner becomes the shift for its contents.
     * Without it the shift is 0,0, not the table's own shift.
     */
    private void processTable(CDXObject table, RgMolecule mol, double xShift, double yShift) throws MolFormatException {
        CDXObject curr = table.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32769:
                    double xs = 0;
                    double ys = 0;
                    if (curr.hasProp("BoundsInParent")) {
                        String tmp = (String)curr.getProperty("BoundsInParent");
                        String[] tarr = tmp.split(" ");
                        xs = addCoord(Double.parseDouble(tarr[0]), xShift);
                        ys = addCoord(-Double.parseDouble(tarr[1]), yShift);
                        MPoint topleft = new MPoint(xs, ys);
                        MPoint bottomright = new MPoint(addCoord(Double.parseDouble(tarr[2]), xShift),
                                                        addCoord(-Double.parseDouble(tarr[3]), yShift));
                        MRectangle mr = new MRectangle(topleft, bottomright);
                        mol.getDocument().addObject(mr);
                    }
                    processPage(curr, mol, xs, ys);
            }
            curr = curr.Next();
        }
    }

    /**
     * Registers a bracketed group for later conversion, handling nested groups first. Only groups
     * with BracketedObjectIDs are registered, together with the number of IDs they list. The group
     * needs at least two bracket children whose GraphicID is in graphics, because their boxes are
     * read here.
     */
    private void processBracketedGroup(CDXObject bgr, Molecule mol, double xShift, double yShift) throws MolFormatException {
        CDXObject curr = bgr.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32791:
                    processBracketedGroup(curr, mol, xShift, yShift);
            }
            curr = curr.Next();
        }
        String ids = (String)bgr.getProperty("BracketedObjectIDs");
        if (ids != null) {
            String[] idarr = ids.split(" ");
            // Capacity doubles when full; for example, registering the 101st group grows both
            // arrays from 100 to 200 slots.
            if (sgNumber == sgANum.length) {
                sgANum = Arrays.copyOf(sgANum, sgNumber * 2);
                bracketedGroup = Arrays.copyOf(bracketedGroup, sgNumber * 2);
            }
            sgANum[sgNumber] = idarr.length;
            bracketedGroup[sgNumber] = bgr;
            sgNumber++;
        }
        CDXObject bra = bgr.firstChild();
        int braNum = 0;
        CDXObject[] brackets = new CDXObject[2];
        while (bra != null) {
            if (bra.Type() == 32792) {
                String braID = (String)bra.getProperty("GraphicID");
                brackets[braNum] = graphics.get(braID);
                if (++braNum == 2) {
                    break;
                }
            }
            bra = bra.Next();
        }
        String bb0 = (String)brackets[0].getProperty("BoundingBox");
        String[] tmp = bb0.split(" ");
        DPoint3 p1 = new DPoint3(addCoord(Double.parseDouble(tmp[0]), xShift),
                                 addCoord(-Double.parseDouble(tmp[1]), yShift),
                                 0);
        DPoint3 p2 = new DPoint3(addCoord(Double.parseDouble(tmp[2]), xShift),
                                 addCoord(-Double.parseDouble(tmp[3]), yShift),
                                 0);
        double size1 = (p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y);
        bb0 = (String)brackets[1].getProperty("BoundingBox");
        tmp = bb0.split(" ");
        p1 = new DPoint3(addCoord(Double.parseDouble(tmp[0]), xShift),
                         addCoord(-Double.parseDouble(tmp[1]), yShift),
                         0);
        p2 = new DPoint3(addCoord(Double.parseDouble(tmp[2]), xShift),
                         addCoord(-Double.parseDouble(tmp[3]), yShift),
                         0);
        double size2 = (p1.x-p2.x)*(p1.x-p2.x)+(p1.y-p2.y)*(p1.y-p2.y);

    }

    /**
     * Creates the S-group for one registered bracketed group once all atoms exist. BracketUsage
     * picks the class and type; it is Generic when absent, and any unlisted usage is handled like
     * Anypolymer. The bracketed atoms are gathered, existing top-level groups inside them become
     * children, and the atoms join the new group. Then usage-specific data, subscript,
     * connectivity and bracket shapes are set.
     */
    private void postprocessBracketedGroup(CDXObject bgr, Molecule mol, double xShift, double yShift) {
        RepeatingUnitSgroup rsg = null;
        Sgroup s;
        String brUsage = (String)bgr.getProperty("BracketUsage");
        if (brUsage == null) {
            brUsage = "Generic";
        }
        if (brUsage.equals("SRU")) {
            s = new RepeatingUnitSgroup(mol, 2);
        } else if (brUsage.equals("Monomer")) {
            s = new RepeatingUnitSgroup(mol, 3);
        } else if (brUsage.equals("Mer")) {
            s = new RepeatingUnitSgroup(mol, 4);
        } else if (brUsage.equals("Copolymer")) {
            s = new RepeatingUnitSgroup(mol, 5);
        } else if (brUsage.equals("CopolymerAlternating")) {
            s = new RepeatingUnitSgroup(mol, 5);
            s.setSubType(1);
        } else if (brUsage.equals("CopolymerRandom")) {
            s = new RepeatingUnitSgroup(mol, 5);
            s.setSubType(2);
        } else if (brUsage.equals("CopolymerBlock")) {
            s = new RepeatingUnitSgroup(mol, 5);
            s.setSubType(3);
        } else if (brUsage.equals("Crosslink")) {
            s = new RepeatingUnitSgroup(mol, 6);
        } else if (brUsage.equals("Graft")) {
            s = new RepeatingUnitSgroup(mol, 15);
        } else if (brUsage.equals("Modification")) {
            s = new RepeatingUnitSgroup(mol, 7);
        } else if (brUsage.equals("Component")) {
            s = new Sgroup(mol, 13);
        } else if (brUsage.equals("MixtureOrdered")) {
            s = new Sgroup(mol, 9);
        } else if (brUsage.equals("MixtureUnordered")) {
            s = new Sgroup(mol, 8);
        } else if (brUsage.equals("MultipleGroup")) {
            s = new MultipleSgroup(mol, false);
        }
        else if (brUsage.equals("Generic")) {
            s = new Sgroup(mol, 12);
        } else if (brUsage.equals("Anypolymer")) {
            s = new RepeatingUnitSgroup(mol, 11);
        } else {
            s= new RepeatingUnitSgroup(mol, 11);
        }

        String ids = (String)bgr.getProperty("BracketedObjectIDs");
        String[] idarr = ids.split(" ");
        SelectionMolecule sm = new SelectionMolecule();

        for (int i = 0; i < idarr.length; i++) {
            Object o = id.get(idarr[i]);
            if (o instanceof MolAtom) {
                MolAtom ma = (MolAtom)o;
                sm.add(ma);
            }
        }
        // readMol converts groups in ascending order of listed IDs, so smaller enclosed groups
        // already exist here and, while still top-level, become children. A super-atom group
        // counts as enclosed when its super atom is listed; any other group counts when
        // sm.contains accepts its graph.
        for (int i = 0, sgc = mol.getSgroupCount(); i < sgc; i++) {
            Sgroup tsg = mol.getSgroup(i);
            if (tsg != s) {
                if (tsg instanceof SuperatomSgroup && sm.contains(((SuperatomSgroup)tsg).getSuperAtom())) {
                    if (tsg.getParentSgroup() == null) {
                        s.addChildSgroup(tsg);
                    }
                } else if (sm.contains(tsg.getSgroupGraph())) {
                    if (tsg.getParentSgroup() == null) {
                        s.addChildSgroup(tsg);
                    }
                }
            }
        }
        for (int i = 0; i < idarr.length; i++) {
            Object o = id.get(idarr[i]);
            if (o instanceof MolAtom) {
                MolAtom ma = (MolAtom)o;
                mol.setSgroupParent(ma, s, true);
            }
        }
        if (s instanceof RepeatingUnitSgroup) {
            rsg = (RepeatingUnitSgroup)s;
            // Crossing bonds of bracket k go to slots k and k + 2, so the first bracket's bonds
            // land in slots 0 and 2 and the second bracket's in 1 and 3. The correspondence is set
            // only when all four slots are filled.
            CDXObject bra = bgr.firstChild();
            int braNum = 0;
            MolBond[] crbs = new MolBond[4];
            while (bra != null) {
                if (bra.Type() == 32792) {
                    CDXObject crb = bra.firstChild();
                    int cbNum = braNum;
                    while (crb != null) {
                        if (crb.Type() == 32793 && cbNum < 4) {

                            crbs[cbNum] = (MolBond)id.get((String)crb.getProperty("BondID"));
                            cbNum+=2;
                        }
                        crb = crb.Next();
                    }
                    braNum++;
                }
                bra = bra.Next();
            }
            boolean hasCrB = true;
            for (int i = 0; i < crbs.length; i++) {
                if (crbs[i] == null) {
                    hasCrB = false;
                    break;
                }
            }
            if (hasCrB) {
                rsg.setBondCorrespondence(crbs);
            }
            // PolymerFlipType Flip marks the unit as flipped. Star atoms are added next, and
            // SRULabel, when present, becomes the subscript.
            String flip = (String)bgr.getProperty("PolymerFlipType");
            if (flip != null && flip.equalsIgnoreCase("Flip")) {
                rsg.setFlipped(true);
            }
            ((RepeatingUnitSgroup)s).addStarAtoms();
            String srulabel = (String)bgr.getProperty("SRULabel");
            if (srulabel != null) {
                s.setSubscript(srulabel);
            }
        } else if (s instanceof MultipleSgroup) {
            // Every listed ID must map to an atom here. RepeatCount is required. A fractional
            // count is truncated, so 2.7 gives 2, and 0 leaves the multiplier unset.
            for (int i = 0; i < idarr.length; i++) {
                MolAtom ma = (MolAtom)id.get(idarr[i]);
                ((MultipleSgroup)s).setRepeatingUnitAtom(ma, true);
            }
            String repeatC = (String)bgr.getProperty("RepeatCount");
            double rc = Double.parseDouble(repeatC);
            if (rc != 0) {
                ((MultipleSgroup)s).setMultiplier((int)rc);
            }
        }
        // ComponentOrder sets the subscript to "c" followed by the order, replacing any SRU label
        // set above.
        String cOrder = (String)bgr.getProperty("ComponentOrder");
        if (cOrder != null) {
            s.setSubscript("c"+cOrder);
        }
        // Connectivity is 0 for EitherUnknown, 1 for HeadToHead, and 2 for any other pattern or
        // when none is given.
        String patt = (String)bgr.getProperty("PolymerRepeatPattern");
        if (patt != null) {
            if (patt.equals("EitherUnknown")) {
                s.setConnectivity(0);
            } else if (patt.equals("HeadToHead")) {
                s.setConnectivity(1);
            } else {
                s.setConnectivity(2);
            }
        } else {
            s.setConnectivity(2);
        }
        // Bracket children are taken in pairs, and each complete pair becomes one drawn bracket
        // shape. An odd last bracket is ignored.
        int braNum = 0;
        String[] braID = new String[2];
        CDXObject bra = bgr.firstChild();
        while (bra != null) {
            if (bra.Type() == 32792) {
                braID[braNum] = (String)bra.getProperty("GraphicID");
                if (++braNum == 2) {
                    braNum = 0;
                    addBracket(braID, mol, s, xShift, yShift);

                }
            }
            bra = bra.Next();
        }

    }

    /**
     * Reads one reaction step. Only the first step with reactants fills reactants, products, the
     * atom map and the arrow IDs. A later step with reactants sets grapArrows, counts itself and
     * returns, so a multi-step scheme is kept as graphics. A step with only products still counts
     * as a step and adds its products.
     */
    private void processStep(CDXObject step, Molecule m) throws MolFormatException {
        if (reactionArrows == null) {
            reactionArrows = new Vector<String>();
        }
        //read reactants
        boolean stepCounted = false;
        String r = (String)step.getProperty("ReactionStepReactants");
        if (r != null) {
            if (stepNum != 0) {
                grapArrows = true;
                stepNum++;
                return;
            }
            stepNum++;
            stepCounted = true;
            String[] rarr = r.trim().split(" ");
            if (reactants == null) {
                reactants = new IntVector();
            }
            // IDs are parsed as integers, so reactants and products hold numeric IDs; readMol
            // turns them back into strings to look the fragments up in id.
            for (int i = 0; i < rarr.length; i++) {
                if (!rarr[i].equals("")) {
                    reactants.add(Integer.parseInt(rarr[i]));
                }
            }
        }
        //read products
        String p = (String)step.getProperty("ReactionStepProducts");
        if (p != null) {
            if (!stepCounted) {
                stepNum++;
                stepCounted = true;
            }
            String[] parr = p.trim().split(" ");
            if (products == null) {
                products = new IntVector();
            }
            for (int i = 0; i < parr.length; i++) {
                if (!parr[i].equals("")) {
                    products.add(Integer.parseInt(parr[i]));
                }
            }
        }
        //read step map
        String atomMap = (String)step.getProperty("ReactionStepAtomMap");
        if (atomMap != null) {
            String[] marr = atomMap.trim().split(" ");
            int start = 0; //start position in table
            if (atomMapR == null) {
                // The map is a flat list of pairs, and the maps of successive steps are appended:
                // "11 21 12 22" adds R[] = {11, 12} and P[] = {21, 22}. An odd trailing token is
                // dropped.
                atomMapR = new int[marr.length/2];
                atomMapP = new int[marr.length/2];
            } else {
                int[] tmp = atomMapR.clone();
                int[] tmp2 = atomMapP.clone();
                atomMapR = new int[marr.length/2 + tmp.length];
                atomMapP = new int[marr.length/2 + tmp.length];
                for (int i = 0; i < tmp.length; i++) {
                    atomMapR[i] = tmp[i];
                    atomMapP[i] = tmp2[i];
                }
                start = tmp.length;
            }
            for (int i = start; i < start + marr.length/2; i++) {
                atomMapR[i] = Integer.parseInt(marr[2*(i-start)]);
                atomMapP[i] = Integer.parseInt(marr[1+2*(i-start)]);
            }
        }
        // Arrow IDs are kept as the original strings and compared with graphic IDs in
        // processGraphic.
        String arrows = (String)step.getProperty("ReactionStepArrows");
        if (arrows != null) {
            String[] arrowIndexes = arrows.trim().split(" ");
            for (String ai : arrowIndexes) {
                reactionArrows.add(ai);
            }
        }
    }

    /**
     * Reads, in child order, the reaction steps that a scheme holds as children, each one through
     * processStep.
     */
    private void processScheme(CDXObject scheme, Molecule m) throws MolFormatException {
        if (reactionArrows == null) {
            reactionArrows = new Vector<String>();
        }
        CDXObject curr = scheme.firstChild();
        while (curr != null) {
            if (curr.Type() == 32782) {
                processStep(curr, m);
            }
            curr = curr.Next();
        }
    }

    /**
     * Converts one fragment by processing all nodes first and then bonds and graphics, so bond
     * ends can be resolved by ID. A fragment marked as not chemical renders only its label text.
     * Otherwise it goes into a new molecule when it lies in an alternative group's box, added as
     * that R-group, or when it is a listed reactant or product, added as a reaction component;
     * else it goes into m. Connection points, explicit hydrogens, link counts and R-atom ligand
     * order are applied afterwards.
     */
    private void processFragment(CDXObject fr, Molecule m,
                                 double xShift, double yShift, boolean inSgroup) throws MolFormatException
    {
        // Only the first child node's first text is used. When that node has no text child, the
        // fragment is processed as normal chemistry.
        if ("False".equals(fr.getProperty("CXN_InterpretChemically"))) {
            CDXObject node = fr.firstChild();
            CDXObject text = node.firstChild();
            while (text != null) {
                if (text.Type() == 32774) {
                    break;
                }
                text = text.Next();
            }
            if (text != null) {
                processText(text, m, xShift, yShift);
                return;
            }
        }
        // isInRgroup needs a BoundingBox, so when one is missing it is computed from node
        // positions and stored on the fragment.
        if (!fr.hasProp("BoundingBox")) {
            fr.setProperty("BoundingBox", getBoundingBox(fr));
        }
        Molecule mol = m;
        boolean rg = false;
        int rp = -1;
        int rgnum = isInRgroup(fr);
        // R-group membership is checked before reaction roles, so a fragment inside an
        // alternative-group box is never a reactant or product. isInRgroup returns 0 for an
        // unreadable group name, and that still counts as membership.
        if (!altgr.isEmpty() && rgnum >= 0) {
            mol = new Molecule();
            rg = true;
        } else if (!grapArrows && reactants != null && products != null) {
            if (reactants.contains(fr.getID())) {
                rp = 0;
                mol = new Molecule();
            } else if (products.contains(fr.getID())) {
                rp = 1;
                mol = new Molecule();
            }
        }

        CDXObject curr = fr.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32772:
                    processNode(curr, mol, xShift, yShift, inSgroup);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }
        curr = fr.firstChild();
        while (curr != null) {
            if (curr.Type() == 32773) {
                processBond(curr, mol, inSgroup);

            } else if (curr.Type() == 32775) {
                processGraphic(curr, mol, xShift, yShift);

            }
            curr = curr.Next();
        }
        // An R-group member is added to the RgMolecule that owns m. Any other owner raises
        // MolFormatException.
        if (rg) {
            if (m.getParent() instanceof RgMolecule) {
                RgMolecule rgm = (RgMolecule)m.getParent();
                rgm.addRgroup(rgnum, mol);
            } else {
                throw new MolFormatException("importig rgroup to a non RgMolecule");
            }
        }
        if (rp != -1) {
            if (m instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)m;
                rxn.addComponent(mol, rp);
            } else {
                throw new MolFormatException("reading reaction into non reaction molecule.");
            }
        }

        // Outside abbreviations, collected connection points become R-group attachment atoms on
        // the atoms they alias. With ConnectionOrder, the listed IDs get attachment numbers by
        // position: 1 for the first, 2 for the second, and so on. Without it, each collected point
        // gets number 1. The bond order stored on the point is used, or 1 when it is not an
        // integer, and the point's own position is copied to the new atom.
        if (!inSgroup) {
            String tmpConnections = (String)fr.getProperty("ConnectionOrder");
            if (tmpConnections != null) {
                String[] connections = tmpConnections.split(" ");
                for (int i = 0; i < connections.length; i++) {
                    // Each listed ID must have been collected in connectionPoints and must resolve
                    // to an atom.
                    MolAtom ma = (MolAtom)id.get(connections[i]);
                    CDXObject externalConnectionPoint = connectionPoints.get(connections[i]);
                    String orderS = (String)externalConnectionPoint.getProperty("ConnectionPointOrder");
                    int order = 1;
                    try {
                        order = Integer.parseInt(orderS);
                    } catch (NumberFormatException e) {}
                    MolAtom con = ma.addRgroupAttachmentPoint(i + 1, order);
                    setAtomProperties(externalConnectionPoint, con, xShift, yShift);
                }
                // The map is cleared so points do not carry over to the next fragment, and the
                // fallback below then finds nothing.
                connectionPoints.clear();
            }
            if (!connectionPoints.isEmpty()) {
                Iterator<String> i = connectionPoints.keySet().iterator();
                while (i.hasNext()) {
                    String cp = i.next();
                    CDXObject externalConnectionPoint = connectionPoints.get(cp);
                    MolAtom ma = (MolAtom)id.get(cp);
                    String orderS = (String)externalConnectionPoint.getProperty("ConnectionPointOrder");
                    int order = 1;
                    try {
                        order = Integer.parseInt(orderS);
                    } catch (NumberFormatException e) {}
                    MolAtom con = ma.addRgroupAttachmentPoint(1, order);
                    setAtomProperties(externalConnectionPoint, con, xShift, yShift);
                }
                connectionPoints.clear();
            }
        }

        CDXObject node = fr.firstChild();
        while (node != null) {
            if (node.Type() == 32772) {
                Object o = id.get(node.ID());
                if (o instanceof MolAtom) {
                    MolAtom ma = (MolAtom)o;
                    // HDash and HDot each add an explicit hydrogen to the atom and mark the atom's
                    // first bond to a hydrogen: HDash with 32 and HDot with 16, both under mask
                    // 48. These are the same values processBond uses for WedgedHashBegin and
                    // WedgeBegin.
                    if (node.hasProp("HDash") && Boolean.parseBoolean((String)node.getProperty("HDash"))) {
                        MolAtom[] mas = {ma};
                        mol.addExplicitHydrogens(0, mas);
                        int bc = ma.getBondCount();
                        for (int i = 0; i < bc; i++) {
                            MolBond mb = ma.getBond(i);
                            MolAtom ma2 = mb.getOtherAtom(ma);
                            if (ma2.getAtno() == 1) {
                                mb.setFlags(32, 48);
                                break;
                            }
                        }
                    }
                    if (node.hasProp("HDot") && Boolean.parseBoolean((String)node.getProperty("HDot"))) {
                        MolAtom[] mas = {ma};
                        mol.addExplicitHydrogens(0, mas);
                        int bc = ma.getBondCount();
                        for (int i = 0; i < bc; i++) {
                            MolBond mb = ma.getBond(i);
                            MolAtom ma2 = mb.getOtherAtom(ma);
                            if (ma2.getAtno() == 1) {
                                mb.setFlags(16, 48);
                                break;
                            }
                        }
                    }
                    // For repetition counts, each bound defaults to 1 and stays 1 when missing or
                    // not an integer. Example: LinkCountHigh 4 alone gives the range 1..4.
                    if (node.hasProp("LinkCountLow") || node.hasProp("LinkCountHigh")) {
                        int lcl = 1;
                        int lch = 1;
                        try {
                            lcl = Integer.parseInt((String)node.getProperty("LinkCountLow"));
                        } catch (NumberFormatException ex) {
                        } catch (NullPointerException ex) {
                        }
                        try {
                            lch = Integer.parseInt((String)node.getProperty("LinkCountHigh"));
                        } catch (NumberFormatException ex) {
                        } catch (NullPointerException ex) {
                        }
                        ma.setMinRepetitions(lcl);
                        ma.setMaxRepetitions(lch);
                        ma.setLinkNodeDefaultOuters();
                    }
                    if (node.hasProp("NodeType")) {
                        if (((String)node.getProperty("NodeType")).equals("NamedAlternativeGroup")) {
                            MolAtom Ratom = (MolAtom)id.get(node.ID());
                            MolBond mb;
                            MolAtom ma2;

                            // BondOrdering lists bond IDs, and the atom at the far end of the i-th
                            // bond becomes ligand i + 1 of the R atom. Each ID must map to a bond
                            // that touches this atom.
                            String bondOrder = (String)node.getProperty("BondOrdering");
                            if (bondOrder != null) {
                                String[] ordering = bondOrder.split(" ");
                                for (int i = 0; i < ordering.length; i++) {
                                    mb = (MolBond)id.get(ordering[i]);
                                    ma2 = mb.getOtherAtom(Ratom);
                                    Ratom.setLigandOrder(i + 1, ma2);
                                }
                            }
                        }
                    }
                }
            }
            node = node.Next();
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            int cip = m.getAtom(i).getFlags() & 0x18;
            int mcip = m.getChirality(i) & 0x18;

        }

    }

    /**
     * check if the fragment should be in an Rgroup
     * @param fr - Fragment candidate
     * @return the R group number, 0 if it cannot be parsed, or -1 if not an rgroup
     */
    private int isInRgroup(CDXObject fr) {
        Set<String> keys = altgr.keySet();
        Iterator<String> i = keys.iterator();
        while (i.hasNext()) {
            String key = i.next();
            String bb = (String)altgr.get(key);
            String[] tarr = bb.split(" ");
            String rgname = tarr[0];
            // Groups are tried in HashMap order, which is unspecified, and the first box
            // containing the fragment decides. Y values are negated on both boxes, and containment
            // requires every fragment edge to lie on or inside the group's edges. Example: group
            // "R1 0 0 100 100" contains fragment box "10 10 50 50", since 0 <= 10, 0 >= -10, -100
            // <= -50 and 100 >= 50.
            double altg_left = Double.parseDouble(tarr[1]);
            double altg_top = -Double.parseDouble(tarr[2]);
            double altg_right = Double.parseDouble(tarr[3]);
            double altg_bottom = -Double.parseDouble(tarr[4]);

            bb = (String)fr.getProperty("BoundingBox");
            tarr = bb.split(" ");
            double left = Double.parseDouble(tarr[0]);
            double top = -Double.parseDouble(tarr[1]);
            double right = Double.parseDouble(tarr[2]);
            double bottom = -Double.parseDouble(tarr[3]);

            String rgnumber = rgname.substring(1);

            if ((altg_left <= left && altg_top >= top && altg_bottom <= bottom && altg_right >= right)) {
                try {
                    return Integer.parseInt(rgnumber);
                } catch (NumberFormatException nfex) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Adds a text box for a text object, with its box converted like other coordinates. A lone "+"
     * is skipped unless grapArrows is true, and null text adds nothing. Style children become
     * formatted runs, each prefixed by an option block in braces, and the joined string is stored
     * as the box's text attribute.
     */
    private void processText(CDXObject text, Molecule mol, double xShift, double yShift) {
        MDocument md = mol.getDocument();
        if (md == null) {
            md = new MDocument(mol);
        }
        MTextBox textbox = new MTextBox();
        String tmp = (String)text.getProperty("BoundingBox");
        String[] tarr = tmp.split(" ");
        double left = addCoord(Double.parseDouble(tarr[0]), xShift);
        double top = addCoord(-Double.parseDouble(tarr[1]), yShift);
        double right = addCoord(Double.parseDouble(tarr[2]), xShift);
        double bottom = addCoord(-Double.parseDouble(tarr[3]), yShift);

        String t2 = (String)text.getProperty("Text");
        if (t2 != null && (!t2.equals("+") || grapArrows)) { // a lone "+" is dropped unless arrows are kept as graphics
            // Text that uses bare carriage returns as line breaks is converted to newlines. Text
            // containing any CRLF pair is left unchanged.
            if (t2.contains("\r") && !t2.contains("\r\n")) {
                t2 = t2.replaceAll("\r", "\n");
            }
            MPoint tL = new MPoint(left, top);
            MPoint bR = new MPoint(right, bottom);
            textbox.setCorners(tL, bR);
            if (text.hasProp("RotationAngle")) {
                // The angle is divided by 65536, negated and converted from degrees to radians,
                // and the box is then rotated about its center. Example: 5898240 gives -90
                // degrees.
                double angle = -Double.parseDouble((String)text.getProperty("RotationAngle"))/65536;
                CTransform3D rotation = new CTransform3D();
                rotation.setRotation(1,1,1, Math.toRadians(angle));
                DPoint3 center = new DPoint3();
                textbox.calcCenter(center, null);
                rotation.setRotationCenter(center);
                textbox.transform(rotation, 0, null);
            }
            textbox.setAutoSize(true);
            //compose text
            CDXObject style = text.firstChild();
            StringBuffer formattedText = new StringBuffer();
            int begin = 0, end = 0;
            boolean wasBold = false;
            boolean wasItalic = false;
            boolean wasSub = false;
            boolean wasSuper = false;
            while (style != null) {
                // Each style run, a child of type 258, builds one option block. Subscript and
                // superscript options are written only when that state changes, and bold and
                // italic emit their off forms only after having been on. Example: face 33 on the
                // first run gives {subL=-1,scale=0.7,dy=-0.4,bold,font=...,size=...,fg=#...}
                // before the run's text.
                if (style.Type() == 258) {
                    try {
                        StringBuffer styleOpts = new StringBuffer("{");
                        String strFace = (String)style.getProperty("face");
                        if (strFace == null || strFace.equals("")) {
                            strFace = "0";
                        }
                        int face = Integer.parseInt(strFace);
                        if ((face & 32) != 0) { //subscript
                            if (!wasSub) {
                                styleOpts.append("subL=-1,");
                                styleOpts.append("scale=0.7,");
                                styleOpts.append("dy=-0.4,");
                                wasSub = true;
                            }
                        }  else if (wasSub) {
                            styleOpts.append("subL=0,");
                            styleOpts.append("scale=1,");
                            wasSub = false;
                        }
                        if ((face & 64) != 0) { //superscript
                            if (!wasSuper) {
                                styleOpts.append("subL=1,");
                                styleOpts.append("scale=0.7,");
                                styleOpts.append("dy=0.6,");
                                wasSuper = true;
                            }
                        }  else if (wasSuper) {
                            if ((face & 32) == 0) { // a subscript run has set its level above
                                styleOpts.append("subL=0,");
                                styleOpts.append("scale=1,");
                            }
                            wasSuper = false;
                        }
                        if ((face & 1) != 0) {
                            styleOpts.append("bold,");
                            wasBold = true;
                        } else if (wasBold) {
                            styleOpts.append("nobold,");
                            wasBold = false;
                        }
                        if ((face & 2) != 0) {
                            styleOpts.append("italic,");
                            wasItalic = true;
                        } else if (wasItalic) {
                            styleOpts.append("noitalic,");
                            wasItalic = false;
                        }
                        String fontId = (String)style.getProperty("font");
                        CDXObject font = fonts.get(fontId);
                        String fontName = "SansSerif";
                        if (font != null) {
                            fontName = (String)font.getProperty("name");
                        }
                        styleOpts.append("font=" + fontName + ",");
                        String strSize = (String)style.getProperty("size");
                        // Size is scaled by 0.8 and, for FromCDX input, also divided by 20, so
                        // size 240 gives 9.6.
                        double size = Double.parseDouble(strSize);
                        size *= 0.8;
                        if (fromCDX) {
                            size = size / 20;
                        }
                        styleOpts.append("size=" + size + ",");
                        String strColorId = (String)style.getProperty("color");
                        if (strColorId == null || strColorId.equals("")) {
                            strColorId = "0";
                        }
                        int colorId = Integer.parseInt(strColorId);
                        // getRGB includes the alpha byte, so for an opaque color the hex string
                        // has eight digits and dropping the first two leaves RRGGBB. Example: red
                        // gives "ffff0000", which is written as fg=#ff0000.
                        String rgb = Integer.toHexString(color[colorId].getRGB());
                        rgb = rgb.substring(2, rgb.length());
                        styleOpts.append("fg=#" + rgb + "}");
                        String currentText;
                        // FromCDX runs hold no text of their own. Each run covers the full text
                        // from the previous cut up to the next sibling's charstart, or to the end
                        // for the last run. Example: runs starting at 0 and 3 over "CH3OH" give
                        // "CH3" and "OH".
                        if (fromCDX) {
                            String strEnd;
                            if (style.Next() != null) {
                                strEnd = (String)style.Next().getProperty("charstart");
                            } else {
                                strEnd = Integer.toString(t2.length());
                            }
                            end = Integer.parseInt(strEnd);
                            currentText = t2.substring(begin, end);
                            begin = end;
                        } else {
                            currentText = (String)style.getProperty("Text");
                        }
                        formattedText.append(styleOpts.toString() + currentText);
                    } catch (NumberFormatException e) {
                        // A run with a number that will not parse is printed to standard error and
                        // left out of the text.
                        e.printStackTrace();
                    }
                }
                style = style.Next();
            }
            // Justification is copied unchanged into the halign attribute.
            String halign = (String)text.getProperty("Justification");
            if (halign != null) {
                textbox.setAttribute("halign", halign);
            }
            textbox.setAttribute("text", formattedText.toString());
            md.addObject(textbox);
        }
    }

    /**
     * Prints an object and then all its descendants, depth first, to standard error.
     */
    private void printToErr(CDXObject obj) {
        System.err.println(obj.toString());
        CDXObject c = obj.firstChild();
        while (c != null) {
            printToErr(c);
            c = c.Next();
        }
    }

    /**
     * Reads a whole document tree into mol, wrapping it as the root of a new RgMolecule unless it
     * already is one. It returns false at once for a null root, and otherwise returns true when
     * the resulting document holds any objects. The order is fixed: document settings (scale,
     * name, comment, line width, fonts, colors), then the preprocessing pass, the reaction-mode
     * choice, the main page pass, atom maps, bracket S-groups and R-group layout.
     */
    public boolean readMol(CDXObject root, Molecule mol) throws MolFormatException {
        if (root == null) {
            return false;
        }
        RgMolecule rgmol = null;
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule)mol;
        } else {
            rgmol = new RgMolecule();
            rgmol.setRoot(mol);
        }
        Molecule m = rgmol;

        MDocument md = m.getDocument();
        if (md == null) {
            md = new MDocument(m);
        }
        if (root.hasProp("FromCDX")) {
            fromCDX = true;
        }
        // Scale example: with the default bond length 1966080, a bond of that length in file units
        // becomes 1.54.
        double cdxBondLength = 1966080; //set default bond length value
        if (root.hasProp("BondLength")) {
            cdxBondLength = Double.parseDouble((String)root.Prop("BondLength"));
        }
        cdxUnitsToMarvin = 1.54/cdxBondLength;
        String name = (String)root.getProperty("Name");
        if (name != null) {
            m.setName(name);
        }
        String comment = (String)root.getProperty("Comment");
        if (comment != null) {
            m.setComment(comment);
        }
        String lw= (String)root.getProperty("LineWidth");
        if (lw != null) {
            lineWidth = Double.parseDouble(lw);
        }
        CDXObject fontTable = null;
        // FromCDX documents carry the font table as a property. Other documents hold it as a child
        // of type 256, and the first such child is used.
        if (fromCDX) { //the font table is stored as a property
            fontTable = (CDXObject)root.getProperty("fonttable");
        } else { //look through the children
            CDXObject currentChild = root.firstChild();
            while (currentChild != null) {
                if (currentChild.Type() == 256) {
                    fontTable = currentChild;
                    break;
                }
                currentChild = currentChild.Next();
            }
        }
        if (fontTable != null) {
            CDXObject font = fontTable.firstChild();
            while (font != null) {
                fonts.put(font.ID(), font);
                font = font.Next();
            }
        }
        //fill the color array
        if (fromCDX) {
            color = (Color[])root.getProperty("colors");
        } else {
            CDXObject colorTable = root.firstChild();
            while (colorTable != null) {
                if (colorTable.Type() == 768) {
                    break;
                }
                colorTable = colorTable.Next();
            }

            // Slots 0 and 1 are fixed black and white, and file colors start at index 2; without
            // a child of type 768 only these two are kept. The count takes in the empty node that
            // ends every child chain, so the array holds the file colors at 2 to count + 1.
            CDXObject icolor = colorTable != null ? colorTable.firstChild() : null;

            int colornum = 0;
            while (icolor != null) {
                colornum++;
                icolor = icolor.Next();
            }

            icolor = colorTable != null ? colorTable.firstChild() : null;
            color = new Color[Math.max(colornum + 1, 2)];
            color[0] = Color.black;
            color[1] = Color.white;
            colornum = 2;
            while (icolor != null) {
                // Only children of type 769 become colors, read as float r, g and b values. new
                // Color(float, float, float) expects each component to lie between 0 and 1.
                if (icolor.Type() == 769) {
                    color[colornum] = new Color(
                                              Float.parseFloat((String)icolor.getProperty("r")),
                                              Float.parseFloat((String)icolor.getProperty("g")),
                                              Float.parseFloat((String)icolor.getProperty("b")));
                    colornum++;
                }
                icolor = icolor.Next();
            }
        }
        // Preprocessing must run before any page is converted, because it fills id, graphics and
        // altgr and sets the reaction steps and counters that the mode choice and the main pass
        // read.
        preprocessCDX(root, m, 0, 0);
        // Listed reactants and products that point at fragments marked as not chemical are
        // collected and passed to the lists' remove method, so label-only fragments are drawn as
        // text. When both lists end up empty, grapArrows is set and no reaction is built.
        if (products != null && reactants != null) {
            // ignore CXN_InterpretChemically="False" fragments in reaction mode
            IntVector toRemove = new IntVector();
            for (int i = 0; i < reactants.size(); i++) {
                int index = reactants.get(i);
                CDXObject frag = (CDXObject)id.get(Integer.toString(index));
                if ("False".equals(frag.getProperty("CXN_InterpretChemically"))) {
                    toRemove.add(index);
                }
            }
            for (int i = 0; i < toRemove.size(); i++) {
                reactants.remove(toRemove.get(i));
            }
            toRemove.clear();
            for (int i = 0; i < products.size(); i++) {
                int index = products.get(i);
                CDXObject frag = (CDXObject)id.get(Integer.toString(index));
                if ("False".equals(frag.getProperty("CXN_InterpretChemically"))) {
                    toRemove.add(index);
                }
            }
            for (int i = 0; i < toRemove.size(); i++) {
                products.remove(toRemove.get(i));
            }
            if (reactants.size() == 0 && products.size() == 0) {
                grapArrows = true;
            }
        }
        // switch to reaction mode for a single reaction step
        //              or a single arrow with real fragments
        if (m instanceof RgMolecule) {
            // The root set above is replaced by a new RxnMolecule when arrows are not kept as
            // graphics and either exactly one step was read, or there was no step, one arrow and
            // at least one real fragment. A root that is already an RxnMolecule is kept.
            RgMolecule rg = (RgMolecule)m;
            Molecule rootMol = rg.getRoot();
            if (!grapArrows && (stepNum == 1 || (stepNum == 0 && arrowNum == 1 && realFragCount != 0)) && !(rootMol instanceof RxnMolecule))
            {
                rg.setRoot(new RxnMolecule());
            }
        }
        //create molecule
        CDXObject curr = root.firstChild();
        // In the main pass, only page children of the root are converted, each with zero shift.
        while (curr != null) {
            switch (curr.Type()) {
                case 32769:
                    processPage(curr, rgmol, 0, 0);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }
        // Pair i gives both of its atoms map number i + 1, and every mapped ID must resolve to an
        // atom.
        if (!grapArrows && atomMapR != null) {
            for (int i = 0; i < atomMapR.length; i++) {
                MolAtom r = (MolAtom)id.get(Integer.toString(atomMapR[i]));
                MolAtom p = (MolAtom)id.get(Integer.toString(atomMapP[i]));
                r.setAtomMap(i+1);
                p.setAtomMap(i+1);
            }
        }
        //Sorting brackets
        boolean wasChange = true;
        // Bubble sort of the registered groups by their count of bracketed IDs, ascending and
        // stable, that moves sgANum and bracketedGroup together. Smaller groups are converted
        // first so that larger enclosing groups can adopt them. Example: counts [5, 2, 9] become
        // [2, 5, 9].
        while (wasChange) {
            wasChange = false;
            for (int i = 1; i < sgNumber; i++) {
                if ((sgANum[i-1]) > sgANum[i]) {
                    int tmp = sgANum[i];
                    sgANum[i] = sgANum[i-1];
                    sgANum[i-1] = tmp;
                    CDXObject tmpcdx = bracketedGroup[i];
                    bracketedGroup[i] = bracketedGroup[i-1];
                    bracketedGroup[i-1] = tmpcdx;
                    wasChange = true;
                }
            }
        }
        for (int i = 0; i < sgNumber; i++) {
            postprocessBracketedGroup(bracketedGroup[i], m, 0, 0);
        }
        // This runs only when an anonymous alternative group produced R-group members.
        if (cleanFrags && m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)m;
            GeomUtil.arrangeRgoups(rg);
        }
        return !m.getDocument().isEmpty();
    }

    /**
     * Starts the preprocessing pass by handing each page child of the root to preprocessPage.
     */
    private void preprocessCDX(CDXObject root, Molecule m,
                               double xShift, double yShift) throws MolFormatException {
        CDXObject curr = root.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32769:
                    preprocessPage(curr, m, xShift, yShift);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }
    }

    /**
     * Visits a page's direct children once, sending fragments, graphics, groups, schemes,
     * alternative groups and steps to their preprocessors. This way ID lookups, arrow counts,
     * reaction steps and R-group boxes are known before processPage runs.
     */
    private void preprocessPage(CDXObject page, Molecule mol, double xShift, double yShift) throws MolFormatException {
        CDXObject curr = page.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32771:
                    preprocessFragment(curr, mol, xShift, yShift);
                    break;
                case 32775:
                    preprocessGraphic(curr, mol);
                    break;
                case 32770:
                    preprocessGroup(curr, mol, xShift, yShift);
                    break;
                case 32781:
                    processScheme(curr, mol);
                    break;
                case 32778:
                    preprocessAltGroup(curr, mol, xShift, yShift);
                    break;
                case 32782:
                    processStep(curr, mol);
                    break;
            }
            curr = curr.Next();
        }
    }

    /**
     * Converts the fragments and groups of an alternative group into m. processFragment decides,
     * through the box recorded in altgr, that they become R-group members.
     */
    private void processAltGroup(CDXObject altg, Molecule m, double xShift, double yShift) throws MolFormatException {
        CDXObject curr = altg.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32771:
                    processFragment(curr, m, xShift, yShift, false);
                    break;
                case 32770:
                    processGroup(curr, m, xShift, yShift, false);
                    break;

            }
            curr = curr.Next();
        }

    }

    /**
     * Converts a group's graphics, text, fragments and nested groups. A group listed as a reactant
     * or product collects all of its contents into one new molecule, which is added as a reaction
     * component; otherwise the contents go into mol. A listed group inside a molecule that is not
     * a reaction raises MolFormatException.
     */
    private void processGroup(CDXObject g, Molecule mol, double xShift, double yShift, boolean inSgroup) throws MolFormatException {
        Molecule m = mol;
        int rp = -1;
        if (!grapArrows && reactants != null && products != null) {
            if (reactants.contains(g.getID())) {
                rp = 0;
                mol = new Molecule();
            } else if (products.contains(g.getID())) {
                rp = 1;
                mol = new Molecule();
            }
        }

        CDXObject curr = g.firstChild();
        while (curr != null) {
            switch (curr.Type()) {
                case 32775:
                    processGraphic(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32774:
                    processText(curr, mol, xShift, yShift);
                    curr = curr.Next();
                    break;
                case 32771:
                    processFragment(curr, mol, xShift, yShift, inSgroup);
                    curr = curr.Next();
                    break;
                case 32770:
                    processGroup(curr, mol, xShift, yShift, inSgroup);
                    curr = curr.Next();
                    break;
                default:
                    curr = curr.Next();
            }
        }
        if (rp != -1) {
            if (m instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)m;
                rxn.addComponent(mol, rp);
            } else {
                throw new MolFormatException("reading reaction into non reaction molecule.");
            }
        }
    }

    /**
     * Returns an empty RgMolecule, the container type that readMol works with.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Reads into the document's main molecule graph and returns the same document, dropping
     * readMol's boolean result.
     */
    public MDocument readDocument(CDXObject root, MDocument md) throws MolFormatException {
        readMol(root, (Molecule)md.getMainMoleculeGraph());
        return md;
    }

    /**
     * Adds one bracket shape, built from two bracket graphics, to sg. BracketType is read from the
     * first graphic only: a name containing Curly gives type 2, Round gives type 0, and anything
     * else gives type 1.
     */
    private void addBracket(String[] braID, Molecule mol,Sgroup sg,
                            double xShift, double yShift) {
        CDXObject b0 = graphics.get(braID[0]);
        CDXObject b1 = graphics.get(braID[1]);
        MPoint[] points = getBracketPoints(b0, b1, xShift, yShift);
        MBracket mb = new MBracket();
        mb.setPoints(points);
        String braType = (String)b0.getProperty("BracketType");
        if (braType.indexOf("Curly") > -1) {
            mb.setType(2);
        } else if (braType.indexOf("Round") > -1) {
            mb.setType(0);
        } else {
            mb.setType(1);
        }

        sg.addBracket(mb);
    }

    /**
     * Returns four points taken from the two brackets' boxes: the first box gives mp1 and mp2, the
     * second gives mp3 and mp4, with y negated and z set to 0. When the first bracket's first
     * corner lies left of the second's, the order is mp2, mp3, mp4, mp1; otherwise it is mp4, mp1,
     * mp2, mp3.
     */
    private MPoint[] getBracketPoints(CDXObject b0, CDXObject b1,
                                      double xShift, double yShift) {
        String bb0 = (String)b0.getProperty("BoundingBox");
        String bb1 = (String)b1.getProperty("BoundingBox");
        String[] tmp = bb0.split(" ");
        MPoint mp1 = new MPoint(addCoord(Double.parseDouble(tmp[0]), xShift),
                                addCoord(-Double.parseDouble(tmp[1]), yShift),
                                0);
        MPoint mp2 = new MPoint(addCoord(Double.parseDouble(tmp[2]), xShift),
                                addCoord(-Double.parseDouble(tmp[3]), yShift),
                                0);
        tmp = bb1.split(" ");
        MPoint mp3 = new MPoint(addCoord(Double.parseDouble(tmp[0]), xShift),
                                addCoord(-Double.parseDouble(tmp[1]), yShift),
                                0);
        MPoint mp4 = new MPoint(addCoord(Double.parseDouble(tmp[2]), xShift),
                                addCoord(-Double.parseDouble(tmp[3]), yShift),
                                0);
        if (mp1.getLocation().x < mp3.getLocation().x) {
            return new MPoint[] {mp2, mp3, mp4, mp1};
        } else {
            return new MPoint[] {mp4, mp1, mp2, mp3};
        }
    }

    /**
     * True only when every point lies inside some ring of m; different points may lie in different
     * rings.
     */
    private boolean isInARing(MPoint[] points, Molecule m) {
        for (int i = 0; i < points.length; i++) {
            if (!isInARing(points[i], m)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Tests one point against each smallest ring. The center is the mean atom position, the radius
     * comes from calcRadius, and a tolerance of 1e-7 is allowed. Example: a ring with atoms at
     * (±1, ±1) has center (0,0) and radius sqrt2 * sqrt2 = 2, so a point at (1.5, 0) is inside.
     */
    private boolean isInARing(MPoint mPoint, Molecule mol) {
        int[][] sssr = mol.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            DPoint3 center = calcCenter(sssr[i], mol);
            double radius = calcRadius(sssr[i], mol, center);
            for (int j = 0; j < sssr[i].length; j++) {
                double distance = Math.sqrt(Math.pow(mPoint.getLocation().x-center.x, 2)+
                                            Math.pow(mPoint.getLocation().y-center.y, 2)+
                                            Math.pow(mPoint.getLocation().z-center.z, 2));

                if (distance <= radius+0.0000001) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mean position of the ring's atoms, which are given by atom index.
     */
    private DPoint3 calcCenter(int[] ring, Molecule mol) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < ring.length; i++) {
            MolAtom ma = mol.getAtom(ring[i]);
            x += ma.getX();
            y += ma.getY();
            z += ma.getZ();
        }
        x = x/ring.length;
        y = y/ring.length;
        z = z/ring.length;
        return new DPoint3(x, y, z);
    }

    /**
     * Takes the largest absolute offset from center along each axis separately, which may come
     * from different atoms, and scales the length of that offset vector by sqrt 2. The result is
     * never smaller than the distance to the farthest atom.
     */
    private double calcRadius(int[] ring, Molecule mol, DPoint3 center) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < ring.length; i++) {
            MolAtom ma = mol.getAtom(ring[i]);
            x = Math.max(x, Math.abs(ma.getX()-center.x));
            y = Math.max(y, Math.abs(ma.getY()-center.y));
            z = Math.max(z, Math.abs(ma.getZ()-center.z));
        }
        return Math.sqrt(2)*Math.sqrt(Math.pow(x, 2)+ Math.pow(y, 2)+ Math.pow(z, 2));
    }

    /**
     * Applies each R-logic item child, type 32810, to the RgMolecule. A plain molecule raises
     * MolFormatException.
     */
    private void processRLogic(CDXObject rlog, Molecule mol) throws MolFormatException {
        if (!(mol instanceof RgMolecule)) {
            throw new MolFormatException("Reading R-Logic to a Molecule");
        }
        for (CDXObject child = rlog.firstChild(); child != null; child = child.Next()) {
            int type = child.Type();
            switch (type) {
                case 32810:
                    processRLogicItem(child, mol);
            }
        }
    }

    /**
     * Packs one R-logic rule into an int: the group number in the low bits, bit 15 plus the
     * if-then group shifted to bit 16 when one is given, and bit 31 when RLogicRestH is true.
     * Example: R1 with if-then R2 gives 1 | 32768 | 131072 = 163841. The rule and the occurrence
     * string are stored at index number - 1.
     */
    private void processRLogicItem(CDXObject rlogItem, Molecule mol) {
        RgMolecule rmol = (RgMolecule)mol;

        //RLogicGroup="R1"
        String tmp = (String)rlogItem.getProperty("RLogicGroup");
        // The number follows the first R. A missing or non-numeric RLogicGroup throws.
        int rgid = Integer.parseInt(tmp.substring(tmp.indexOf("R") + 1));

        //RLogicRestH="False"
        boolean restH = rlogItem.hasProp("RLogicRestH") ?
                        Boolean.parseBoolean((String)rlogItem.getProperty("RLogicRestH")) : false;

        //RLogicOccurrence="1-2"
        String occur = (String)rlogItem.getProperty("RLogicOccurrence");

        //RLogicIfThenGroup="R1"
        tmp = (String)rlogItem.getProperty("RLogicIfThenGroup");
        // A missing or unreadable if-then group leaves -1, which means no dependency bits are set.
        int otherGroup = -1;
        try {
            otherGroup = Integer.parseInt(tmp.substring(tmp.indexOf("R") + 1));
        } catch (Exception e) {
            // nop
        }

        int f = rgid;
        if (otherGroup > -1) {
            f = f | (1 << 15) | (otherGroup << 16); //bit15, bit16-23
        }
        if (restH) {
            f = f | (1 << 31);
        }

        int rgIndex = rgid - 1;
        rmol.setRlogic(rgIndex, f);
        if (occur != null) {
            rmol.setRlogicRange(rgIndex, occur);
        }
    }

    /**
     * Circle helper that draws an ellipse with equal radii.
     */
    private void addCircle(MPoint mp, double r, Color c, MDocument md) {
        addEllipse(mp, r, r, c, md);
    }

    /**
     * Adds an ellipse of color c whose box spans the center minus and plus the radii on each axis.
     */
    private void addEllipse(MPoint mp, double r1, double r2, Color c, MDocument md) {
        MPoint mp1 = new MPoint(mp.getLocation().x-r1, mp.getLocation().y-r2);
        MPoint mp2 = new MPoint(mp.getLocation().x+r1, mp.getLocation().y+r2);
        MEllipse me = new MEllipse(mp1, mp2, c);
        md.addObject(me);
    }

    /**
     * Draws a TLC plate from its four corners: an optional border, dashed origin and solvent-front
     * lines, and for each visible line child a start mark and ellipses for its visible spots, with
     * Rf labels on request. Line children are spaced evenly along the bottom edge. Spots are
     * placed between a line's origin and front according to their Rf value.
     */
    private void processTLCPlate(CDXObject plate, RgMolecule mol, double xShift, double yShift) {
        String tmp = (String)plate.getProperty("TopLeft");
        String[] tarr = tmp.split(" ");
        MPoint topleft = new MPoint (addCoord(Double.parseDouble(tarr[0]), xShift),
                                     addCoord(-Double.parseDouble(tarr[1]), yShift));

        tmp = (String)plate.getProperty("TopRight");
        tarr = tmp.split(" ");
        MPoint topright = new MPoint (addCoord(Double.parseDouble(tarr[0]), xShift),
                                      addCoord(-Double.parseDouble(tarr[1]), yShift));

        tmp = (String)plate.getProperty("BottomLeft");
        tarr = tmp.split(" ");
        MPoint bottomleft = new MPoint (addCoord(Double.parseDouble(tarr[0]), xShift),
                                       addCoord(-Double.parseDouble(tarr[1]), yShift));

        tmp = (String)plate.getProperty("BottomRight");
        tarr = tmp.split(" ");
        MPoint bottomright = new MPoint (addCoord(Double.parseDouble(tarr[0]), xShift),
                                       addCoord(-Double.parseDouble(tarr[1]), yShift));

        //plate

        MDocument md = mol.getDocument();
        //border
        if (!plate.hasProp("ShowBorders") || (plate.hasProp("ShowBorders") &&
                                              Boolean.parseBoolean((String)plate.getProperty("ShowBorders")))) {
            // The border is drawn unless ShowBorders is present and not true. The same rule
            // governs the origin, the solvent front, line children and spots.
            MRectangle mr = new MRectangle();
            mr.setPoints(new MPoint[]{topleft, topright, bottomright, bottomleft});
            md.addObject(mr);
        }
        //origin
        double origin = 0.1;
        // The origin fraction defaults to 0.1, and values outside 0..1 fall back to 0.1. It is
        // measured from the bottom edge toward the top edge.
        if (plate.hasProp("OriginFraction")) {
            origin = Double.parseDouble((String)plate.getProperty("OriginFraction"));
            if (origin < 0 || origin > 1) {
                origin = 0.1;
            }
        }
        if (!plate.hasProp("ShowOrigin") || (plate.hasProp("ShowOrigin") &&
                                             Boolean.parseBoolean((String)plate.getProperty("ShowOrigin")))) {
            addFractionLine(topleft, bottomleft, bottomright, origin, md);
        }
        //solvent
        double solvent = 0.1;
        // SolventFrontFraction is measured from the top, so it is turned into a fraction from the
        // bottom. Example: 0.2 puts the front line at 0.8 of the height.
        if (plate.hasProp("SolventFrontFraction")) {
            solvent = Double.parseDouble((String)plate.getProperty("SolventFrontFraction"));
            if (solvent < 0 || solvent > 1) {
                solvent = 0.1;
            }
        }
        solvent = 1-solvent;
        if (!plate.hasProp("ShowSolventFront") || (plate.hasProp("ShowSolventFront") &&
                                                   Boolean.parseBoolean((String)plate.getProperty("ShowSolventFront")))) {
            addFractionLine(topleft, bottomleft, bottomright, solvent, md);
        }
        //line
        int lineNum = getLineCount(plate);
        CDXObject line = plate.firstChild();
        // Line child k of n sits at k/(n + 1) along the bottom edge, so 3 line children fall at
        // 1/4, 1/2 and 3/4.
        double lineShiftX = (bottomright.getLocation().x-bottomleft.getLocation().x)/(lineNum+1);
        double lineShiftY = (bottomright.getLocation().y-bottomleft.getLocation().y)/(lineNum+1);
        // UP runs along the right edge from topright to bottomright and RIGHT runs along the
        // bottom edge, both scaled to unit length. Marks and spots are laid out in this frame, so
        // they follow a rotated plate.
        DPoint3 UP = new DPoint3(bottomright.getLocation().x-topright.getLocation().x,
                                 bottomright.getLocation().y-topright.getLocation().y, 0);
        DPoint3 RIGHT = new DPoint3(bottomright.getLocation().x-bottomleft.getLocation().x,
                                    bottomright.getLocation().y-bottomleft.getLocation().y,0);
        setToUnitLength(UP);
        setToUnitLength(RIGHT);
        // From here on, lineNum is the 1-based position of a line child. It advances for every
        // line child, visible or not, so hidden ones keep their slot.
        lineNum = 1;
        while (line != null) {
            if (line.Type() == 32798) {
                // Each lane's own Visible property controls whether it is drawn.
                if (!line.hasProp("Visible") || (line.hasProp("Visible") &&
                                                 Boolean.parseBoolean((String)line.getProperty("Visible")))) {
                    //lineStart
                    double Dy = (topleft.getLocation().y-bottomleft.getLocation().y)*origin;
                    double Dx = (topleft.getLocation().x-bottomleft.getLocation().x)*origin;
                    DPoint3 lineStart = new DPoint3(bottomleft.getLocation().x+Dx+lineShiftX*lineNum,
                                               bottomleft.getLocation().y+Dy+lineShiftY*lineNum, 0);
                    // The start mark is a short segment across the line at the origin, reaching
                    // 0.15 to each side along UP.
                    MPolyline startMark = new MPolyline(new MPoint(lineStart.x-UP.x*0.15, lineStart.y-UP.y*0.15),
                                                        new MPoint(lineStart.x+UP.x*0.15, lineStart.y+UP.y*0.15));
                    md.addObject(startMark);
                    //lineEnd
                    Dy = (topleft.getLocation().y-bottomleft.getLocation().y)*solvent;
                    Dx = (topleft.getLocation().x-bottomleft.getLocation().x)*solvent;
                    DPoint3 lineEnd = new DPoint3(bottomleft.getLocation().x+Dx+lineShiftX*lineNum,
                                                     bottomleft.getLocation().y+Dy+lineShiftY*lineNum, 0);

                    //spot
                    CDXObject spot = line.firstChild();

                    while (spot != null) {
                        if (spot.Type() == 32799) {

                            if (!spot.hasProp("Visible") || (spot.hasProp("Visible") &&
                                                             Boolean.parseBoolean((String)spot.getProperty("Visible")))){
                                // Spot center = start*(1 - Rf) + end*Rf, so Rf 0 sits on the
                                // origin and Rf 1 on the front. The half width and half height are
                                // the scaled halves of Width and Height, and Tail adds half its
                                // length to the height.
                                double rf = Double.parseDouble((String)spot.getProperty("Rf"));
                                DPoint3 center = new DPoint3((lineStart.x*(1-rf) + lineEnd.x*rf),
                                                        (lineStart.y*(1-rf) + lineEnd.y*rf), 0);
                                double halfSpotWidth = addCoord(Double.parseDouble((String)spot.getProperty("Width"))/2, 0);
                                double halfSpotHeight = addCoord(Double.parseDouble((String)spot.getProperty("Height"))/2, 0);
                                double tail = addCoord(Double.parseDouble((String)spot.getProperty("Tail")), 0);
                                halfSpotHeight += tail/2;

                                // The color ID defaults to 3 when the spot has no color.
                                int colorId = Integer.parseInt(spot.hasProp("color") ? (String)spot.getProperty("color") : "3");
                                MPoint[] spotPoints = new MPoint[4];
                                spotPoints[0] = new MPoint(center.x-UP.x*halfSpotWidth-RIGHT.x*halfSpotWidth,
                                                           center.y-UP.y*halfSpotHeight-RIGHT.y*halfSpotHeight);
                                spotPoints[1] = new MPoint(center.x+UP.x*halfSpotWidth-RIGHT.x*halfSpotWidth,
                                                           center.y+UP.y*halfSpotHeight-RIGHT.y*halfSpotHeight);
                                spotPoints[2] = new MPoint(center.x+UP.x*halfSpotWidth+RIGHT.x*halfSpotWidth,
                                                           center.y+UP.y*halfSpotHeight+RIGHT.y*halfSpotHeight);
                                spotPoints[3] = new MPoint(center.x-UP.x*halfSpotWidth+RIGHT.x*halfSpotWidth,
                                                           center.y-UP.y*halfSpotHeight+RIGHT.y*halfSpotHeight);

                                MEllipse me = new MEllipse();
                                int ct = 0;
                                // CurveType 0 sets the outline color. Bit 4 doubles the thickness,
                                // bit 0x80 fills and colors the spot, and bit 0x200 adds a second
                                // outline 0.2 larger in both half sizes. A value that does not
                                // parse stays 0.
                                if (spot.hasProp("CurveType")) {
                                    try {
                                        ct = Integer.parseInt((String)spot.getProperty("CurveType"));
                                    } catch (Exception e) {}
                                }
                                if (ct == 0) {
                                    me.setColor(color[colorId]);
                                }
                                if ((ct & 4) != 0) {
                                    me.setThickness(me.getThickness()*2); //thick
                                }
                                if ((ct & 0x80) != 0) {
                                    me.setBackground(color[colorId]);    //filled (128)
                                    me.setColor(color[colorId]);
                                }
                                me.setPoints(spotPoints);
                                md.addObject(me);
                                if ((ct&0x200)!=0) {        // second, larger outline (512)
                                    spotPoints = new MPoint[4];
                                    halfSpotHeight += 0.2;
                                    halfSpotWidth += 0.2;
                                    spotPoints[0] = new MPoint(center.x-UP.x*halfSpotWidth-RIGHT.x*halfSpotWidth,
                                                               center.y-UP.y*halfSpotHeight-RIGHT.y*halfSpotHeight);
                                    spotPoints[1] = new MPoint(center.x+UP.x*halfSpotWidth-RIGHT.x*halfSpotWidth,
                                                               center.y+UP.y*halfSpotHeight-RIGHT.y*halfSpotHeight);
                                    spotPoints[2] = new MPoint(center.x+UP.x*halfSpotWidth+RIGHT.x*halfSpotWidth,
                                                               center.y+UP.y*halfSpotHeight+RIGHT.y*halfSpotHeight);
                                    spotPoints[3] = new MPoint(center.x-UP.x*halfSpotWidth+RIGHT.x*halfSpotWidth,
                                                               center.y-UP.y*halfSpotHeight+RIGHT.y*halfSpotHeight);
                                    me = new MEllipse();
                                    me.setPoints(spotPoints);
                                    me.setColor(color[colorId]);
                                    md.addObject(me);
                                }
                                if (spot.hasProp("ShowRf") &&
                                         Boolean.parseBoolean((String)spot.getProperty("ShowRf"))) {
                                    // With ShowRf, the label text is the spot's first child's
                                    // first child.
                                    CDXObject textBox = spot.firstChild().firstChild();
                                    processText(textBox, mol, xShift, yShift);
                                }



                            }
                        }
                        spot = spot.Next();
                    }
                }
                lineNum++;
            }
            line = line.Next();
        }
    }


    /**
     * Counts the plate's children of type 32798, whether visible or hidden, matching the children
     * processTLCPlate lays out.
     */
    private int getLineCount(CDXObject plate) {
        CDXObject line = plate.firstChild();
        int lineNum = 0;
        while (line != null) {
            if (line.Type() == 32798) {
                lineNum++;
            }
            line = line.Next();
        }
        return lineNum;
    }

    /**
     * Draws a dashed line parallel to the bottom edge, shifted toward the top by fraction times
     * the left edge's vector. Fraction 0 lies on the bottom edge and 1 on the top edge, and the
     * line has 10 dashes.
     */
    private void addFractionLine(MPoint topleft, MPoint bottomleft,
                                 MPoint bottomright, double fraction, MDocument md) {
        double Dy = (topleft.getLocation().y-bottomleft.getLocation().y)*fraction;
        double Dx = (topleft.getLocation().x-bottomleft.getLocation().x)*fraction;
        MPoint fractionStart = new MPoint(bottomleft.getLocation().x+Dx,
                bottomleft.getLocation().y+Dy);
        MPoint fractionEnd = new MPoint(bottomright.getLocation().x+Dx,
                bottomright.getLocation().y+Dy);

        addDashedLine(fractionStart, fractionEnd, md, 10);
    }

    /**
     * Splits start–end into numberOfLines segments of length L/numberOfLines and hides
     * L/(2*numberOfLines) of each at its head, which leaves dashes. Example: L = 5 with 10 lines
     * gives 0.5-long segments with 0.25 skipped. The 1.000001 limit lets the last step reach 1
     * despite rounding in the repeated sum, and the first pass, at i = 0, adds a zero-length
     * segment at start.
     */
    private void addDashedLine(MPoint start, MPoint end, MDocument md, int numberOfLines) {
        double dx = end.getLocation().x - start.getLocation().x;
        double dy = end.getLocation().y - start.getLocation().y;
        double dd = 1.0/numberOfLines;
        double skip = Math.sqrt(dx*dx+dy*dy)/(2*numberOfLines);
        MPoint mp1 = start;
        for (double i = 0; i <= 1.000001; i+=dd) {
            MPoint mp2 = new MPoint(start.getLocation().x+dx*i,
                    start.getLocation().y+dy*i);
            MPolyline mpline = new MPolyline(mp1, mp2);
            mpline.setSkip(MPolyline.HEAD, skip);
            mp1 = mp2;
            md.addObject(mpline);
        }
    }

    /**
     * Divides the vector by its own length in place; a zero vector gives NaN components.
     */
    private void setToUnitLength(DPoint3 v) {
        double lenght = Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        v.x /= lenght;
        v.y /= lenght;
        v.z /= lenght;
    }

    /**
     * Rounds an angle to 90, 180 or 270. Values above 225 give 270, values above 135 give 180, and
     * anything up to 135, negatives included, gives 90. Example: 200 gives 180 and 350 gives 270.
     */
    private int roundToCDValues(double angleToRound) {
        int angle = 90;
        if (angleToRound > 135) {
            angle = 180;
        }
        if (angleToRound > 225) {
            angle = 270;
        }
        return angle;
    }

}
