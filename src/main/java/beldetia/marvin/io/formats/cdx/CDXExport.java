/*
 * Serializes a molecule and its document into a little-endian binary byte array. convert writes a
 * fixed header, the document box and bond length, a color table and a font table, then a page
 * holding a reaction, an R-group structure with its groups, or one molecule, followed by text
 * boxes, ellipses, rectangles and arrow polylines. Each object opens with a 16-bit tag and a
 * 32-bit id from the shared counter cID and closes with a zero word; properties are a tag, a
 * length and the value, and large lengths use a 0xFFFF marker plus a 32-bit length. The HashMap
 * id, filled as atoms, bonds, fragments and fonts are written, turns model objects into the ids
 * that later records cite, so atoms must be written before the bonds, brackets and reaction steps
 * that point to them. All coordinates go through xCoord, yCoord and zCoord, which rely on the y
 * flip and shifts that convert sets up first.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Per-export state lives in fields: convert sets xShift, yShift, encoding and is3d, and every
 * writer reads them. cID is never reset by convert, so ids keep rising across calls on one
 * instance.
 */
public class CDXExport extends MolExportModule implements CDXConstants {

    String format = "cdx";
    /**
     * Next object id to hand out; each writer that opens an object writes the current value and
     * then increments it, so ids come out in write order.
     */
    int cID = 1;
    /**
     * Output length that one 1.54 input unit maps to (1966080 units); convert also writes it as
     * the document's bond-length property.
     */
    double cdxBondLength = 0x1E0000;
    /**
     * Set by convert when the source molecule has more than two dimensions; addAtom then adds a
     * three-coordinate position property for every atom.
     */
    boolean is3d = false;
    /**
     * Offsets in output units added by xCoord and yCoord; convert computes them from the document
     * center before anything positioned is written.
     */
    int xShift = 0;
    int yShift = 0;


    /**
     * Registered first in convert's font map, so it takes the first id handed out there; text
     * sections with no font, and the isotope labels, use its id.
     */
    MFont defFont = new MFont("SansSerif", Font.PLAIN, 12.0);
    /**
     * Charset used to turn text into bytes; only convert sets it, so addTextBox and
     * addSubTextBoxForHIsotopes must run after convert's font-table step.
     */
    String encoding;

    /**
     * Returns true, the whole document is exported.
     */
    public boolean isDocumentExport() {
        return true;
    }


    /**
     * Writes the bracket graphics and bracketed-group records for one Sgroup, then the group's
     * shared properties and its atom id list. Every atom of the Sgroup graph must already have an
     * entry in id, because the list is built with Integer.parseInt on those entries. addMol calls
     * this after closing the fragment.
     */
    private void addBracketedGroup(Sgroup sg, HashMap id, ByteArrayOutputStream out) throws IOException {
        MoleculeGraph mg = sg.getSgroupGraph();

        ArrayList<MBracket> braList = sg.getBrackets();

        // With no stored brackets, a pair is sized to the box around the Sgroup's atoms, whose y
        // values convert has already negated.
        if (braList == null) {
            double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
            double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
            for (int i = mg.getAtomCount() - 1; i >= 0; i--) {

                MolAtom atom = mg.getAtom(i);

                double x = atom.getX();
                xmin = Math.min(x, xmin);
                xmax = Math.max(x, xmax);

                double y = atom.getY();
                ymin = Math.min(y, ymin);
                ymax = Math.max(y, ymax);
            }
            DPoint3 topLeft = new DPoint3(xmin, ymin, 0);
            DPoint3 bottomRigth = new DPoint3(xmax, ymax, 0);

            // Each bracket writer takes the current cID as its own id, so reading cID just before
            // the call captures the id that the attachment record will cite.
            int rightBracket = cID;
            addRigthBracket(topLeft, bottomRigth, sg, out, true, 1);
            int leftBracket = cID;
            addLeftBracket(topLeft, bottomRigth, out, true, 1);

            // Opens the bracketed-group object; the two attachment objects that follow each cite
            // one of the bracket ids just captured.
            writeInt16(0x8017, out);
            writeInt32(cID, out);
            cID++;

            //rb
            addGrapAttach(rightBracket, out);
            //lb
            addGrapAttach(leftBracket, out);
        } else {
            // One bracket pair and one group object per stored MBracket; bracketIndexes records
            // each pair's starting id.
            int[] bracketIndexes = new int[braList.size()];
            for (int i = 0; i < braList.size(); i++) {

                bracketIndexes[i] = cID;

                MBracket mb = braList.get(i);
                MPoint[] points = mb.getPoints();

                double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
                double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
                for (int j = 0; j < points.length; j++) {
                    double x = points[j].getLocation().x;
                    xmin = Math.min(x, xmin);
                    xmax = Math.max(x, xmax);

                    // MBracket points are not flipped in convert, so y is negated here to match
                    // the flipped atoms.
                    double y = -points[j].getLocation().y;
                    ymin = Math.min(y, ymin);
                    ymax = Math.max(y, ymax);
                }
                DPoint3 topLeft = new DPoint3(xmin, ymin, 0);
                DPoint3 bottomRigth = new DPoint3(xmax, ymax, 0);
                int rightBracket = cID;
                // Passing the bracket's own type lets a type 0 bracket get shape value 5 instead
                // of 3 in the bracket writers.
                addRigthBracket(topLeft, bottomRigth, sg, out, false, mb.getType());
                int leftBracket = cID;
                addLeftBracket(topLeft, bottomRigth, out, false, mb.getType());

                //bracketed group
                writeInt16(0x8017, out);
                writeInt32(cID, out);
                cID++;

                //rb
                addGrapAttach(rightBracket, out);
                //lb
                addGrapAttach(leftBracket, out);
            }
        }

        // These four properties, the atom list and the closing end come after the loop, so they
        // fall into the last group object opened.
        writeBracketUsage(sg, out);
        writeRepeatPattern(sg, out);
        writeFlipType(sg, out);
        writeRepatCount(sg, out);

        MolAtom[] mas = mg.getAtomArray();
        // Atom list property: four bytes per atom id, so 5 atoms give a length of 20 and only more
        // than 16383 atoms need the long length form.
        writeInt16(0x0A27, out);
        int atomIdsLength = 4 * mas.length;
        if (atomIdsLength > 65535) {
            writeInt16(0xFFFF, out);
            writeInt32(atomIdsLength, out);
        } else {
            writeInt16(atomIdsLength, out);
        }
        for (MolAtom ma : mas) {
            writeInt32(Integer.parseInt((String) id.get(ma)), out);
        }
        end(out);
    }


    /**
     * Only RepeatingUnitSgroup adds anything: a two-byte flip value (2 when flipped, 1 otherwise)
     * and the subscript label as an unformatted string.
     */
    private void writeFlipType(Sgroup sg, ByteArrayOutputStream out) throws IOException {
        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;

            writeInt16(0x0A26, out);
            writeInt16(2, out);

            if (rsg.isFlipped()) {
                writeInt16(2, out);
            } else {
                writeInt16(1, out);
            }

            String sruLabel = rsg.getSubscript();
            writeInt16(0x0A2A, out);

            // The +2 covers the zero word that writeUnformattedString puts before the characters;
            // a 3-character label gives a length of 5.
            if (sruLabel.length() + 2 > 65535) {
                writeInt16(0xFFFF, out);
                writeInt32(sruLabel.length() + 2, out);
            } else {
                writeInt16(sruLabel.length() + 2, out);
            }

            writeUnformattedString(sruLabel.toCharArray(), out);
        }
    }

    /**
     * Writes one attachment object with a fresh id whose single four-byte property holds the id of
     * the bracket it links to.
     */
    private void addGrapAttach(int bracket, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8018, out);
        writeInt32(cID, out);
        cID++;
        writeInt16(0x0A2B, out);
        writeInt16(4, out);
        writeInt32(bracket, out);
        end(out);
    }

    /**
     * Writes a graphic object whose box is a vertical line at the left edge of the given corners,
     * with graphic type 6 and a shape value picked from braType.
     */
    private void addLeftBracket(DPoint3 tl, DPoint3 br, ByteArrayOutputStream out, boolean autosize, int braType) throws IOException {
        writeInt16(0x8007, out);
        writeInt32(cID, out);
        cID++;

        writeInt16(0x0204, out);
        writeInt16(16, out);
        double w = br.x - tl.x;
        double h = br.y - tl.y;

        double top, left, bottom, right;
        if (autosize) {
            top = tl.y - h * .09;
            left = tl.x - .05 * w;

            bottom = br.y + h * .09;
            right = tl.x - .05 * w;
        } else {
            top = tl.y;
            left = tl.x;

            bottom = br.y;
            right = tl.x;
        }
        // Coordinates here are written as bottom, right, top, left, the reverse of the order used
        // by addRigthBracket.
        writeInt32(yCoord(bottom), out);
        writeInt32(xCoord(right), out);
        writeInt32(yCoord(top), out);
        writeInt32(xCoord(left), out);

        writeInt16(0x0A00, out);
        writeInt16(2, out);
        writeInt16(0x0006, out);

        writeInt16(0x0A06, out);
        writeInt16(2, out);
        // Bracket type 0 writes shape 5; every other type, including the 1 that addBracketedGroup
        // passes for autosized brackets, writes 3.
        switch (braType) {
            case 0:
                writeInt16(5, out);
                break;
            default:
                writeInt16(3, out);
                break;
        }
        end(out);
    }

    /**
     * Writes one R-group object for the group at index rgroupNum: each member molecule as a nested
     * fragment, then boxes built from their union and a text label. rgid must map the group's id,
     * as a string, to an output id, as convert's rghashmap does.
     */
    private void addRgroup(RgMolecule rgmol, int rgroupNum, HashMap id, HashMap rgid, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x800A, out);

        // The object id comes from rgid, not from cID, so these ids run in their own range set up
        // by convert.
        writeInt32(Integer.parseInt((String) rgid.get(Integer.toString(rgmol.getRgroupId(rgroupNum)))), out);

        //boundingbox
        int xmin = Integer.MAX_VALUE, xmax = -Integer.MAX_VALUE;
        int ymin = Integer.MAX_VALUE, ymax = -Integer.MAX_VALUE;

        // addMol returns {top, left, bottom, right}, so indices 0 and 2 feed the y extremes and 1
        // and 3 the x extremes.
        for (int i = 0; i < rgmol.getRgroupMemberCount(rgroupNum); i++) {
            int[] currBB = addMol(rgmol.getRgroupMember(rgroupNum, i), id, null, out);
            ymin = Math.min(currBB[0], ymin);
            xmin = Math.min(currBB[1], xmin);
            ymax = Math.max(currBB[2], ymax);
            xmax = Math.max(currBB[3], xmax);
        }

        //bounding box+5%
        int w = xmax - xmin;
        int h = ymax - ymin;
        // Grows the union box by 5% of its size on each side; a width of 1000 units moves left
        // down by 50 and right up by 50.
        int top = (int) (ymin - h * 0.05);
        int left = (int) (xmin - w * 0.05);
        int bottom = (int) (ymax + h * 0.05);
        int right = (int) (xmax + w * 0.05);
        // Writes the padded box, then a label box one cdxBondLength square that sits directly
        // above the padded box at its left edge.
        writeInt16(0x0B01, out);

        writeInt16(16, out);
        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        writeInt16(0x0B00, out);
        writeInt16(16, out);
        writeInt32((int) (top - cdxBondLength), out);
        writeInt32(left, out);
        writeInt32(top, out);
        writeInt32((int) (left + cdxBondLength), out);

        //bounding box including the label
        writeInt16(0x0204, out);
        // This box runs from the label's top to the padded box's bottom, so it covers both the
        // members and the label.
        writeInt16(16, out);
        writeInt32((int) (top - cdxBondLength), out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        // Group id 0 gives the plain label "R"; any other id is appended, so id 2 gives "R2".
        int rgMarvinID = rgmol.getRgroupId(rgroupNum);
        String s = "";
        if (rgMarvinID != 0) {
            s = Integer.toString(rgMarvinID);
        }

        // The label's position is the middle of the label box: half a bond length above top and
        // half a bond length right of left.
        addSubTextbox("R" + s, (int) (top - cdxBondLength / 2.0), (int) (left + cdxBondLength / 2.0),
                top, (int) (left + cdxBondLength), out);

        end(out);

    }

    /**
     * Writes the right bracket line and, unlike the left bracket, also the Sgroup's usage,
     * pattern, flip and count properties and, for MultipleSgroup, a nested object that shows the
     * multiplier.
     */
    private void addRigthBracket(DPoint3 tl, DPoint3 br, Sgroup sg, ByteArrayOutputStream out, boolean autosize, int braType) throws IOException {
        writeInt16(0x8007, out);
        writeInt32(cID, out);
        cID++;

        writeInt16(0x0204, out);
        writeInt16(16, out);
        double w = br.x - tl.x;
        double h = br.y - tl.y;

        double top, left, bottom, right;
        if (autosize) {
            top = tl.y - h * .09;
            left = br.x + .05 * w;

            bottom = br.y + h * .09;
            right = br.x + .05 * w;
        } else {
            top = tl.y;
            left = br.x;

            bottom = br.y;
            right = br.x;
        }

        writeInt32(yCoord(top), out);
        writeInt32(xCoord(left), out);
        writeInt32(yCoord(bottom), out);
        writeInt32(xCoord(right), out);

        writeInt16(0x0A00, out);
        writeInt16(2, out);
        writeInt16(0x0006, out);

        writeInt16(0x0A06, out);
        writeInt16(2, out);
        switch (braType) {
            case 0:
                writeInt16(5, out);
                break;
            default:
                writeInt16(3, out);
                break;
        }

        writeBracketUsage(sg, out);
        writeRepeatPattern(sg, out);
        writeFlipType(sg, out);
        writeRepatCount(sg, out);

        // The nested object uses id 0 and carries the string "bracketusage" with a 16-bit byte
        // count, then a text box holding the multiplier.
        if (sg instanceof MultipleSgroup) {
            MultipleSgroup msg = (MultipleSgroup) sg;
            writeInt16(0x8011, out);
            writeInt32(0, out);

            writeInt16(0x0D00, out);
            writeInt16(2, out);
            writeInt16(0x0000, out);

            writeInt16(8, out);

            String bracketUsage = "bracketusage";
            byte[] brub = bracketUsage.getBytes();
            writeInt16(brub.length, out);
            out.write(brub);

            // The multiplier text box is a 30-unit square anchored at the bracket's bottom-right
            // point; a multiplier of 3 shows as "3". Its own end closes the nested object; the
            // outer end closes the bracket.
            addSubTextbox(Integer.toString(msg.getMultiplier()), yCoord(bottom), xCoord(right), yCoord(bottom) + 30, xCoord(right) + 30, out);
            end(out);
        }
        end(out);
    }

    /**
     * Writes a text box with id 0 positioned at the atom, holding the string unformatted; callers
     * write it inside an atom object, which it therefore labels.
     */
    private void addSubTextbox(String string, MolAtom ma, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8006, out);
        writeInt32(0, out);

        writeInt16(0x0200, out);
        writeInt16(8, out);
        int y = yCoord(ma.getY());
        int x = xCoord(ma.getX());
        writeInt32(y, out);
        writeInt32(x, out);
        writeInt16(0x0700, out);
        char[] str = string.toCharArray();
        // Length is the character count plus the leading zero word, so "CH4" gives 6.
        writeInt16(str.length + 2, out);
        writeUnformattedString(str, out);
        end(out);
    }

    /**
     * Writes a two-run label for isotope symbols such as "2H": run 0 starts at character 0 and is
     * superscript, run 1 starts at character 1 and is plain, both in defFont at size 200.
     */
    private void addSubTextBoxForHIsotopes(String string, MolAtom ma, HashMap id, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8006, out);
        writeInt32(0, out);

        writeInt16(0x0200, out);
        writeInt16(8, out);
        writeInt32(yCoord(ma.getY()), out);
        writeInt32(xCoord(ma.getX()), out);

        ByteArrayOutputStream text = new ByteArrayOutputStream();

        // The formatted text is built in its own buffer first so its total size is known before
        // the length field is written.
        int sectionCount = 2;
        writeInt16(sectionCount, text);

        int defFontID = Integer.parseInt((String) id.get(this.defFont));

        // Each run takes five words: start position, font id, style, size and color, so two runs
        // plus the count word take 22 bytes before the text.
        for (int i = 0; i < sectionCount; i++) {
            writeInt16(i, text);
            writeInt16(defFontID, text);

            //superscript for the mass number section
            int style = 0;
            // Style bit 64 marks superscript, the same bit addTextBox sets for sub-level 1.
            if (i == 0)
                style |= 64;
            writeInt16(style, text);

            writeInt16(200, text);
            writeInt16(0, text);

        }

        // The string is encoded with the field set in convert; "2H" adds two bytes, giving a total
        // of 24.
        text.write(string.getBytes(encoding));
        writeInt16(0x0700, out);

        // Uses the long length form only above 65535 bytes; otherwise the size fits the 16-bit
        // field.
        if (text.size() > 65535) {
            writeInt16(0xFFFF, out);
            writeInt32(text.size(), out);
        } else {
            writeInt16(text.size(), out);
        }

        byte[] b = text.toByteArray();
        out.write(b);
        end(out);
    }

    /**
     * Writes a text box with id 0 whose position is the top-left corner and which also carries an
     * explicit box from the four given output coordinates.
     */
    private void addSubTextbox(String string, int top, int left, int bottom, int right, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8006, out);
        writeInt32(0, out);

        writeInt16(0x0200, out);
        writeInt16(8, out);
        writeInt32(top, out);
        writeInt32(left, out);

        writeInt16(0x0204, out);
        writeInt16(16, out);
        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        writeInt16(0x0700, out);
        char[] str = string.toCharArray();
        writeInt16(str.length + 2, out);
        writeUnformattedString(str, out);
        end(out);
    }


    /**
     * Writes the box around all atoms of a graph, padded on each side by 0.077 input units, and
     * returns it as {top, left, bottom, right} so callers can merge boxes.
     */
    private int[] writeBoundingBox(MoleculeGraph mg, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x0204, out);
        writeInt16(16, out);

        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (int i = mg.getAtomCount() - 1; i >= 0; i--) {

            MolAtom atom = mg.getAtom(i);

            double x = atom.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);

            double y = atom.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);

        }

        int top, left, bottom, right;

        // 0.077 input units is one twentieth of 1.54, so the padding is about 98304 output units,
        // a twentieth of cdxBondLength.
        top = yCoord(ymin) - toCDXUnits(0.077);
        left = xCoord(xmin) - toCDXUnits(0.077);

        bottom = yCoord(ymax) + toCDXUnits(0.077);
        right = xCoord(xmax) + toCDXUnits(0.077);

        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        return new int[]{top, left, bottom, right};
    }


    /**
     * Writes the plain box around the given points with no padding and returns {top, left, bottom,
     * right}.
     */
    private int[] writeBoundingBox(DPoint3[] points, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x0204, out);
        writeInt16(16, out);

        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {

            double x = points[i].x;
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);

            double y = points[i].y;
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }

        int top, left, bottom, right;

        top = yCoord(ymin);
        left = xCoord(xmin);

        bottom = yCoord(ymax);
        right = xCoord(xmax);

        writeInt32(top, out);
        writeInt32(left, out);
        writeInt32(bottom, out);
        writeInt32(right, out);

        return new int[]{top, left, bottom, right};
    }


    /**
     * Writes a one-byte usage code chosen from the Sgroup type, and for type 5 from its subtype;
     * type 2, for example, gives 3, and unlisted types give 0.
     */
    private void writeBracketUsage(Sgroup sg, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x0A24, out);
        writeInt16(1, out);

        int sgType = sg.getType();
        int subType = sg.getSubType();

        switch (sgType) {
            case 1:
                out.write(16);
                break;
            case 2:
                out.write(3);
                break;
            case 3:
                out.write(4);
                break;
            case 4:
                out.write(5);
                break;
            case 5:
                // The inner cases return rather than break, which ends the method just as a break
                // would, since nothing follows the switch.
                switch (subType) {
                    case 1:
                        out.write(7);
                        return;
                    case 2:
                        out.write(8);
                        return;
                    case 3:
                        out.write(9);
                        return;
                    default:
                        out.write(6);
                        return;

                }
            case 6:
                out.write(10);
                break;
            case 7:
                out.write(12);
                break;
            case 8:
                out.write(14);
                break;
            case 9:
                out.write(15);
                break;
            case 11:
                out.write(18);
                break;
            case 12:
                out.write(17);
                break;
            case 13:
                out.write(13);
                break;
            case 15:
                out.write(11);
                break;
            default:
                out.write(0);
        }
    }

    /**
     * Writes a one-byte pattern code from the Sgroup's connectivity: 0 gives 2, 1 gives 1,
     * anything else 0.
     */
    private void writeRepeatPattern(Sgroup sg, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x0A25, out);
        writeInt16(1, out);

        int repPattern = sg.getConnectivity();

        switch (repPattern) {
            case 0:
                out.write(2);
                break;
            case 1:
                out.write(1);
                break;
            default:
                out.write(0);
        }

    }

    /**
     * Writes the low 16 bits low byte first; 0x0A27 becomes 27 0A, and -3 becomes FD FF, which is
     * how negative counts are stored.
     */
    private void writeInt16(int x, ByteArrayOutputStream out) throws IOException {
        byte[] buf = new byte[2];
        buf[1] = (byte) ((x & 0xff00) >>> 8);
        buf[0] = (byte) ((x & 0x00ff));
        out.write(buf);
    }

    /**
     * Writes all 32 bits low byte first; 0x12345678 becomes 78 56 34 12.
     */
    private void writeInt32(int x, ByteArrayOutputStream out) throws IOException {
        byte[] buf = new byte[4];
        buf[3] = (byte) ((x & 0xff000000) >>> 24);
        buf[2] = (byte) ((x & 0x00ff0000) >>> 16);
        buf[1] = (byte) ((x & 0x0000ff00) >>> 8);
        buf[0] = (byte) ((x & 0x000000ff));
        out.write(buf);
    }

    /**
     * Writes the float's IEEE bit pattern low byte first; 1.0f, bits 0x3F800000, becomes 00 00 80
     * 3F.
     */
    private void writeFloat(float f, ByteArrayOutputStream out) throws IOException {
        int x = Float.floatToIntBits(f);

        byte[] buf = new byte[4];
        buf[3] = (byte) ((x & 0xff000000) >>> 24);
        buf[2] = (byte) ((x & 0x00ff0000) >>> 16);
        buf[1] = (byte) ((x & 0x0000ff00) >>> 8);
        buf[0] = (byte) ((x & 0x000000ff));
        out.write(buf);
    }

    /**
     * A zero word closes the innermost open object, so each object-opening tag must be matched by
     * exactly one call here.
     */
    private void end(ByteArrayOutputStream out) throws IOException {
        writeInt16(0, out);
    }

    /**
     * Builds the whole byte array for the molecule's document. Steps run in a fixed order: flip y
     * on atoms and polylines and find the box, set the shifts, collect colors and fonts, write
     * both tables (this also sets encoding), open the page, write the chemistry and the graphics,
     * then close page and document. An IOException is printed and the bytes written so far are
     * returned.
     */
    public Object convert(Molecule omol) throws MolExportException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            HashMap id = new HashMap();

            // is3d is only ever switched on here, never back to false.
            if (2 < omol.getDim()) {
                this.is3d = true;
            }

            Molecule mol = omol.cloneMoleculeWithDocument();

            MDocument mDoc = mol.getDocument();
            if (mDoc == null) {
                mDoc = new MDocument(mol);
            }

            //writing header
            byte[] b = {0x56, 0x6a, 0x43, 0x44, 0x30, 0x31, 0x30, 0x30, 0x04, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // The fixed header bytes go out verbatim before any tagged record.
            out.write(b);


            //Sgroup -> Superatom conversion
            Sgroup[] sgs = mol.getSgroupArray();
            // Each visible SuperatomSgroup gets setXState(2) on the molecule being exported before
            // any coordinates are read.
            for (int i = 0; i < sgs.length; i++) {

                Sgroup sgroup = sgs[i];

                if (sgroup instanceof SuperatomSgroup) {
                    if (sgroup.isVisible()) {
                        sgroup.setXState(2);
                    }
                }
            }
            //end of superatom conversion


            //find bounding box of molecule
            double xMin, xMax, yMin, yMax, zMin, zMax;
            // Start values of 100 and -100 stand in the box until a point lies beyond them.
            xMin = yMin = zMin = 100.0;
            xMax = yMax = zMax = -100.0;

            //find bounding box of polylines, and change coordinates due to y axis inverse
            for (int i = 0; i < mDoc.getObjectCount(); i++) {
                MObject mo = mDoc.getObject(i);
                if (mo instanceof MPolyline) {
                    MPolyline mpo = (MPolyline) mo;
                    // Polyline points are replaced with y-negated copies, so arrows written later
                    // use them as they are, with no further flip.
                    MPoint[] newPoints = new MPoint[mpo.getPointCount()];
                    for (int j = 0; j < mpo.getPointCount(); j++) {
                        MPoint mp = mpo.getPoint(j);
                        DPoint3 p = mp.getLocation();
                        newPoints[j] = new MPoint(p.x, -p.y, p.z);

                        if (xMin > p.x)
                            xMin = p.x;
                        if (xMax < p.x)
                            xMax = p.x;
                        if (yMin > -p.y)
                            yMin = -p.y;
                        if (yMax < -p.y)
                            yMax = -p.y;
                        if (zMin > p.z)
                            zMin = p.z;
                        if (zMax < p.z)
                            zMax = p.z;

                    }
                    mpo.setPoints(newPoints);
                }
            }

            //find bounding box, and change coordinates due to y axis inverse
            MolAtom[] atoms = mol.getAtomArray();
            for (MolAtom ma : atoms) {

                // Atom y is negated in place, so every later reader of atom coordinates sees the
                // flipped value.
                double y = -ma.getY();
                double x = ma.getX();
                double z = ma.getZ();

                if (y < yMin)
                    yMin = y;
                if (x < xMin)
                    xMin = x;
                if (z < zMin)
                    zMin = z;

                if (z > zMax)
                    zMax = z;
                if (y > yMax)
                    yMax = y;
                if (x > xMax)
                    xMax = x;

                ma.setY(y);
            }

            // The center is taken after the flip; the shifts move it to 13.5 and 20.0 input units,
            // so a center at x 0 gives an xShift of about 17235116.
            DPoint3 center = mDoc.calcCenter();
            this.xShift = toCDXUnits(13.5 - center.x);
            this.yShift = toCDXUnits(20.0 - center.y);

            //document bounding box
            writeInt16(0x0204, out);
            // Document box from the extremes found above, written top, left, bottom, right, then
            // the bond length as a four-byte property.
            writeInt16(16, out);
            writeInt32(yCoord(yMin), out);
            writeInt32(xCoord(xMin), out);
            writeInt32(yCoord(yMax), out);
            writeInt32(xCoord(xMax), out);
            writeInt16(0x0804, out);
            writeInt16(4, out);
            writeInt32((int) cdxBondLength, out);

            //writing colortable to file
            Vector<Color> colorVector = new Vector<Color>();

            // Fonts map to id strings; defFont goes in first and takes the current cID.
            HashMap<MFont, String> mFontMap = new HashMap<MFont, String>();
            mFontMap.put(defFont, Integer.toString(cID));
            cID++;

            // White and black are seeded first so they are in the table even when no object uses
            // them.
            colorVector.add(Color.WHITE);
            colorVector.add(Color.BLACK);


            mDoc = mol.getDocument();
            for (int i = 0; i < mDoc.getObjectCount(); i++) {

                //collect fonts and colors from textboxes
                if (mDoc.getObject(i) instanceof MTextBox) {
                    MTextBox mtb = (MTextBox) mDoc.getObject(i);
                    MTextDocument mtd = mtb.getTextDocument();

                    // Each character's attributes are read by moving the box's cursor to it, so
                    // every font and color used in the text is registered once.
                    for (int j = 0; j < mtb.getText().length(); j++) {

                        mtb.setCursorPos(j, false);
                        MTextAttributes currentTextAttr = mtb.getCurrentTextAttributes(1023);

                        MFont mf = (mtd.getAttrFont(currentTextAttr));
                        Color c = currentTextAttr.getForeground();

                        if (mf != null)
                            if (!mFontMap.containsKey(mf)) {
                                mFontMap.put(mf, Integer.toString(cID));
                                cID++;
                            }

                        if (c != null) {
                            if (!colorVector.contains(c))
                                colorVector.add(c);
                        }

                    }

                }

                //collect colors from drawable objects
                Color c = mDoc.getObject(i).getBackground();
                // Background, line and main color of every document object are added as well;
                // contains() on Color equality keeps each color only once.
                if (c != null) {
                    if (!colorVector.contains(c))
                        colorVector.add(c);
                }
                c = mDoc.getObject(i).getLineColor();
                if (c != null) {
                    if (!colorVector.contains(c)) {
                        colorVector.add(c);
                    }
                }

                c = mDoc.getObject(i).getColor();
                if (c != null) {
                    if (!colorVector.contains(c)) {
                        colorVector.add(c);
                    }
                }


            }

            HashMap<Color, String> colorMap = new HashMap<Color, String>();

            //writing colortable
            writeInt16(0x0300, out);
            // Six bytes per color plus the count word: white, black and one other color give 20.
            int colorTableLength = colorVector.size() * 6 + 2;
            if (colorTableLength >= 65535) {
                writeInt16(0xFFFF, out);
                writeInt32(colorTableLength, out);
            } else {
                writeInt16(colorTableLength, out);
            }
            writeInt16(colorVector.size(), out);

            // White and black leave the list so that only the other colors are numbered in the
            // loop; they get fixed indices instead.
            colorVector.remove(Color.BLACK);
            colorVector.remove(Color.WHITE);

            // Entries are numbered from 2 in write order: white is 2, black 3, and the rest follow
            // from 4.
            colorMap.put(Color.BLACK, "3");
            colorMap.put(Color.WHITE, "2");

            //default colors
            //white

            writeInt16(0xFFFF, out);
            writeInt16(0xFFFF, out);
            writeInt16(0xFFFF, out);

            //black
            writeInt16(0, out);
            writeInt16(0, out);
            writeInt16(0, out);

            // Numbering of the collected colors continues from 4 in collection order, so the first
            // non-default color, say a red background, becomes "4".
            int colorIndex = 4;
            for (int ci = 0; ci < colorVector.size(); ci++) {
                Color c = colorVector.get(ci);

                // Channel values are scaled to 16 bits: 255 gives 0xFFFF, as for white above.
                writeInt16(c.getRed() * 257, out);
                writeInt16(c.getGreen() * 257, out);
                writeInt16(c.getBlue() * 257, out);

                colorMap.put(c, Integer.toString(colorIndex));
                colorIndex++;
            }


            //font table
            ByteArrayOutputStream ftBaos = new ByteArrayOutputStream();

            // Font records go to their own buffer so the table's total size can be written before
            // them.
            writeInt16(1, ftBaos);
            //1 for windows, 0 for macintosh
            int system = 1;
            // Mac systems get x-MacRoman and code 10000 per font; every other system, Windows
            // included, gets windows-1250 and code 1250.
            encoding = "windows-1250";
            String osName = System.getProperty("os.name");
            if (osName.startsWith("Mac OS")) {
                system = 0;
                encoding = "x-MacRoman";
            } else if (osName.startsWith("Windows")) {
                system = 1;
                encoding = "windows-1250";
            }

            writeInt16(mFontMap.size(), ftBaos);
            // Each font record is its id, the charset code, the family name length and the family
            // name, one low byte per character.
            for (Map.Entry<MFont, String> e : mFontMap.entrySet()) {
                writeInt16(Integer.parseInt(e.getValue()), ftBaos);

                //system
                if (system == 1)
                    writeInt16(1250, ftBaos);
                else
                    writeInt16(10000, ftBaos);


                writeInt16(e.getKey().getFamily().length(), ftBaos);
                for (int x = 0; x < e.getKey().getFamily().length(); x++) {
                    ftBaos.write(e.getKey().getFamily().charAt(x));
                }

                // Copies each font's id into id so text writers can look fonts up by the same key.
                id.put(e.getKey(), e.getValue());
            }

            //font table
            writeInt16(0x0100, out);
            // The table length is the buffer size; from 65535 bytes up it uses the long form.
            int ftLength = ftBaos.size();
            if (ftLength >= 65535) {
                writeInt16(0xFFFF, out);
                writeInt32(ftLength, out);
            } else {
                writeInt16(ftLength, out);
            }

            byte[] ftArray = ftBaos.toByteArray();
            out.write(ftArray, 0, ftArray.length);

            //page begin
            writeInt16(0x8001, out);
            // Opens the page with a fresh id; the last two end calls close it and the document.
            writeInt32(cID, out);
            cID++;

            HashMap rghashmap = new HashMap();
            if (mol instanceof RgMolecule) {

                RgMolecule rgmol = (RgMolecule) mol;

                // R-group ids start at 100 times the root molecule's atom count and rise by one
                // per group, so 12 atoms give 1200, 1201 and so on; rghashmap is keyed by each
                // group's own id as a string.
                int rgid = 100 * rgmol.getAtomCount();
                for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                    int rgidmrv = rgmol.getRgroupId(i);
                    rghashmap.put(Integer.toString(rgidmrv), Integer.toString(rgid));
                    rgid++;
                }

                // A root with a reaction arrow goes out as a reaction; otherwise as a plain
                // fragment. Either way its atoms get ids before the R-group members are written.
                if (rgmol.getRoot() instanceof RxnMolecule && ((RxnMolecule) rgmol.getRoot()).getReactionArrow() != null) {
                    addReaction(rgmol.getRoot(), id, rghashmap, out);
                } else {
                    addMol(rgmol.getRoot(), id, rghashmap, out);
                }

                // Each R-group is written after the root so its own atoms get ids that come after
                // the root's.
                for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                    addRgroup(rgmol, i, id, rghashmap, out);
                }

            } else if (mol instanceof RxnMolecule && ((RxnMolecule) mol).getReactionArrow() != null) {
                addReaction(mol, id, null, out);
            } else {
                addMol(mol, id, null, out);
            }


            //adding graphical objects
            if (mDoc != null) {
                int mCount = mDoc.getObjectCount();

                // Graphics go after the chemistry; polylines are only exported when they are
                // arrows.
                for (int i = 0; i < mCount; i++) {
                    if (mDoc.getObject(i) instanceof MTextBox) {
                        addTextBox((MTextBox) mDoc.getObject(i), id, out, colorMap);
                    } else if (mDoc.getObject(i) instanceof MEllipse) {
                        addEllipse((MEllipse) mDoc.getObject(i), out, colorMap);
                    } else if (mDoc.getObject(i) instanceof MRoundedRectangle) {
                        addRectangle((MRectangle) mDoc.getObject(i), id, out, colorMap);
                    } else if (mDoc.getObject(i) instanceof MRectangle) {
                        addRectangle((MRectangle) mDoc.getObject(i), id, out, colorMap);
                    } else if (mDoc.getObject(i) instanceof MPolyline) {
                        MPolyline mp = (MPolyline) mDoc.getObject(i);
                        if (mp.isArrow()) {
                            addGraphicalArrow(mp, id, out, colorMap);
                        }
                    }

                }
            }

            //end
            end(out);

            //end
            end(out);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns the bytes written so far, including after a caught IOException.
        return out.toByteArray();
    }

    /**
     * Writes every molecule of every reaction step, then a scheme object holding one step record
     * per step. Arrow graphics are gathered in separate buffers and written to out ahead of the
     * molecules and scheme, while the step records in the scheme cite their ids.
     */
    private void addReaction(Molecule root, HashMap id, HashMap rghashmap, ByteArrayOutputStream out) throws IOException {
        ByteArrayOutputStream reactionBAOS = new ByteArrayOutputStream();
        RxnMolecule rmol = (RxnMolecule) root;
        ArrayList<RxnMolecule> al = rmol.getReactionSteps();

        // With no step list, the reaction itself is treated as the single step.
        if (al == null) {
            al = new ArrayList<RxnMolecule>();
            al.add(rmol);
        }

        // All molecules are written first so every atom and molecule has an id before the step
        // records cite them.
        for (RxnMolecule rm : al) {
            for (int i = 0; i < rm.getReactantCount(); i++)
                addMol(rm.getReactant(i), id, rghashmap, reactionBAOS);
            for (int i = 0; i < rm.getProductCount(); i++)
                addMol(rm.getProduct(i), id, rghashmap, reactionBAOS);
            for (int i = 0; i < rm.getAgentCount(); i++)
                addMol(rm.getAgent(i), id, rghashmap, reactionBAOS);
        }

        writeInt16(0x800D, reactionBAOS);
        writeInt32(cID, reactionBAOS);
        cID++;

        // One arrow buffer per step, each filled by addReactionStep while the step record is
        // written.
        ByteArrayOutputStream[] arrows = new ByteArrayOutputStream[al.size()];
        for (int i = 0; i < al.size(); i++) {
            arrows[i] = new ByteArrayOutputStream();
            addReactionStep(al.get(i), id, rghashmap, reactionBAOS, arrows[i]);
        }

        //end of reactionBAOS
        end(reactionBAOS);

        // Arrows go to out first, so in the output they come before the molecules and scheme held
        // in reactionBAOS.
        for (int i = 0; i < arrows.length; i++) {
            out.write(arrows[i].toByteArray());
        }


        out.write(reactionBAOS.toByteArray());
    }

    /**
     * Writes one step record: reactant and product fragment ids, atom-map pairs, and the id of the
     * arrow that addReactionArrow then writes into arrow. Molecules and atoms of the step must
     * already be in id.
     */
    private void addReactionStep(RxnMolecule rm, HashMap id, HashMap rghashmap, ByteArrayOutputStream out, ByteArrayOutputStream arrow) throws IOException {
        //reaction step
        writeInt16(0x800E, out);
        writeInt32(cID, out);
        cID++;

        // Keys are atom-map numbers as strings; values hold the reactant atom id and the product
        // atom id, which stays -1 until a product atom with the same number is found.
        HashMap<String, int[]> atomMap = new HashMap<String, int[]>();
        String[] reactants = new String[rm.getReactantCount()];
        for (int i = 0; i < rm.getReactantCount(); i++) {
            reactants[i] = (String) id.get(rm.getReactant(i));
            for (int j = 0; j < rm.getReactant(i).getAtomCount(); j++) {
                MolAtom ma = rm.getReactant(i).getAtom(j);
                if (ma.getAtomMap() != 0) {
                    int a[] = new int[2];
                    //0-reactant
                    a[0] = Integer.parseInt((String) id.get(ma));
                    //1-product
                    a[1] = -1;
                    // A repeated map number among reactants replaces the earlier entry, so only
                    // the last reactant atom with that number is paired.
                    atomMap.put(Integer.toString(ma.getAtomMap()), a);
                }
            }
        }

        String[] products = new String[rm.getProductCount()];
        for (int i = 0; i < rm.getProductCount(); i++) {
            products[i] = (String) id.get(rm.getProduct(i));
            for (int j = 0; j < rm.getProduct(i).getAtomCount(); j++) {

                MolAtom ma = rm.getProduct(i).getAtom(j);
                if (ma.getAtomMap() != 0) {
                    int[] a;
                    a = atomMap.get(Integer.toString(ma.getAtomMap()));

                    // Map numbers found only in products are ignored; when several product atoms
                    // share a number, the last one wins.
                    if (a != null) {
                        a[1] = Integer.parseInt((String) id.get(ma));
                    }
                }
            }
        }

        // Reactant list: four bytes per fragment id.
        writeInt16(0x0C01, out);
        if (reactants.length * 4 > 65535) {
            writeInt16(0xFFFF, out);
            writeInt32(reactants.length * 4, out);
        } else {
            writeInt16(reactants.length * 4, out);
        }
        writeObjIdArray(reactants, out);


        writeInt16(0x0C02, out);
        if (products.length * 4 > 65535) {
            writeInt16(0xFFFF, out);
            writeInt32(products.length * 4, out);
        } else {
            writeInt16(products.length * 4, out);
        }
        writeObjIdArray(products, out);


        if (!atomMap.isEmpty()) {
            int atomMapArray[][] = new int[atomMap.size()][3];
            int i = 0;
            Iterator<Map.Entry<String, int[]>> it = atomMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, int[]> e = it.next();
                int[] a = e.getValue();
                // Entries with no product partner are skipped, so i counts only complete pairs and
                // rows from i onward stay unused.
                if (a[1] == -1) {
                    continue;
                }
                atomMapArray[i] = new int[3];
                atomMapArray[i][0] = Integer.parseInt(e.getKey());
                atomMapArray[i][1] = e.getValue()[0];
                atomMapArray[i][2] = e.getValue()[1];
                i++;
            }

            //sorting by map number
            boolean wasChange = true;
            // Bubble sort of the first i rows by map number, repeated until a full pass swaps
            // nothing; numbers 3 and 1 end up in the order 1, 3.
            while (wasChange) {
                wasChange = false;
                for (int j = 1; j < i; j++) {
                    if (atomMapArray[j - 1][0] > atomMapArray[j][0]) {
                        int[] tmp = atomMapArray[j];
                        atomMapArray[j] = atomMapArray[j - 1];
                        atomMapArray[j - 1] = tmp;

                        wasChange = true;
                    }
                }
            }


            // Writes the pairs as reactant id then product id, eight bytes per pair; the same list
            // is written again under 0x0C07.
            writeInt16(0x0C00, out);
            if (i * 8 > 65535) {
                writeInt16(0xFFFF, out);
                writeInt32(i * 8, out);
            } else {
                writeInt16(i * 8, out);
            }
            for (int j = 0; j < i; j++) {
                writeInt32(atomMapArray[j][1], out);
                writeInt32(atomMapArray[j][2], out);
            }


            writeInt16(0x0C07, out);
            if (i * 8 > 65535) {
                writeInt16(0xFFFF, out);
                writeInt32(i * 8, out);
            } else {
                writeInt16(i * 8, out);
            }
            for (int j = 0; j < i; j++) {
                writeInt32(atomMapArray[j][1], out);
                writeInt32(atomMapArray[j][2], out);
            }

        }

        //arrow
        writeInt16(0x0C04, out);
        writeInt16(4, out);
        // The arrow is not written yet, so the current cID is cited here; addReactionArrow takes
        // that same value as its id straight after.
        writeInt32(cID, out);

        addReactionArrow(rm, id, rghashmap, arrow);

        end(out);

    }


    /**
     * Writes each id string as a four-byte integer; a null entry makes Integer.parseInt throw.
     */
    private void writeObjIdArray(String[] arr, ByteArrayOutputStream out) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            writeInt32(Integer.parseInt(arr[i]), out);
        }
    }

    /**
     * Writes a document text box with its box, position and formatted text. Text is laid out as a
     * run count, five words per run (position, font id, style, size, color) and then the encoded
     * text; encoding, defFont's id and the color map must already be set up by convert.
     */
    private void addTextBox(MTextBox mt, HashMap id, ByteArrayOutputStream out, HashMap<Color, String> colorMap) throws IOException {
        //textbox
        MTextDocument mtd = mt.getTextDocument();

        writeInt16(0x8006, out);
        writeInt32(cID, out);
        cID++;
        id.put(mt, Integer.toString(cID));

        //boundingbox
        writeBoundingBox(mt, out);

        //pos
        writeInt16(0x0200, out);
        writeInt16(8, out);

        writeInt32(yCoord(mt.getPoint(0).getLocation().y), out);
        writeInt32(xCoord(mt.getPoint(0).getLocation().x), out);

        ByteArrayOutputStream text = new ByteArrayOutputStream();

        // One run per section of the text document; run positions are character offsets into the
        // written text.
        int sectionCount = mtd.getSectionCount();
        writeInt16(sectionCount, text);

        int defFontID = Integer.parseInt((String) id.get(this.defFont));

        for (int i = 0; i < sectionCount; i++) {
            MTextDocument.Section section = mtd.getSection(i);
            int position = section.getPosition();
            // Example: text "a\nb" with a run at position 2; the split gives two pieces, so the
            // position becomes 3, where 'b' sits in "a\r\nb".
            if (!mtd.getPlainText().contains("\r\n")) {
                // each line break before the run is written as CRLF below, one character longer
                position += mtd.getPlainText().substring(0, position).split("\n", -1).length - 1;
            }
            writeInt16(position, text);

            MTextAttributes mta = section.getAttributes();

            MFont mf = mtd.getAttrFont(mta);
            // A font missing from id falls back to defFont's id, and a section with no font is
            // styled from defFont.
            int fontID = defFontID;
            if (mf != null) {
                try {
                    fontID = Integer.parseInt((String) id.get(mf));
                } catch (Exception e) {
                    // keep the default font
                }
            } else {
                mf = this.defFont;
            }
            writeInt16(fontID, text);

            //bold and italic
            int style = 0;
            // Style bits: 1 bold, 2 italic, 64 for sub-level 1 and 32 for sub-level -1; bold
            // italic superscript gives 67.
            if (mf.isBold())
                style |= 1;
            if (mf.isItalic())
                style |= 2;

            //superscript, subscript
            if (mta.getSubLevel() == 1) {
                style |= 64;
            } else if (mta.getSubLevel() == -1) {
                style |= 32;
            }

            writeInt16(style, text);
            // Size is the point size times 25, so a 12-point font writes 300.
            writeInt16((int) (mf.getSizeDouble() * 20 * 1.25), text);

            Color c = mta.getForeground();
            if (c == null) {
                c = Color.black;
            }
            // A missing foreground uses black, which convert always maps to index 3.
            writeInt16(Integer.parseInt(colorMap.get(c)), text);

        }

        String plainText = mtd.getPlainText();
        if (!plainText.contains("\r\n"))
            plainText = plainText.replaceAll("\n", "\r\n");
        // Line breaks are turned into CRLF before encoding, matching the position shift applied to
        // each run above.
        text.write(plainText.getBytes(encoding));

        writeInt16(0x0700, out);

        if (text.size() > 65535) {
            writeInt16(0xFFFF, out);
            writeInt32(text.size(), out);
        } else {
            writeInt16(text.size(), out);
        }

        byte[] b = text.toByteArray();
        out.write(b);


        end(out);
    }

    /**
     * Writes a bond object with a fresh id stored in id, citing both end atoms, which must already
     * have ids. Order, display and the optional stereo, topology and reacting-center properties
     * all come from the bond's type and flags.
     */
    private void addBond(MolBond bond, HashMap id, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8005, out);
        writeInt32(cID, out);
        id.put(bond, Integer.toString(cID));
        cID++;

        writeInt16(0x0604, out);
        writeInt16(4, out);

        writeInt32(Integer.parseInt((String) id.get(bond.getAtom1())), out);

        writeInt16(0x0605, out);
        writeInt16(4, out);
        writeInt32(Integer.parseInt((String) id.get(bond.getAtom2())), out);

        writeInt16(0x0600, out);
        writeInt16(2, out);

        int type = bond.getType();
        // Types 1 and 2 are written as they are; 3 becomes 4, 4 becomes 128, 5 becomes 3, 6
        // becomes 129, 7 becomes 130, 9 becomes 0x1000 and any other type becomes 0.
        switch (type) {
            case 1:
            case 2:
                writeInt16(bond.getType(), out);
                break;
            case 3:
                writeInt16(4, out);
                break;
            case 4:
                writeInt16(128, out);
                break;
            case 5:
                writeInt16(3, out);
                break;
            case 6:
                writeInt16(129, out);
                break;
            case 7:
                writeInt16(130, out);
                break;
            case 9:
                writeInt16(0x1000, out);
                break;
            default:
                writeInt16(0, out);
        }


        writeInt16(0x0601, out);
        writeInt16(2, out);

        int flags = bond.getFlags();
        // Flag bits 0x30 choose the display first: 16 gives 6, 32 gives 3, 48 gives 8; only when
        // they are clear do type, bold and hashed decide.
        int stereo = flags & 0x30;
        if (stereo == 16) {
            writeInt16(6, out);
        } else if (stereo == 32) {
            writeInt16(3, out);
        } else if (stereo == 48) {
            writeInt16(8, out);
        } else if (type == 0) {
            writeInt16(1, out);
        } else if (type == 4) {
            if (bond.isBold()) {
                writeInt16(5, out);
            } else {
                writeInt16(1, out);
            }

            // Type 4 bonds also get a two-byte property with value 1.
            writeInt16(0x0602, out);
            writeInt16(2, out);
            writeInt16(1, out);

        } else if (bond.isBold()) {
            writeInt16(5, out);
        } else if (bond.isHashed()) {
            writeInt16(2, out);
        } else {
            writeInt16(0, out);
        }

        // Bits 0x1C0 hold the double-bond stereo code: 192 adds a second display property with
        // value 8, and any non-zero code writes 2 for 128, 3 for 64 and 1 otherwise.
        int ctstereo = flags & 0x1c0;
        if (ctstereo == 192) {
            writeInt16(0x0601, out);
            writeInt16(2, out);
            writeInt16(8, out);
        }

        if (ctstereo != 0) {
            writeInt16(0x060A, out);
            writeInt16(1, out);
            if (ctstereo == 128) {
                out.write(2);
            } else if (ctstereo == 64) {
                out.write(3);
            } else {
                out.write(1);
            }
        }

        // Bits 0xC00 hold topology: 1024 gives 1, 2048 gives 2 and 3072 gives 3.
        int topology = flags & 0xc00;
        if (topology != 0) {
            writeInt16(0x0606, out);
            writeInt16(1, out);
            if (topology == 2048) {
                out.write(2);
            } else if (topology == 1024) {
                out.write(1);
            } else {
                out.write(3);
            }
        }

        // Bits 0xF000 hold the reacting-center code; 4096 through 28672 map to 1 through 7 (8192
        // gives 2), and any other non-zero value gives 0.
        int rc = flags & 0xf000;
        if (rc != 0) {
            writeInt16(0x0607, out);
            writeInt16(1, out);
            switch (rc) {
                case 4096:
                    out.write(1);
                    break;
                case 8192:
                    out.write(2);
                    break;
                case 12288:
                    out.write(3);
                    break;
                case 16384:
                    out.write(4);
                    break;
                case 20480:
                    out.write(5);
                    break;
                case 24576:
                    out.write(6);
                    break;
                case 28672:
                    out.write(7);
                    break;
                default:
                    out.write(0);
            }
        }
        end(out);

    }

    /**
     * Writes an atom object with a fresh id stored in id, then its element or node-type data,
     * label text boxes, charge, isotope, radical, stereo and query properties. Ordinary atoms are
     * closed here, followed by an attachment atom and bond when getAttach is non-zero; atoms with
     * atno 134 stay open so addMol can append their bond-order list and close them.
     */
    private void addAtom(MolAtom atom, HashMap id, MoleculeGraph mg, HashMap rgid, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8004, out);
        writeInt32(cID, out);
        id.put(atom, Integer.toString(cID));
        cID++;

        writeInt16(0x0200, out);
        writeInt16(8, out);
        // Position is written y first, then x, both shifted; the three-coordinate property below
        // uses x, y, z with an unshifted z.
        int y = yCoord(atom.getY());
        int x = xCoord(atom.getX());

        //position
        writeInt32(y, out);
        writeInt32(x, out);

        if (this.is3d) {
            int z = zCoord(atom.getZ());

            writeInt16(0x0201, out);
            writeInt16(0x000C, out);
            writeInt32(x, out);
            writeInt32(y, out);
            writeInt32(z, out);
        }

        boolean rgAtom = false;
        int type = atom.getAtno();

        // Atomic numbers 1 to 108 are written as elements; anything else is treated as a special
        // node below.
        if (type > 0 && type < 109) {
            writeInt16(0x0402, out);
            writeInt16(2, out);
            writeInt16(type, out);

            //carbon
            if ((type == 6) && (hasOnlyLPBonds(atom))) {
                // A carbon with no bonds, or with bonds only to atno 130 atoms, gets a visible
                // label: "C", or "CH" plus the implicit count, so 4 gives "CH4".
                if (atom.getImplicitHcount() == 0) {
                    addSubTextbox("C", atom, out);
                } else {
                    addSubTextbox("CH" + atom.getImplicitHcount(), atom, out);
                }
            } else if (type == 1) {
                // Hydrogen with mass 2 or 3 is labelled D or T when the isotope symbol is
                // preferred, and otherwise as a superscripted "2H" or "3H"; other masses get no
                // label.
                if (atom.isSpecIsotopeSymbolPreferred()) {
                    if (atom.getMassno() == 2) {
                        addSubTextbox("D", atom, out);
                    } else if (atom.getMassno() == 3) {
                        addSubTextbox("T", atom, out);
                    }
                } else {
                    if (atom.getMassno() == 2) {
                        addSubTextBoxForHIsotopes("2H", atom, id, out);
                    } else if (atom.getMassno() == 3) {
                        addSubTextBoxForHIsotopes("3H", atom, id, out);
                    }
                }
            }

            // Only a maximum above 1 writes the node type 0x000D with the minimum and maximum
            // repeat counts.
            int linkNodeMin = atom.getMinRepetitions();
            int linkNodeMax = atom.getMaxRepetitions();
            if (linkNodeMax > 1) {
                writeInt16(0x0400, out);
                writeInt16(2, out);
                writeInt16(0x000D, out);

                writeInt16(0x043D, out);
                writeInt16(2, out);
                writeInt16(linkNodeMin, out);

                writeInt16(0x043E, out);
                writeInt16(2, out);
                writeInt16(linkNodeMax, out);
            }

        } else {
            writeInt16(0x0400, out);
            writeInt16(2, out);

            // For non-element atoms the value written after the node-type tag depends on atno;
            // unlisted codes give 0.
            switch (type) {
                case 128:
                case 129:
                    writeInt16(2, out);
                    writeInt16(0x403, out);

                    // Atom lists write node type 2 and a list property of 2 plus 2 bytes per
                    // entry, then add a label such as "[C, N]".
                    int[] list = atom.getList();
                    writeInt16(2 + 2 * list.length, out);

                    StringBuffer listBox = new StringBuffer();
                    if (type == 128) {
                        writeInt16(list.length, out);
                    } else {
                        // For atno 129 the count is stored negated, so three entries give 0xFFFD,
                        // and the label gains a "NOT " prefix.
                        writeInt16(-list.length, out);
                        listBox.append("NOT ");
                    }

                    listBox.append("[");
                    for (int i = 0; i < list.length; i++) {
                        writeInt16(list[i], out);
                        listBox.append(MolAtom.symbolOf(list[i]));
                        if (i < (list.length - 1))
                            listBox.append(", ");
                    }
                    listBox.append("]");

                    addSubTextbox(listBox.toString(), atom, out);
                    break;
                case 131:
                    writeInt16(7, out);
                    addSubTextbox("A", atom, out);
                    break;
                case 132:
                    writeInt16(7, out);
                    addSubTextbox("Q", atom, out);
                    break;
                case 133:
                    writeInt16(0, out);
                    break;
                case 134:

                    writeInt16(9, out);
                    // R atoms show "R" or "R" plus the group number; inside an RgMolecule, a
                    // positive group index adds a four-byte id looked up in rgid by that index.
                    int rgnum = atom.getRgroup();
                    if (rgnum == 0) {
                        addSubTextbox("R", atom, out);
                    } else {
                        addSubTextbox("R" + rgnum, atom, out);
                    }

                    if (mg instanceof RgMolecule) {

                        RgMolecule rgmol = (RgMolecule) mg;
                        int rgIndex = rgmol.getRgroupIndex(rgmol.getRgroupMemberID(atom));
                        if (rgIndex > 0) {
                            writeInt16(0x0434, out);
                            writeInt16(4, out);
                            writeInt32(Integer.parseInt((String) rgid.get(Integer.toString(rgIndex))), out);
                        }
                    }

                    // Marks the atom as left open, which skips the end and attachment atom below.
                    rgAtom = true;
                    break;
                case 135:
                    writeInt16(5, out);
                    if (atom instanceof SgroupAtom) {
                        SgroupAtom sga = (SgroupAtom) atom;

                        String symb = sga.getSymbol();
                        SuperatomSgroup sas = sga.getSgroup();
                        SelectionMolecule mol = sas.getSgroupGraph();

                        HashMap intId = new HashMap();
                        // The superatom's graph is written as a nested fragment inside the atom
                        // with a fresh id map, so its atoms and bonds do not enter the outer id
                        // map.
                        addMol(mol, intId, null, out);

                        addSubTextbox(symb, atom, out);
                    } else {
                        System.err.println("Atom with SGROUP number is not a sgroupatom");
                    }

                    break;
                case 136:
                    writeInt16(7, out);
                    addSubTextbox(atom.getAliasstr(), atom, out);
                    break;
                case 137:
                    writeInt16(10, out);

                    // For each MulticenterSgroup whose central atom is this atom, writes the count
                    // and ids of its atoms; those atoms need ids already, and mg is cast to
                    // Molecule here.
                    Sgroup[] sgs = ((Molecule) mg).getSgroupArray();
                    for (Sgroup s : sgs) {
                        if (s instanceof MulticenterSgroup) {
                            MulticenterSgroup mus = (MulticenterSgroup) s;
                            if (mus.getCentralAtom() == atom) {
                                writeInt16(0x0432, out);
                                int ac = mus.getAtomCount();
                                int propLength = 2 + ac * 4;
                                if (propLength > 65535) {
                                    writeInt16(65535, out);
                                    writeInt32(propLength, out);
                                } else {
                                    writeInt16(propLength, out);
                                }
                                writeInt16(ac, out);

                                for (int i = 0; i < ac; i++) {
                                    writeInt32(Integer.parseInt((String) id.get(mus.getAtom(i))), out);
                                }
                            }
                        }
                    }

                    break;
                case 138:
                    writeInt16(12, out);
                    break;
                default:
                    writeInt16(0, out);
            }
        }


        int charge = atom.getCharge();
        if (charge != 0) {
            writeInt16(0x0421, out);
            writeInt16(1, out);

            // out.write keeps only the low byte, so a charge of -1 is stored as 0xFF.
            out.write(charge);
        }

        int isotope = atom.getMassno();
        if (isotope != 0) {
            writeInt16(0x0420, out);
            writeInt16(2, out);
            writeInt16(isotope, out);
        }

        int radical = atom.getRadical();
        // Radical codes 1 and 2 swap to 2 and 1 on output, and 3 stays 3; other values write
        // nothing.
        if (radical == 1 || radical == 3 || radical == 2) {
            writeInt16(0x0422, out);
            writeInt16(1, out);
            if (radical == 1) {
                out.write(2);
            } else if (radical == 2) {
                out.write(1);
            } else {
                out.write(3);
            }
        }


        // Reaction stereo 1 writes 1; any other non-zero value writes 2.
        int reactionStereo = atom.getReactionStereo();
        if (reactionStereo != 0) {
            writeInt16(0x0428, out);
            writeInt16(1, out);
            if (reactionStereo == 1) {
                out.write(1);
            } else {
                out.write(2);
            }
        }


        int flags = atom.getFlags();
        // Flag bits 0x18 give the stereo label: 8 writes 2, 16 writes 3, and both bits together
        // write 6.
        int cip = (flags & 0x18);
        if (cip != 0) {
            writeInt16(0x0437, out);
            writeInt16(1, out);
            if (cip == 8) {
                out.write(2);
            } else if (cip == 16) {
                out.write(3);
            } else {
                out.write(6);
            }
        }


        // Any stereo group writes the value 1 and then a type: 1 becomes 2 with no group number, 3
        // becomes 4 with the number, other types become 3 with the number.
        int eStereoType = atom.getStereoGroupType();
        if (eStereoType != 0) {
            writeInt16(0x0445, out);
            writeInt16(1, out);

            out.write(1);

            writeInt16(0x0446, out);
            writeInt16(1, out);
            if (eStereoType == 1) {
                out.write(2);
            } else if (eStereoType == 3) {
                out.write(4);
                int eStereoGroup = atom.getStereoGroupNumber();
                writeInt16(0x0447, out);
                writeInt16(2, out);
                writeInt16(eStereoGroup, out);
            } else {
                out.write(3);
                int eStereoGroup = atom.getStereoGroupNumber();
                writeInt16(0x0447, out);
                writeInt16(2, out);
                writeInt16(eStereoGroup, out);
            }
        }


        // The implicit hydrogen count is written for every atom, zero included.
        int implHcount = atom.getImplicitHcount();
        writeInt16(0x042B, out);
        writeInt16(2, out);
        writeInt16(implHcount, out);


        // In these query checks -1 means unset; u counts only when it equals 1.
        int u = atom.getQPropAsInt("u");
        if (u == 1) {
            writeInt16(0x0426, out);
            writeInt16(1, out);
            out.write(2);
        }

        // s of -2 writes zero free sites; any other set value goes to the 0x0436 tag, which D can
        // write a second time below.
        int s = atom.getQPropAsInt("s");
        if (s == -2) {
            writeInt16(0x0423, out);
            writeInt16(1, out);
            out.write(0);
        } else if (s != -1) {
            writeInt16(0x0436, out);
            writeInt16(1, out);
            out.write(s);
        }

        int D = atom.getQPropAsInt("D");
        if (D > -1) {
            writeInt16(0x0436, out);
            writeInt16(1, out);
            out.write(D);
        }

        // rb of -2 is written as 1; other set values are written as they are.
        int rb = atom.getQPropAsInt("rb");
        if (rb != -1) {
            writeInt16(0x0425, out);
            writeInt16(1, out);
            if (rb == -2) {
                out.write(1);
            } else {
                out.write(rb);
            }
        }


        // h of 0 writes a property with length 0 and no data; a positive h writes implicit H minus
        // h when that is not negative, so 3 and 1 give 2.
        int h = atom.getQPropAsInt("h");
        if (h == 0) {
            writeInt16(0x0424, out);
            writeInt16(0, out);
        } else if (h > 0) {
            int freeSites = atom.getImplicitHcount() - h;
            if (freeSites >= 0) {
                writeInt16(0x0423, out);
                writeInt16(1, out);
                out.write(freeSites);
            }
        }

        // H, valence, X, R and r go out as two-byte values under consecutive tags 0x4101 to
        // 0x4105.
        int H = atom.getQPropAsInt("H");
        if (H != -1) {
            writeInt16(0x4101, out);
            writeInt16(2, out);
            writeInt16(H, out);
        }

        int V = atom.getValenceProp();
        if (V != -1) {
            writeInt16(0x4102, out);
            writeInt16(2, out);
            writeInt16(V, out);
        }


        int X = atom.getQPropAsInt("X");
        if (X != -1) {
            writeInt16(0x4103, out);
            writeInt16(2, out);
            writeInt16(X, out);
        }

        int R = atom.getQPropAsInt("R");
        if (R != -1) {
            writeInt16(0x4104, out);
            writeInt16(2, out);
            writeInt16(R, out);
        }

        int r = atom.getQPropAsInt("r");
        if (r != -1) {
            writeInt16(0x4105, out);
            writeInt16(2, out);
            writeInt16(r, out);
        }

        if (!rgAtom) {
            //atom end
            end(out);

            // The attachment atom and its bond are written after this atom's end, so they sit
            // beside it in the fragment and take the next two ids.
            if (atom.getAttach() != 0) {
                writeInt16(0x8004, out);
                writeInt32(cID, out);
                int extId = cID;
                cID++;

                // external connection point
                writeInt16(0x0400, out);
                writeInt16(2, out);
                writeInt16(0x000C, out);

                end(out);

                // bond from external connection point to atom
                writeInt16(0x8005, out);
                writeInt32(cID, out);
                cID++;

                writeInt16(0x0604, out);
                writeInt16(4, out);
                writeInt32(extId, out);
                writeInt16(0x0605, out);
                writeInt16(4, out);
                // The bond's second end is this atom, whose id was stored when its object was
                // opened.
                writeInt32(Integer.parseInt((String) id.get(atom)), out);

                // single bond always
                writeInt16(0x0600, out);
                writeInt16(2, out);
                writeInt16(1, out);
                end(out);
            }
        }
    }

    /**
     * Converts an input x to output units and adds xShift; yCoord does the same with yShift.
     */
    private int xCoord(double f) {
        return toCDXUnits(f) + xShift;
    }

    private int yCoord(double f) {
        return toCDXUnits(f) + yShift;
    }

    /**
     * z is scaled but not shifted.
     */
    private int zCoord(double f) {
        return toCDXUnits(f);
    }

    /**
     * Scales by cdxBondLength / 1.54 and truncates toward zero; 1.54 gives 1966080 and 0.1 gives
     * about 127667.
     */
    private int toCDXUnits(double f) {
        return (int) (f * (cdxBondLength / 1.54));
    }


    /**
     * Writes a fragment for one graph and returns its padded box as {top, left, bottom, right}.
     * Output order is lone-pair graphics, atoms, bonds, attachment-order list, optional Abs
     * graphic, fragment end, then bracketed groups for Sgroups that are not superatom, data or
     * multicenter Sgroups. The fragment's own id is stored in id so reaction steps can cite it.
     */
    private int[] addMol(MoleculeGraph mg, HashMap id, HashMap rgid, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8003, out);
        writeInt32(cID, out);

        id.put(mg, Integer.toString(cID));
        cID++;

        int[] bb = writeBoundingBox(mg, out);

        ArrayList<MolAtom> LPs = new ArrayList<MolAtom>();
        IntVector attach = new IntVector();
        IntVector Rgatoms = new IntVector();

        // Each atom goes to its own buffer so R atoms, left open by addAtom, can have their
        // bond-order list appended after all bonds have ids.
        ByteArrayOutputStream[] atoms = new ByteArrayOutputStream[mg.getAtomCount()];
        for (int i = 0; i < mg.getAtomCount(); i++) {
            atoms[i] = new ByteArrayOutputStream();
            MolAtom ma = mg.getAtom(i);
            // atno 130 atoms get no atom object; their buffers stay empty and they are drawn by
            // addLonePairs.
            if (ma.getAtno() == 130) {
                LPs.add(ma);
            } else {
                addAtom(ma, id, mg, rgid, atoms[i]);
            }

            if (ma.getAtno() == 134) {
                Rgatoms.add(i);
            }

            if (ma.getAtno() == 138) {
                attach.add(i);
            }
        }

        // Lone-pair graphics are written straight to out after all atom ids exist, so they come
        // before the atom buffers in the output.
        addLonePairs(LPs, id, mg, rgid, out);
        LPs = null;

        ByteArrayOutputStream bonds = new ByteArrayOutputStream();
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond mb = mg.getBond(i);

            // Bonds touching an atno 130 atom are left out, matching the missing atom objects.
            if (mb.getAtom1().getAtno() != 130 && mb.getAtom2().getAtno() != 130) {
                addBond(mb, id, bonds);
            }
        }

        for (int i = 0; i < Rgatoms.size(); i++) {
            int rgAtomIndex = Rgatoms.get(i);
            MolAtom atom = mg.getAtom(rgAtomIndex);

            MolAtom[] ligands = atom.getLigands();
            if (ligands.length > 1) {

                String[] bondOrder = new String[ligands.length];
                for (int ij = 0; ij < ligands.length; ij++) {

                    // A ligand order of n goes to slot n-1 and an order of 0 to slot 0; ligands
                    // with orders 2 and 1 give the list {bond of order 1, bond of order 2}.
                    int order = ((atom.getLigandOrder((atom.getLigand(ij))) == 0) ? 0 : atom.getLigandOrder((atom.getLigand(ij))) - 1);
                    bondOrder[order] = (String) id.get(atom.getBondTo(atom.getLigand(ij)));
                }

                // The bond-order list is only written for R atoms with more than one ligand, but
                // the end below closes every R atom left open.
                writeInt16(0x0431, atoms[rgAtomIndex]);

                if (bondOrder.length * 4 > 65535) {
                    writeInt16(0xFFFF, atoms[rgAtomIndex]);
                    writeInt32(bondOrder.length * 4, atoms[rgAtomIndex]);
                } else {
                    writeInt16(bondOrder.length * 4, atoms[rgAtomIndex]);
                }

                writeObjIdArray(bondOrder, atoms[rgAtomIndex]);
            }

            end(atoms[rgAtomIndex]);
        }

        // Flushes atom buffers in atom order, then all bonds, so bond objects follow every atom
        // they cite.
        for (int i = 0; i < atoms.length; i++) {
            out.write(atoms[i].toByteArray());
        }

        out.write(bonds.toByteArray());


        //attach points
        if (attach.size() > 0) {
            // Atoms with atno 138 are listed by attachment-point order: order n goes to slot n-1
            // and 0 to slot 0.
            String[] connectionOrder = new String[attach.size()];
            for (int i = 0; i < attach.size(); i++) {
                MolAtom molAtom = mg.getAtom(attach.get(i));
                int order = ((molAtom.getRgroupAttachmentPointOrder() == 0) ? 0 : molAtom.getRgroupAttachmentPointOrder() - 1);
                connectionOrder[order] = (String) id.get(molAtom);
            }

            writeInt16(0x0505, out);
            if (connectionOrder.length * 4 > 65535) {
                writeInt16(0xFFFF, out);
                writeInt32(connectionOrder.length * 4, out);
            } else {
                writeInt16(connectionOrder.length * 4, out);
            }
            writeObjIdArray(connectionOrder, out);
        }

        // An absolute-stereo graph gets a graphic object holding a text box with the unformatted
        // text "Abs".
        if (mg.isAbsStereo()) {

            writeInt16(0x8007, out);
            writeInt32(cID, out);
            cID++;

            writeInt16(0x0A00, out);
            writeInt16(2, out);
            writeInt16(0x0007, out);
            writeInt16(0x0A07, out);
            writeInt16(2, out);
            writeInt16(0x000B, out);

            //textbox
            writeInt16(0x8006, out);
            writeInt32(0, out);

            //text
            writeInt16(0x0700, out);
            String s = "Abs";
            byte[] array = s.getBytes();
            // Text length is the two-byte zero run count plus the bytes, so "Abs" gives 5.
            writeInt16(array.length + 2, out);
            writeInt16(0, out);
            out.write(array);
            end(out);

            end(out);
        }


        //end of the group
        end(out);

        // Bracketed groups are written after the fragment's end, as siblings of it; only graphs
        // that are Molecule instances have Sgroups to check.
        Molecule mol = null;
        if (mg instanceof Molecule) {
            mol = (Molecule) mg;

            Sgroup[] sgs = mol.getSgroupArray();
            for (Sgroup sg : sgs) {
                if (!(sg instanceof SuperatomSgroup)) {
                    if (!(sg instanceof DataSgroup)) {

                        if (!(sg instanceof MulticenterSgroup)) {
                            addBracketedGroup(sg, id, out);
                        }
                    }
                }
            }
        }
        return bb;
    }

    /**
     * Writes a zero run count, then one byte per char, keeping only each char's low byte.
     */
    private void writeUnformattedString(char[] str, ByteArrayOutputStream out) throws IOException {
        writeInt16(0, out);
        for (int i = 0; i < str.length; i++) {
            out.write(str[i]);
        }
    }

    /**
     * Writes one arrow graphic for a reaction step, taking the cID that addReactionStep has just
     * cited. Arrow types 1, 2 and 3 become 4, 32 and 8; every other type becomes 2.
     */
    private void addReactionArrow(RxnMolecule rm, HashMap id, HashMap rghashmap, ByteArrayOutputStream out) throws IOException {
        writeInt16(0x8007, out);
        writeInt32(cID, out);
        cID++;

        writeInt16(0x0A00, out);
        writeInt16(2, out);
        writeInt16(1, out);
        int arrType = rm.getReactionArrowType();
        switch (arrType) {
            case 1:
                arrType = 4;
                break;
            case 2:
                arrType = 32;
                break;
            case 3:
                arrType = 8;
                break;
            default:
                arrType = 2;
        }

        writeInt16(0x0A02, out);
        writeInt16(2, out);
        writeInt16(arrType, out);

        DPoint3[] arrCoords = rm.getReactionArrow();

        //make a bounding box
        writeInt16(0x0204, out);
        writeInt16(16, out);
        // The arrow's box runs from point 1 to point 0, with y negated here to match the atoms,
        // which convert has already flipped.
        writeInt32(yCoord(-arrCoords[1].y), out);
        writeInt32(xCoord(arrCoords[1].x), out);
        writeInt32(yCoord(-arrCoords[0].y), out);
        writeInt32(xCoord(arrCoords[0].x), out);

        end(out);
    }

    /**
     * Collects the object's point locations and writes their unpadded box.
     */
    private void writeBoundingBox(MObject mo, ByteArrayOutputStream out) throws IOException {
        int pn = mo.getPointCount();
        DPoint3[] points = new DPoint3[pn];
        for (int i = 0; i < points.length; i++) {
            points[i] = mo.getPoint(i).getLocation();
        }
        writeBoundingBox(points, out);
    }

    /**
     * For MultipleSgroup only, writes the multiplier as an eight-byte IEEE double, low byte first;
     * 3 has bits 0x4008000000000000, written as 00 00 00 00 00 00 08 40.
     */
    private void writeRepatCount(Sgroup sg, ByteArrayOutputStream out) throws IOException {
        if (sg instanceof MultipleSgroup) {
            MultipleSgroup msg = (MultipleSgroup) sg;

            double rc = msg.getMultiplier();

            long data = Double.doubleToLongBits(rc);
            byte[] b = {(byte) ((data >> 0) & 0xff), (byte) ((data >> 8) & 0xff),
                    (byte) ((data >> 16) & 0xff), (byte) ((data >> 24) & 0xff),
                    (byte) ((data >> 32) & 0xff), (byte) ((data >> 40) & 0xff),
                    (byte) ((data >> 48) & 0xff), (byte) ((data >> 56) & 0xff)};

            writeInt16(0x0A28, out);
            writeInt16(8, out);
            out.write(b);
        }
    }

    /**
     * Euclidean distance in three dimensions, used to tell the major axis from the minor one.
     */
    private double distance(DPoint3 p1, DPoint3 p2) {
        return length(new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z));
    }

    private double length(DPoint3 p) {
        return Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.z, 2) + Math.pow(p.y, 2));
    }

    /**
     * Writes a document arrow polyline as a graphic with arrow type 4 when it has a tailLength
     * attribute and 2 otherwise.
     */
    private void addGraphicalArrow(MPolyline mp, HashMap id, ByteArrayOutputStream out, HashMap<Color, String> colorMap) throws IOException {
        writeInt16(0x8007, out);
        writeInt32(cID, out);
        cID++;

        String s = mp.getAttribute("tailLength");
        int arrType = 2;
        if (s != null) {
            arrType = 4;
        }

        writeInt16(0x0A00, out);
        writeInt16(2, out);
        writeInt16(1, out);

        writeInt16(0x0A02, out);
        writeInt16(2, out);
        writeInt16(arrType, out);

        MPoint[] arrCoords = mp.getPoints();

        //make a bounding box
        writeInt16(0x0204, out);
        writeInt16(16, out);
        // The box runs from point 1 to point 0 with no extra negation, since convert has already
        // flipped polyline points.
        writeInt32(yCoord(arrCoords[1].getLocation().y), out);
        writeInt32(xCoord(arrCoords[1].getLocation().x), out);
        writeInt32(yCoord(arrCoords[0].getLocation().y), out);
        writeInt32(xCoord(arrCoords[0].getLocation().x), out);

        end(out);
    }


    /**
     * Writes a rectangle graphic with a style bit field, an optional fill color, a box from corner
     * 0 to corner 2, and center, major and minor points built from corners 0, 1 and 3.
     */
    private void addRectangle(MRectangle mRectangle, HashMap id, ByteArrayOutputStream out, HashMap<Color, String> colorMap) throws IOException {

        writeInt16(0x8007, out);
        writeInt32(cID, out);
        cID++;

        //rectangle
        writeInt16(0x0A00, out);
        writeInt16(2, out);
        writeInt16(3, out);

        // Style bits: 8 when there is a background, 1 for MRoundedRectangle, 32 when thicker than
        // the default; a filled rounded rectangle gives 9.
        int rectType = 0;
        Color backgroundColor = mRectangle.getBackground();
        if (backgroundColor != null) {
            rectType |= 8;

            //rectangle background color setting
            writeInt16(0x0301, out);
            writeInt16(2, out);
            // The fill color's table index comes from colorMap, which convert filled from every
            // object's background.
            writeInt16(Integer.parseInt(colorMap.get(backgroundColor)), out);
        }

        if (mRectangle instanceof MRoundedRectangle) {
            rectType |= 1;
        }

        if (mRectangle.getThickness() > MRectangle.DEFAULT_THICKNESS) {
            rectType |= 32;
        }

        writeInt16(0x0A03, out);
        writeInt16(2, out);
        writeInt16(rectType, out);


        MPoint[] points = mRectangle.getPoints();
        DPoint3[] p = new DPoint3[points.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = points[i].getLocation();
        }

        //boundingbox
        writeInt16(0x0204, out);
        writeInt16(16, out);
        writeInt32(yCoord(p[0].y), out);
        writeInt32(xCoord(p[0].x), out);
        writeInt32(yCoord(p[2].y), out);
        writeInt32(xCoord(p[2].x), out);

        DPoint3 center = new DPoint3();
        mRectangle.calcCenter(center, null);

        // The midpoints of edges 0-1 and 0-3 are candidates for the axis points.
        DPoint3 major = new DPoint3((p[0].x + p[1].x) / 2.0, (p[0].y + p[1].y) / 2.0, (p[0].z + p[1].z) / 2.0);
        DPoint3 minor = new DPoint3((p[0].x + p[3].x) / 2.0, (p[0].y + p[3].y) / 2.0, (p[0].z + p[3].z) / 2.0);
        double dminor = distance(center, minor);
        double dmajor = distance(center, major);

        // Swapping makes major the midpoint farther from the center: for a 4 by 2 box whose edge
        // 0-1 is the long side, that midpoint is 1 away and the other 2 away, so they swap.
        if (dmajor < dminor) {
            DPoint3 tmp = minor;
            minor = major;
            major = tmp;
        }

        // Center, major and minor are each written as three four-byte coordinates in x, y, z
        // order, with z unshifted.
        writeInt16(0x020D, out);
        writeInt16(12, out);

        writeInt32(xCoord(center.x), out);
        writeInt32(yCoord(center.y), out);
        writeInt32(zCoord(center.z), out);

        writeInt16(0x020E, out);
        writeInt16(12, out);
        writeInt32(xCoord(major.x), out);
        writeInt32(yCoord(major.y), out);
        writeInt32(zCoord(major.z), out);

        writeInt16(0x020F, out);
        writeInt16(12, out);
        writeInt32(xCoord(minor.x), out);
        writeInt32(yCoord(minor.y), out);
        writeInt32(zCoord(minor.z), out);

        end(out);

    }

    /**
     * Writes an oval graphic whose center, major and minor points come from the edge midpoints of
     * its four control points, as in addRectangle.
     */
    private void addEllipse(MEllipse mEllipse, ByteArrayOutputStream out, HashMap<Color, String> colorMap) throws IOException {
        writeInt16(0x8007, out);
        writeInt32(cID, out);
        cID++;

        //object geometry, oval
        writeInt16(0x0A00, out);
        writeInt16(2, out);
        writeInt16(4, out);

        // Style bits: 4 for a background, 16 when thicker than the default, 1 when both midpoints
        // are equally far from the center; the property is only written when some bit is set.
        int ovalType = 0;


        MPoint[] points = mEllipse.getPoints();
        DPoint3[] p = new DPoint3[points.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = points[i].getLocation();
        }

        //center
        DPoint3 center = new DPoint3();
        mEllipse.calcCenter(center, null);

        Color backgroundColor = mEllipse.getBackground();

        if (backgroundColor != null) {
            ovalType |= 4;

            //oval background color setting
            writeInt16(0x0301, out);
            writeInt16(2, out);
            writeInt16(Integer.parseInt(colorMap.get(backgroundColor)), out);
        }


        if (mEllipse.getThickness() > MEllipse.DEFAULT_THICKNESS) {
            ovalType |= 16;
        }


        DPoint3 major = new DPoint3((p[0].x + p[1].x) / 2.0, (p[0].y + p[1].y) / 2.0, (p[0].z + p[1].z) / 2.0);
        DPoint3 minor = new DPoint3((p[0].x + p[3].x) / 2.0, (p[0].y + p[3].y) / 2.0, (p[0].z + p[3].z) / 2.0);
        double dminor = distance(center, minor);
        double dmajor = distance(center, major);

        if (dmajor < dminor) {
            DPoint3 tmp = minor;
            minor = major;
            major = tmp;
        } else if (dmajor == dminor) {
            ovalType |= 1;
        }

        if (ovalType != 0) {
            writeInt16(0x0A04, out);
            writeInt16(2, out);
            writeInt16(ovalType, out);
        }

        writeInt16(0x020D, out);
        writeInt16(12, out);
        writeInt32(xCoord(center.x), out);
        writeInt32(yCoord(center.y), out);
        writeInt32(zCoord(center.z), out);

        writeInt16(0x020E, out);
        writeInt16(12, out);
        writeInt32(xCoord(major.x), out);
        writeInt32(yCoord(major.y), out);
        writeInt32(zCoord(major.z), out);

        writeInt16(0x020F, out);
        writeInt16(12, out);
        writeInt32(xCoord(minor.x), out);
        writeInt32(yCoord(minor.y), out);
        writeInt32(zCoord(minor.z), out);

        // This box is written from the minor point to the center.
        writeInt16(0x0204, out);
        writeInt16(16, out);
        writeInt32(yCoord(minor.y), out);
        writeInt32(xCoord(minor.x), out);
        writeInt32(yCoord(center.y), out);
        writeInt32(xCoord(center.x), out);

        end(out);

    }


    /**
     * Writes one small graphic per atno 130 atom: a 0.1 by 0.1 box at the atom, black (color index
     * 3) and symbol type 0. When the atom has exactly one bond, the id of the atom on its other
     * end is also written.
     */
    private void addLonePairs(ArrayList<MolAtom> LPs, HashMap id, MoleculeGraph mg, HashMap rgid, ByteArrayOutputStream out) throws IOException {
        Iterator<MolAtom> it = LPs.iterator();
        while (it.hasNext()) {
            MolAtom ma = it.next();

            //lone pair graphic
            writeInt16(0x8007, out);
            writeInt32(cID, out);
            cID++;

            writeInt16(0x0204, out);
            writeInt16(16, out);
            writeInt32(yCoord(ma.getY()), out);
            writeInt32(xCoord(ma.getX()), out);
            writeInt32(yCoord(ma.getY() + 0.1), out);
            writeInt32(xCoord(ma.getX() + 0.1), out);

            //color
            writeInt16(0x0301, out);
            writeInt16(2, out);
            writeInt16(3, out);

            if (ma.getBondCount() == 1) {
                //id of the atom carrying the lone pair
                writeInt16(0x000E, out);
                writeInt16(6, out);
                // The neighbour's id must already be in id, which holds because addMol calls this
                // after writing all other atoms.
                writeInt32(Integer.parseInt((String) id.get(ma.getBond(0).getOtherAtom(ma))), out);

                writeInt16(0x0422, out);
            }

            //symbol
            writeInt16(0x0A00, out);
            writeInt16(2, out);
            writeInt16(7, out);

            writeInt16(0x0A07, out);
            writeInt16(2, out);
            writeInt16(0x0000, out);

            end(out);
        }
    }


    /**
     * Returns false at the first neighbour whose atno is not 130; an atom with no bonds returns
     * true.
     */
    private boolean hasOnlyLPBonds(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getOtherAtom(atom).getAtno() != 130) {
                return false;
            }
        }

        return true;
    }
}
