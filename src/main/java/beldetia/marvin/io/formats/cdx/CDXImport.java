/*
 * Reads a binary CDX chemical drawing from a MolInputStream into a tree of CDXObject nodes, then
 * hands that tree to CDXObjectReader to fill a Molecule or an MDocument. processCDX checks the
 * 28-byte header and then walks a stream of two-byte tags. A zero tag closes the current object, a
 * tag of 32768 or more opens a child object, and any other tag is a property whose length follows.
 * Each processX method reads one kind of object, recurses into the children it knows and passes
 * the rest to skipObject so the stream stays aligned. The stream field and the root tree are
 * shared state, so initMolImport must run before readMol or readDocument.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Base64;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one parse at a time. processCDX replaces root on every call, so each readMol or
 * readDocument call consumes the next document from mis and drops the previous tree. Parsing is
 * strictly sequential. Every processX method expects the stream to sit just after an object's
 * two-byte tag. It consumes the four-byte ID and all contents up to the matching zero tag, and it
 * leaves the stream at the sibling that follows.
 */
public class CDXImport extends MolImportModule implements CDXConstants {

    /**
     * Source of every read in this class. Either initMolImport overload sets it, and every
     * processX method reads from it directly, so it must be assigned before parsing starts.
     */
    MolInputStream mis;
    StringBuffer output = new StringBuffer();
    int pageNum = 0;
    boolean firstAtomInFragment;
    /**
     * Top of the parsed tree, created anew by each processCDX call. readCDXString looks up its
     * font table while parsing, and readMol and readDocument pass it to CDXObjectReader
     * afterwards.
     */
    CDXObject root;

    /**
     * Returns true only when the first eight bytes match the expected signature and bytes 8 to 11
     * are 4, 3, 2, 1 in that order. Bytes 12 to 27 are consumed but not examined. Reading all 28
     * bytes up front leaves the stream at the first tag after the header, which processCDX depends
     * on.
     */
    private boolean checkHeader() throws IOException {
        byte[] buf = new byte[28];
        mis.read(buf, 0, 28);
        StringBuffer sb = new StringBuffer();
        // Each byte is widened to a char on its own, so the signature is compared on raw byte
        // values, with no charset decoding.
        for (int i = 0; i < 8; i++) {
            sb.append((char) buf[i]);
        }
        
        String header = sb.toString();

        if (!header.equals("VjCD0100")) {
            return false;
        }

        if (buf[8] == 4 && buf[9] == 3 && buf[10] == 2 && buf[11] == 1) {
            return true;
        } else {
            // invalid byte order
            return false;
        }
    }

    /**
     * Delegates to ConversionUtil so the many call sites read as one local helper. length is the
     * number of leading bytes of buf to combine. Callers often pass the count that mis.read
     * returned, so a short read combines fewer bytes.
     */
    private int joinToInt(byte[] buf, int length) {
        return ConversionUtil.joinToInt(buf, length);
    }

    /**
     * Range form of the same delegate. It combines the bytes from index from up to, but not
     * including, to, as the call sites such as (0, 4) followed by (4, 8) for consecutive four-byte
     * fields show.
     */
    private int joinToInt(byte[] buf, int from, int to) {
        return ConversionUtil.joinToInt(buf, from, to);
    }

    /**
     * Decodes eight bytes starting at start as an IEEE 754 double in little-endian order, with
     * tmp[0] giving the lowest eight bits and tmp[7] the highest. For example, the bytes 00 00 00
     * 00 00 00 F0 3F assemble to 0x3FF0000000000000, which Double.longBitsToDouble turns into 1.0.
     * The caller must supply at least start + 8 bytes, or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    private double arr2double(byte[] arr, int start) {
        int i = 0;
        int len = 8;
        int cnt = 0;
        byte[] tmp = new byte[len];
        // The eight bytes are first copied into tmp so the assembly loop below can index from zero
        // whatever start is.
        for (i = start; i < (start + len); i++) {
            tmp[cnt] = arr[i];
            cnt++;
        }
        long accum = 0;
        i = 0;
        for (int shiftBy = 0; shiftBy < 64; shiftBy += 8) {
            // The 0xff mask stops sign extension. Without it a byte such as 0xF0 would widen to a
            // negative long and set every higher bit of accum.
            accum |= ((long) (tmp[i] & 0xff)) << shiftBy;
            i++;
        }
        return Double.longBitsToDouble(accum);
    }

    /**
     * Parses one bond object. It reads the bond's ID, then loops over tags until the zero
     * terminator. Known properties become string properties on bond, and child objects with tag
     * 32785 are parsed with processObjectTag. Coded values are turned into fixed names; for
     * example, Display code 6 becomes WedgeBegin. Unknown codes in most enumerations fall to a
     * default name rather than being dropped.
     */
    private void processBond(CDXObject bond) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int bondId = joinToInt(buf, 4);
        bond.setID(bondId);
        // code starts at -1 so the loop is entered at least once; parsing of this bond ends at the
        // break taken on a zero tag.
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            // Clearing the four-byte buffer stops bytes left over from the ID read from mixing
            // into the two-byte tag read next.
            zero(buf);
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);

            // A tag of 32768 or more opens a nested object. curr is filled in place and a fresh
            // placeholder is linked after it, so sibling children form a Prev/Next chain that
            // always ends in one unfilled placeholder.
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(bond);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                // Only the first nested object becomes the first child. Later ones are reached
                // from it through Next.
                if (!bond.hasChild()) {
                    bond.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;

                    default:
                        skipObject(curr);
                        curr = obj;
                }
            } else {
                if (code == 0) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    // A property header is the tag, then a two-byte length. The value 0xFFFF means
                    // the real length follows in four more bytes; for example, 0xFFFF followed by
                    // a four-byte 70000 gives a 70000-byte property.
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    // readProperty consumes exactly propLength bytes even for tags that are not
                    // handled below, which keeps the stream aligned on the next tag.
                    byte[] prop = readProperty(propLength);
                    int intTmp;
                    switch (code) {
                        // Order codes are bit values. Single bits map to one order, and the listed
                        // combinations map to space-separated pairs: 129 (128 plus 1) gives 1 1.5,
                        // and 3 (1 plus 2) gives 1 2. Any other value, including unlisted
                        // combinations, becomes any.
                        case 1536:
                            intTmp = joinToInt(prop, propLength);
                            switch (intTmp) {
                                case 1:
                                case 2:
                                    bond.setProperty("Order", Integer.toString(intTmp));
                                    break;
                                case 3:
                                    bond.setProperty("Order", "1 2");
                                    break;
                                case 4:
                                    bond.setProperty("Order", "3");
                                    break;
                                case 8:
                                    bond.setProperty("Order", "4");
                                    break;
                                case 16:
                                    bond.setProperty("Order", "5");
                                    break;
                                case 32:
                                    bond.setProperty("Order", "6");
                                    break;
                                case 64:
                                    bond.setProperty("Order", "0.5");
                                    break;
                                case 128:
                                    bond.setProperty("Order", "1.5");
                                    break;
                                case 129:
                                    bond.setProperty("Order", "1 1.5");
                                    break;
                                case 130:
                                    bond.setProperty("Order", "2 1.5");
                                    break;
                                case 256:
                                    bond.setProperty("Order", "2.5");
                                    break;
                                case 512:
                                    bond.setProperty("Order", "3.5");
                                    break;
                                case 1024:
                                    bond.setProperty("Order", "4.5");
                                    break;
                                case 2048:
                                    bond.setProperty("Order", "5.5");
                                    break;
                                case 4096:
                                    bond.setProperty("Order", "dative");
                                    break;
                                case 8192:
                                    bond.setProperty("Order", "ionic");
                                    break;
                                case 16384:
                                    bond.setProperty("Order", "hydrogen");
                                    break;
                                case 32768:
                                    bond.setProperty("Order", "threecenter");
                                    break;
                                default:
                                    bond.setProperty("Order", "any");
                            }
                            break;
                        case 10:
                            int zorder = joinToInt(prop, propLength);
                            bond.setProperty("Z", Integer.toString(zorder));
                            break;
                        // Visible is False only when the property has bytes and they combine to
                        // zero. An empty property counts as a set flag and gives True.
                        case 17:
                            int vis = joinToInt(prop, propLength);
                            if (vis == 0 && propLength != 0) {
                                bond.setProperty("Visible", "False");
                            } else {
                                bond.setProperty("Visible", "True");
                            }
                            break;
                        // The tag's presence alone sets IgnoreWarnings; the property bytes are
                        // read only to advance the stream.
                        case 15:
                            bond.setProperty("IgnoreWarnings", "True");
                            break;
                        // Display codes 1 to 14 map to named line styles. Any other value,
                        // including 0, becomes Solid.
                        case 1537:
                            intTmp = joinToInt(prop, propLength);
                            switch (intTmp) {
                                case 1:
                                    bond.setProperty("Display", "Dash");
                                    break;
                                case 2:
                                    bond.setProperty("Display", "Hash");
                                    break;
                                case 3:
                                    bond.setProperty("Display", "WedgedHashBegin");
                                    break;
                                case 4:
                                    bond.setProperty("Display", "WedgedHashEnd");
                                    break;
                                case 5:
                                    bond.setProperty("Display", "Bold");
                                    break;
                                case 6:
                                    bond.setProperty("Display", "WedgeBegin");
                                    break;
                                case 7:
                                    bond.setProperty("Display", "WedgeEnd");
                                    break;
                                case 8:
                                    bond.setProperty("Display", "Wavy");
                                    break;
                                case 9:
                                    bond.setProperty("Display", "HollowWedgeBegin");
                                    break;
                                case 10:
                                    bond.setProperty("Display", "HollowWedgeEnd");
                                    break;
                                case 11:
                                    bond.setProperty("Display", "WawyWedgeBegin");
                                    break;
                                case 12:
                                    bond.setProperty("Display", "WavyWedgeEnd");
                                    break;
                                case 13:
                                    bond.setProperty("Display", "Dot");
                                    break;
                                case 14:
                                    bond.setProperty("Display", "DashDot");
                                    break;
                                default:
                                    bond.setProperty("Display", "Solid");
                            }
                            break;
                        // Uses the same code table as Display but stores the result under
                        // Display2, so a bond can carry two independent display styles.
                        case 1538:
                            intTmp = joinToInt(prop, propLength);
                            switch (intTmp) {
                                case 1:
                                    bond.setProperty("Display2", "Dash");
                                    break;
                                case 2:
                                    bond.setProperty("Display2", "Hash");
                                    break;
                                case 3:
                                    bond.setProperty("Display2", "WedgedHashBegin");
                                    break;
                                case 4:
                                    bond.setProperty("Display2", "WedgedHashEnd");
                                    break;
                                case 5:
                                    bond.setProperty("Display2", "Bold");
                                    break;
                                case 6:
                                    bond.setProperty("Display2", "WedgeBegin");
                                    break;
                                case 7:
                                    bond.setProperty("Display2", "WedgeEnd");
                                    break;
                                case 8:
                                    bond.setProperty("Display2", "Wavy");
                                    break;
                                case 9:
                                    bond.setProperty("Display2", "HollowWedgeBegin");
                                    break;
                                case 10:
                                    bond.setProperty("Display2", "HollowWedgeEnd");
                                    break;
                                case 11:
                                    bond.setProperty("Display2", "WawyWedgeBegin");
                                    break;
                                case 12:
                                    bond.setProperty("Display2", "WavyWedgeEnd");
                                    break;
                                case 13:
                                    bond.setProperty("Display2", "Dot");
                                    break;
                                case 14:
                                    bond.setProperty("Display2", "DashDot");
                                    break;
                                default:
                                    bond.setProperty("Display2", "Solid");
                            }
                            break;
                        case 1543:
                            // Reaction participation codes 1 to 7 map to names. Any other value
                            // becomes Unspecified.
                            int rxnState = joinToInt(prop, propLength);
                            switch (rxnState) {
                                case 1:
                                    bond.setProperty("RxnParticipation", "ReactionCenter");
                                    break;
                                case 2:
                                    bond.setProperty("RxnParticipation", "MakeOrBreak");
                                    break;
                                case 3:
                                    bond.setProperty("RxnParticipation", "ChangeType");
                                    break;
                                case 4:
                                    bond.setProperty("RxnParticipation", "MakeAndChange");
                                    break;
                                case 5:
                                    bond.setProperty("RxnParticipation", "NotReactionCenter");
                                    break;
                                case 6:
                                    bond.setProperty("RxnParticipation", "NoChange");
                                    break;
                                case 7:
                                    bond.setProperty("RxnParticipation", "Unmapped");
                                    break;
                                default:
                                    bond.setProperty("RxnParticipation", "Unspecified");
                            }
                            break;
                        case 1540:
                            intTmp = joinToInt(prop, propLength);
                            bond.setProperty("B", Integer.toString(intTmp));
                            break;
                        case 1546:
                            // Only the first byte is used, read as a signed Java byte. Values
                            // other than 1, 2 and 3 give U.
                            int bs = prop[0];
                            switch (bs) {
                                case 1:
                                    bond.setProperty("BS", "N");
                                    break;
                                case 2:
                                    bond.setProperty("BS", "E");
                                    break;
                                case 3:
                                    bond.setProperty("BS", "Z");
                                    break;
                                default:
                                    bond.setProperty("BS", "U");
                            }
                            break;
                        case 1541:
                            intTmp = joinToInt(prop, propLength);
                            bond.setProperty("E", Integer.toString(intTmp));
                            break;
                        case 1547:
                            // The circular order is stored as space-separated four-byte IDs; see
                            // readObjIdArr for the layout.
                            String ids = readObjIdArr(prop);
                            bond.setProperty("BondCircularOrder", ids);
                            break;
                        case 1542:
                            // Topology codes 1 to 3 map to Ring, Chain and RingOrChain. Any other
                            // value becomes Unspecified.
                            int top = joinToInt(prop, propLength);
                            switch (top) {
                                case 1:
                                    bond.setProperty("Topology", "Ring");
                                    break;
                                case 2:
                                    bond.setProperty("Topology", "Chain");
                                    break;
                                case 3:
                                    bond.setProperty("Topology", "RingOrChain");
                                    break;
                                default:
                                    bond.setProperty("Topology", "Unspecified");
                            }
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a fragment. Nodes go to processNode, bonds to processBond, graphics to processGraphic
     * and tag 32785 children to processObjectTag; other children are skipped but stay linked.
     * After the terminator, it fills in BoundingBox from node positions when the fragment carried
     * none. processNode can in turn parse nested fragments, so the recursion depth follows the
     * nesting in the file.
     */
    private void processFragment(CDXObject fr) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int fragmentId = joinToInt(buf, 4);
        fr.setID(fragmentId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            // Clearing the buffer keeps stale ID bytes out of the two-byte tag, as in processBond.
            zero(buf);
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(fr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!fr.hasChild()) {
                    fr.setFirstChild(curr);
                }
                switch (code) {
                    case 32772:
                        processNode(curr);
                        curr = obj;
                        break;
                    case 32773:
                        processBond(curr);
                        curr = obj;
                        break;
                    case 32775:
                        processGraphic(curr);
                        curr = obj;
                        break;
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == 0) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 516:
                            // The rectangle is read as four-byte top, left, bottom and right
                            // fields but stored as left top right bottom. Every BoundingBox in
                            // this class uses that stored order.
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            fr.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        case 1285:
                            // The connection order is kept as space-separated four-byte IDs.
                            fr.setProperty("ConnectionOrder", readObjIdArr(prop));
                            break;
                        default:
                    }
                }
            }
        }
        // Fallback box spanning every direct child of type 32772 that has a p position, padded by
        // 2 on each side. With nodes at 10 20 and then 30 5, the first node sets left 8, top 18,
        // right 12, bottom 22, and the second widens right to 32 and top to 3, giving 8.0 3.0 32.0
        // 22.0. Later points are compared against edges that are already padded, so a point at x 9
        // leaves left at 8.
        if (!fr.hasProp("BoundingBox")) {
            CDXObject c = fr.firstChild();
            double bb_left = 0;
            double bb_top = 0;
            double bb_right = 0;
            double bb_bottom = 0;
            boolean first = true;
            // Walks only direct children through Next. Nodes inside fragments nested under a node
            // are not reached.
            while (c != null) {
                // p is the x y string that processNode builds from property 512. It is split on a
                // single space, and both halves are parsed as doubles.
                String p = (String) c.getProperty("p");
                if (c.Type() == 32772 && p != null) {
                    String[] tarr = p.split(" ");
                    double x = Double.parseDouble(tarr[0]);
                    double y = Double.parseDouble(tarr[1]);
                    if (first || x < bb_left) {
                        bb_left = x - 2;
                    }
                    if (first || x > bb_right) {
                        bb_right = x + 2;
                    }
                    if (first || y < bb_top) {
                        bb_top = y - 2;
                    }
                    if (first || y > bb_bottom) {
                        bb_bottom = y + 2;
                    }
                    first = false;
                }
                c = c.Next();
            }
            // When no child node has a position, first stays true and the box is written as 0.0
            // 0.0 0.0 0.0.
            fr.setProperty("BoundingBox", bb_left + " " + bb_top + " " + bb_right + " " + bb_bottom);
        }
    }

    /**
     * Parses one node. Child fragments, texts and object tags are parsed, and other children are
     * skipped. Many property tags become string properties on node: enumerated codes map to names
     * with a fallback such as Unspecified, while counts, IDs and numbers are stored as decimal
     * strings.
     */
    private void processNode(CDXObject node) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int nodeId = joinToInt(buf, 4);
        node.setID(nodeId);
        int propLength = 0;
        int code = -1;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            // The buffer is cleared so the two-byte tag read next is not mixed with bytes from the
            // earlier four-byte ID read.
            zero(buf);
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(node);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!node.hasChild()) {
                    node.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    case 32771:
                        // A node can own a whole fragment, which is parsed recursively with the
                        // same tag loop.
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 32774:
                        processText(curr);
                        curr = obj;
                        break;
                    case 0:
                        return;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    int intTmp;
                    switch (code) {
                        case 17:
                            int vis = joinToInt(prop, propLength);
                            // As with bonds, only a non-empty zero value hides the node; an empty
                            // Visible property gives True.
                            if (vis == 0 && propLength != 0) {
                                node.setProperty("Visible", "False");
                            } else {
                                node.setProperty("Visible", "True");
                            }
                            break;
                        case 15:
                            node.setProperty("IgnoreWarnings", "True");
                            break;
                        case 10:
                            int zorder = joinToInt(prop, propLength);
                            node.setProperty("Z", Integer.toString(zorder));
                            break;
                        case 1026:
                            intTmp = joinToInt(prop, propLength);
                            // The element is kept as its raw numeric value in a decimal string.
                            node.setProperty("Element", Integer.toString(intTmp));
                            break;
                        case 1025:
                            int ld = joinToInt(prop, propLength);
                            // Label display codes 1 to 5 map to positions. Any other value becomes
                            // Auto.
                            switch (ld) {
                                case 1:
                                    node.setProperty("LabelDisplay", "Left");
                                    break;
                                case 2:
                                    node.setProperty("LabelDisplay", "Center");
                                    break;
                                case 3:
                                    node.setProperty("LabelDisplay", "Right");
                                    break;
                                case 4:
                                    node.setProperty("LabelDisplay", "Above");
                                    break;
                                case 5:
                                    node.setProperty("LabelDisplay", "Below");
                                    break;
                                default:
                                    node.setProperty("LabelDisplay", "Auto");
                            }
                            break;
                        case 1027:
                            StringBuffer sb = new StringBuffer();
                            // a negative count marks an excluded element list
                            if (prop.length > 1 && prop[0] < 0) {
                                // Rewrites the two count bytes so the count read next is
                                // non-negative: byte 0 becomes its own negation and byte 1 is
                                // cleared. For example, a byte 0 of -2 becomes 2.
                                prop[1] = 0;
                                prop[0] = (byte) -prop[0];
                                sb.append("NOT ");
                            }
                            // The count is capped at the number of two-byte entries actually
                            // present and floored at zero. A 6-byte property holds at most (6 - 2)
                            // / 2 = 2 entries, so a claimed count of 5 still reads only 2.
                            int elementNum = Math.max(0, Math.min(joinToInt(prop, 2), (prop.length - 2) / 2));
                            int [] elements = new int[elementNum];
                            for (int i = 0; i < elements.length; i++) {
                               // Entry i occupies bytes 2 + 2i to 4 + 2i, after the two-byte
                               // count.
                               elements[i] = joinToInt(prop, (2*i)+2, (2*i)+4);
                               sb.append(elements[i] + " ");
                            }
                            // The stored text looks like NOT 5 9 with a trailing space, or has no
                            // NOT prefix for an inclusive list. A list with no entries stores an
                            // empty string, or just NOT when it was marked as excluded.
                            node.setProperty("ElementList", sb.toString());
                            break;
                        case 1024:
                            int nodeType = joinToInt(prop, propLength);
                            // Node type codes 1 to 13 map to names. Any other value becomes
                            // Unspecified.
                            switch (nodeType) {
                                case 1:
                                    node.setProperty("NodeType", "Element");
                                    break;
                                case 2:
                                    node.setProperty("NodeType", "ElementList");
                                    break;
                                case 3:
                                    node.setProperty("NodeType", "ElementListNickname");
                                    break;
                                case 4:
                                    node.setProperty("NodeType", "Nickname");
                                    break;
                                case 5:
                                    node.setProperty("NodeType", "Fragment");
                                    break;
                                case 6:
                                    node.setProperty("NodeType", "Formula");
                                    break;
                                case 7:
                                    node.setProperty("NodeType", "GenericNickname");
                                    break;
                                case 8:
                                    node.setProperty("NodeType", "AnonymousAlternativeGroup");
                                    break;
                                case 9:
                                    node.setProperty("NodeType", "NamedAlternativeGroup");
                                    break;
                                case 10:
                                    node.setProperty("NodeType", "MultiAttachment");
                                    break;
                                case 11:
                                    node.setProperty("NodeType", "VariableAttachment");
                                    break;
                                case 12:
                                    node.setProperty("NodeType", "ExternalConnectionPoint");
                                    break;
                                case 13:
                                    node.setProperty("NodeType", "LinkNode");
                                    break;
                                default:
                                    node.setProperty("NodeType", "Unspecified");
                            }
                            break;
                        case 513:
                            // The three four-byte coordinates are kept in file order as x y z.
                            int xx = joinToInt(prop, 0, 4);
                            int yy = joinToInt(prop, 4, 8);
                            int zz = joinToInt(prop, 8, 12);
                            node.setProperty("xyz", xx + " " + yy + " " + zz);
                            break;
                        case 512:
                            // The first four bytes become y and the next four x, and the string is
                            // written x y. processFragment reads that x y form back when it builds
                            // a fallback bounding box.
                            int y = joinToInt(prop, 0, 4);
                            int x = joinToInt(prop, 4, 8);
                            node.setProperty("p", x + " " + y);
                            break;
                        case 1056:
                            // The isotope value is stored as the decimal string of the combined
                            // bytes.
                            int isotope = joinToInt(prop, propLength);
                            node.setProperty("Isotope", Integer.toString(isotope));
                            break;
                        case 1058:
                            int rad = joinToInt(prop, propLength);
                            switch (rad) {
                                case 1:
                                    node.setProperty("Radical", "Singlet");
                                    break;
                                case 2:
                                    node.setProperty("Radical", "Doublet");
                                    break;
                                case 3:
                                    node.setProperty("Radical", "Triplet");
                                    break;
                                default:
                                    node.setProperty("Radical", "None");
                            }
                            break;
                        case 1057:
                            // Charge is the first byte read as a signed Java byte, so 0xFF gives
                            // -1 and 0x02 gives 2. Any further bytes are ignored.
                            node.setProperty("Charge", Integer.toString(prop[0]));
                            break;
                        case 1059:
                            // FreeSites also uses the first byte only, read as a signed Java byte.
                            node.setProperty("FreeSites", Integer.toString(prop[0]));
                            break;
                        case 1060:
                            // ImplicitHydrogens, HDot and HDash are presence flags; their bytes
                            // are not examined.
                            node.setProperty("ImplicitHydrogens", "True");
                            break;
                        case 1067:
                            intTmp = joinToInt(prop, propLength);
                            node.setProperty("NumHydrogens", Integer.toString(intTmp));
                            break;
                        case 1070:
                            node.setProperty("HDot", "True");
                            break;
                        case 1071:
                            node.setProperty("HDash", "True");
                            break;
                        case 1072:
                            int geom = joinToInt(prop, propLength);
                            // Some geometry codes map to a descriptive name and others, such as 1,
                            // 10 and 12 to 16, to a bare number string. Unlisted codes give
                            // Unknown.
                            switch (geom) {
                                case 1:
                                    node.setProperty("Geometry", "1");
                                    break;
                                case 2:
                                    node.setProperty("Geometry", "Linear");
                                    break;
                                case 3:
                                    node.setProperty("Geometry", "Bent");
                                    break;
                                case 4:
                                    node.setProperty("Geometry", "TrigonalPlanar");
                                    break;
                                case 5:
                                    node.setProperty("Geometry", "TrigonalPyramidal");
                                    break;
                                case 6:
                                    node.setProperty("Geometry", "SquarePlanar");
                                    break;
                                case 7:
                                    node.setProperty("Geometry", "Tetrahedral");
                                    break;
                                case 8:
                                    node.setProperty("Geometry", "TrigonalBipyramidal");
                                    break;
                                case 9:
                                    node.setProperty("Geometry", "SquarePyramidal");
                                    break;
                                case 10:
                                    node.setProperty("Geometry", "5");
                                    break;
                                case 11:
                                    node.setProperty("Geometry", "Octahedral");
                                    break;
                                case 12:
                                    node.setProperty("Geometry", "6");
                                    break;
                                case 13:
                                    node.setProperty("Geometry", "7");
                                    break;
                                case 14:
                                    node.setProperty("Geometry", "8");
                                    break;
                                case 15:
                                    node.setProperty("Geometry", "9");
                                    break;
                                case 16:
                                    node.setProperty("Geometry", "10");
                                    break;
                                default:
                                    node.setProperty("Geometry", "Unknown");
                            }
                            break;
                        case 1073:
                            String ids = readObjIdArr(prop);
                            node.setProperty("BondOrdering", ids);
                            break;
                        case 1074:
                            // Attachments use the counted ID form; see readObjIdArrWithC.
                            String att = readObjIdArrWithC(prop);
                            node.setProperty("Attachments", att);
                            break;
                        case 1075:
                            // The nickname is a styled string. readCDXString decodes it, sets
                            // node's first child to the first style run when runs are present, and
                            // stores the run count alongside it.
                            readCDXString(node, prop, "GenericNickname");
                            break;
                        case 1076:
                            int agid = joinToInt(prop, propLength);
                            node.setProperty("AltGroupID", Integer.toString(agid));
                            break;
                        case 1077:
                            // SubstituentsUpTo and SubstituentsExactly both take only the first
                            // byte, read as a signed Java byte.
                            node.setProperty("SubstituentsUpTo", Integer.toString(prop[0]));
                            break;
                        case 1078:
                            node.setProperty("SubstituentsExactly", Integer.toString(prop[0]));
                            break;
                        case 1061:
                            int rbc = joinToInt(prop, propLength);
                            // Ring bond count code 0 has its own name, NoRingBonds. Only codes
                            // outside 0 to 4 become Unspecified.
                            switch (rbc) {
                                case 0:
                                    node.setProperty("RingBondCount", "NoRingBonds");
                                    break;
                                case 1:
                                    node.setProperty("RingBondCount", "AsDrawn");
                                    break;
                                case 2:
                                    node.setProperty("RingBondCount", "SimpleRing");
                                    break;
                                case 3:
                                    node.setProperty("RingBondCount", "Fusion");
                                    break;
                                case 4:
                                    node.setProperty("RingBondCount", "SpiroOrHigher");
                                    break;
                                default:
                                    node.setProperty("RingBondCount", "Unspecified");
                            }
                            break;
                        case 1062:
                            int uns = joinToInt(prop, propLength);
                            switch (uns) {
                                case 1:
                                    node.setProperty("UnsaturatedBonds", "MustBeAbsent");
                                    break;
                                case 2:
                                    node.setProperty("UnsaturatedBonds", "MustBePresent");
                                    break;
                                default:
                                    node.setProperty("UnsaturatedBonds", "Unspecified");
                            }
                            break;
                        case 1064:
                            int rxnStereo = joinToInt(prop, propLength);
                            switch (rxnStereo) {
                                case 1:
                                    node.setProperty("RxnStereo", "Inversion");
                                    break;
                                case 2:
                                    node.setProperty("RxnStereo", "Retension");
                                    break;
                                default:
                                    node.setProperty("RxnStereo", "Unspecified");
                            }
                            break;
                        case 1079:
                            int cip = joinToInt(prop, propLength);
                            // Upper-case and lower-case letters are distinct results, so code 2
                            // (R) and code 4 (r) must stay separate. Unlisted codes give U.
                            switch (cip) {
                                case 1:
                                    node.setProperty("AS", "N");
                                    break;
                                case 2:
                                    node.setProperty("AS", "R");
                                    break;
                                case 3:
                                    node.setProperty("AS", "S");
                                    break;
                                case 4:
                                    node.setProperty("AS", "r");
                                    break;
                                case 5:
                                    node.setProperty("AS", "s");
                                    break;
                                case 6:
                                    node.setProperty("AS", "u");
                                    break;
                                default:
                                    node.setProperty("AS", "U");
                            }
                            break;
                        case 1080:
                            int trl = joinToInt(prop, propLength);
                            // Translation codes 1 to 3 map to names. Any other value, including 0,
                            // gives Equal.
                            switch (trl) {
                                case 1:
                                    node.setProperty("Translation", "Broad");
                                    break;
                                case 2:
                                    node.setProperty("Translation", "Narrow");
                                    break;
                                case 3:
                                    node.setProperty("Translation", "Any");
                                    break;
                                default:
                                    node.setProperty("Translation", "Equal");
                            }
                            break;
                        case 1085:
                            int lcl = joinToInt(prop, propLength);
                            node.setProperty("LinkCountLow", Integer.toString(lcl));
                            break;
                        case 1086:
                            int lch = joinToInt(prop, propLength);
                            node.setProperty("LinkCountHigh", Integer.toString(lch));
                            break;
                        case 1093:
                            int saes = joinToInt(prop, propLength);
                            // ShowAtomEnhancedStereo is false only for a non-empty zero value. An
                            // empty property reads as true.
                            if (saes == 0 && propLength != 0) {
                                node.setProperty("ShowAtomEnhancedStereo", "false");
                            } else {
                                node.setProperty("ShowAtomEnhancedStereo", "true");
                            }
                            break;
                        case 1094:
                            int est = joinToInt(prop, propLength);
                            // The enhanced stereo codes do not follow the order of the names: 1
                            // None, 2 Absolute, 3 Or, 4 And. Any other value gives Unspecified.
                            switch (est) {
                                case 2:
                                    node.setProperty("EnhancedStereoType", "Absolute");
                                    break;
                                case 4:
                                    node.setProperty("EnhancedStereoType", "And");
                                    break;
                                case 3:
                                    node.setProperty("EnhancedStereoType", "Or");
                                    break;
                                case 1:
                                    node.setProperty("EnhancedStereoType", "None");
                                    break;
                                default:
                                    node.setProperty("EnhancedStereoType", "Unspecified");
                            }
                            break;
                        case 1095:
                            int esgn = joinToInt(prop, propLength);
                            node.setProperty("EnhancedStereoGroupNum", Integer.toString(esgn));
                            break;
                        case 16641:
                            // Tags 16641 to 16645 carry query counts, each stored under a
                            // CXN_Query_ name as a decimal string.
                            int H = joinToInt(prop, propLength);
                            node.setProperty("CXN_Query_NumberOfHydrogens", Integer.toString(H));
                            break;
                        case 16642:
                            int V = joinToInt(prop, propLength);
                            node.setProperty("CXN_Query_Valence", Integer.toString(V));
                            break;
                        case 16643:
                            int X = joinToInt(prop, propLength);
                            node.setProperty("CXN_Query_NumberOfConnections", Integer.toString(X));
                            break;
                        case 16644:
                            int R = joinToInt(prop, propLength);
                            node.setProperty("CXN_Query_NumberOfRings", Integer.toString(R));
                            break;
                        case 16645:
                            int r = joinToInt(prop, propLength);
                            node.setProperty("CXN_Query_SmallestRingSize", Integer.toString(r));
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    } // processNode()

    /**
     * Parses a page, the only object kind that processCDX accepts at the top level. It dispatches
     * to the handlers for groups, fragments, graphics, texts, bracketed groups, schemes, steps,
     * tables, alternative groups, TLC plates, chemical properties and R-logic objects. Unknown
     * kinds are skipped. Page properties set the width and height, the bounding box and the bounds
     * in the parent.
     */
    private void processPage(CDXObject page) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int pageId = joinToInt(buf, 4);
        page.setID(pageId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(page);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!page.hasChild()) {
                    page.setFirstChild(curr);
                }
                switch (code) {
                    case 32770:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 32771:
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 32775:
                        processGraphic(curr);
                        curr = obj;
                        break;
                    case 32774:
                        processText(curr);
                        curr = obj;
                        break;
                    case 32791:
                        processBracketedGroup(curr);
                        curr = obj;
                        break;
                    case 32781:
                        processScheme(curr);
                        curr = obj;
                        break;
                    case 32782:
                        processStep(curr);
                        curr = obj;
                        break;
                    case 32790:
                        processTable(curr);
                        curr = obj;
                        break;
                    case 32778:
                        processAltGroup(curr);
                        curr = obj;
                        break;
                    case 32797:
                        processTLCPlate(curr);
                        curr = obj;
                        break;
                    case 32800:
                        processChemicalProperty(curr);
                        curr = obj;
                        break;
                    case 32809:
                        processRLogic(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);

                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);

                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {

                        case 2066:
                            int width = joinToInt(prop, propLength);
                            // Width and Height are passed as int values, while most other
                            // properties in this class are stored as decimal strings, so code that
                            // reads the tree has to expect both forms.
                            page.setProperty("Width", width);
                            break;
                        case 2067:
                            int height = joinToInt(prop, propLength);
                            page.setProperty("Height", height);
                            break;
                        case 516:
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            page.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        case 518:
                            // BoundsInParent uses the same field order as BoundingBox: read as
                            // top, left, bottom, right and stored as left top right bottom.
                            int top2 = joinToInt(prop, 0, 4);
                            int left2 = joinToInt(prop, 4, 8);
                            int bottom2 = joinToInt(prop, 8, 12);
                            int right2 = joinToInt(prop, 12, 16);
                            page.setProperty("BoundsInParent", left2 + " " + top2 + " " + right2 + " " + bottom2);
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a table whose children can be pages, groups, texts or object tags. A table can hold
     * pages and a page can hold tables, so processPage and processTable can recurse into each
     * other to whatever depth the file nests them. The only property a table keeps is its bounding
     * box.
     */
    private void processTable(CDXObject table) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        table.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(table);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!table.hasChild()) {
                    table.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    case 32769:
                        processPage(curr);
                        curr = obj;
                        break;
                    case 32770:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 32774:
                        processText(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);

                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);

                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {

                        case 516:
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            table.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a reaction step. Every child object is skipped. Each known property is a list of
     * four-byte IDs stored as a space-separated string; for example, an 8-byte reactants value
     * yields two IDs.
     */
    private void processStep(CDXObject step) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);

        int objId = joinToInt(buf, 4);
        step.setID(objId);
        int code = -1;
        int propLength = 0;
        String ids;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(step);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!step.hasChild()) {
                    step.setFirstChild(curr);
                }
                skipObject(curr);
                curr = obj;
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    ids = null;
                    switch (code) {
                        case 3072:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepAtomMap", ids);
                            break;
                        case 3079:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepAtomMapManual", ids);
                            break;
                        case 3080:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepAtomMapAuto", ids);
                            break;
                        case 3073:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepReactants", ids);
                            break;
                        case 3074:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepProducts", ids);
                            break;
                        case 3075:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepPlusses", ids);
                            break;
                        case 3076:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepArrows", ids);
                            break;
                        case 3077:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepAboveArrow", ids);
                            break;
                        case 3078:
                            ids = readObjIdArr(prop);
                            step.setProperty("ReactionStepBelowArrow", ids);
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Splits prop into whole four-byte IDs and adds a space after each. A 10-byte value yields two
     * IDs, written as a b with a trailing space, and the last two bytes are ignored. An empty
     * property gives an empty string.
     */
    private String readObjIdArr(byte[] prop) {
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < (prop.length / 4); i++) {
            int id = joinToInt(prop, i * 4, (i * 4) + 4);
            ids.append(id);
            ids.append(" ");
        }
        return ids.toString();
    }

    /**
     * Reads a counted ID list: a two-byte count followed by four-byte IDs that start at byte 2.
     * The result uses the same space-separated form as readObjIdArr.
     */
    private String readObjIdArrWithC(byte[] prop) {
        StringBuffer ids = new StringBuffer();
        // Capping at (prop.length - 2) / 4 keeps a claimed count larger than the data from reading
        // past the array; a 10-byte property allows at most 2 IDs. A count that combines to a
        // negative number becomes 0.
        int idCount = Math.max(0, Math.min(joinToInt(prop, 2), (prop.length - 2) / 4));
        for (int i = 0; i < idCount; i++) {
            int id = joinToInt(prop, (i * 4) + 2, (i * 4) + 6);
            ids.append(id);
            ids.append(" ");
        }
        return ids.toString();
    }

    /**
     * Parses a scheme. Step children go to processStep and other children are skipped. Every
     * scheme property is read and dropped, so a scheme contributes only its ID and its children to
     * the tree.
     */
    private void processScheme(CDXObject scheme) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);

        int objId = joinToInt(buf, 4);
        scheme.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(scheme);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!scheme.hasChild()) {
                    scheme.setFirstChild(curr);
                }
                switch (code) {
                    case 32782:
                        processStep(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    // The bytes are read only to move the stream past the property.
                    readProperty(propLength);
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses an alternative group. Object tags, groups, texts and fragments are parsed, and other
     * children are skipped. Three rectangle properties (bounding box, text frame and group frame)
     * all use the top, left, bottom, right read order, and tag 2818 gives the valence.
     */
    private void processAltGroup(CDXObject altg) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);

        int objId = joinToInt(buf, 4);
        altg.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);

            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(altg);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!altg.hasChild()) {
                    altg.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    case 32770:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 32774:
                        processText(curr);
                        curr = obj;
                        break;
                    case 32771:
                        processFragment(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == 0) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 516:
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            altg.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        case 2816:
                            int top1 = joinToInt(prop, 0, 4);
                            int left1 = joinToInt(prop, 4, 8);
                            int bottom1 = joinToInt(prop, 8, 12);
                            int right1 = joinToInt(prop, 12, 16);
                            // TextFrame and GroupFrame are stored in the same left top right
                            // bottom order as BoundingBox.
                            altg.setProperty("TextFrame", left1 + " " + top1 + " " + right1 + " " + bottom1);
                            break;
                        case 2817:
                            int top2 = joinToInt(prop, 0, 4);
                            int left2 = joinToInt(prop, 4, 8);
                            int bottom2 = joinToInt(prop, 8, 12);
                            int right2 = joinToInt(prop, 12, 16);
                            altg.setProperty("GroupFrame", left2 + " " + top2 + " " + right2 + " " + bottom2);
                            break;
                        case 2818:
                            int valence = joinToInt(prop, propLength);
                            altg.setProperty("Valence", Integer.toString(valence));
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a group. Groups can nest groups, and they can also hold texts, graphics, fragments,
     * steps, alternative groups and object tags. Each of these goes to its own handler, so one
     * group can reach most of the parsing code.
     */
    private void processGroup(CDXObject group) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        group.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(group);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!group.hasChild()) {
                    group.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    case 32770:
                        processGroup(curr);
                        curr = obj;
                        break;
                    case 32774:
                        processText(curr);
                        curr = obj;
                        break;
                    case 32775:
                        processGraphic(curr);
                        curr = obj;
                        break;
                    case 32771:
                        processFragment(curr);
                        curr = obj;
                        break;
                    case 32782:
                        processStep(curr);
                        curr = obj;
                        break;
                    case 32778:
                        processAltGroup(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == 0) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 516:
                            int top1 = joinToInt(prop, 0, 4);
                            int left1 = joinToInt(prop, 4, 8);
                            int bottom1 = joinToInt(prop, 8, 12);
                            int right1 = joinToInt(prop, 12, 16);
                            group.setProperty("BoundingBox", left1 + " " + top1 + " " + right1 + " " + bottom1);
                            break;
                        case 2818:
                            int in = joinToInt(prop, propLength);
                            // An empty Integral property counts as set and gives True. Only a
                            // non-empty zero value gives False.
                            if (in == 0 && propLength != 0) {
                                group.setProperty("Integral", "False");
                            } else {
                                group.setProperty("Integral", "True");
                            }
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while

    } // processGroup()

    /**
     * Parses a text object. Object tag children are parsed and others are skipped. The Warning and
     * Text strings are decoded by readCDXString, positions and the bounding box are stored as
     * strings, and justification codes are mapped to names.
     */
    private void processText(CDXObject text) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int textId = joinToInt(buf, 4);
        text.setID(textId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(text);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!text.hasChild()) {
                    text.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 16:
                            // Warning and Text are both styled strings. readCDXString stores the
                            // decoded text under the given name and adds one style-run child per
                            // run.
                            readCDXString(text, prop, "Warning");
                            break;
                        case 1792:
                            readCDXString(text, prop, "Text");
                            break;
                        case 517:
                            int angle = joinToInt(prop, propLength);
                            text.setProperty("RotationAngle", Integer.toString(angle));
                            break;
                        case 512:
                            int y = joinToInt(prop, 0, 4);
                            int x = joinToInt(prop, 4, 8);
                            text.setProperty("p", x + " " + y);
                            break;
                        case 513:
                            // For 3-D positions the bytes are read into zz, yy and xx in that
                            // order and written back as xx yy zz, so the first four-byte field
                            // ends up last. processNode reads the same tag in the opposite order.
                            int zz = joinToInt(prop, 0, 4);
                            int yy = joinToInt(prop, 4, 8);
                            int xx = joinToInt(prop, 8, 12);
                            text.setProperty("xyz", xx + " " + yy + " " + zz);
                            break;
                        case 516:
                            int top1 = joinToInt(prop, 0, 4);
                            int left1 = joinToInt(prop, 4, 8);
                            int bottom1 = joinToInt(prop, 8, 12);
                            int right1 = joinToInt(prop, 12, 16);
                            text.setProperty("BoundingBox", left1 + " " + top1 + " " + right1 + " " + bottom1);
                            break;
                        case 1793:
                            // The cast keeps only the low eight bits, so a combined value of 255
                            // becomes -1 and 257 becomes 1. Values that are not listed leave
                            // Justification unset.
                            int just = (byte)joinToInt(prop, propLength); // signed: -1 is Right
                            switch (just) {
                                case -1:
                                    text.setProperty("Justification", "Right");
                                    break;
                                case 0:
                                    text.setProperty("Justification", "Left");
                                    break;
                                case 1:
                                    text.setProperty("Justification", "Center");
                                    break;
                                case 2:
                                    text.setProperty("Justification", "Full");
                                    break;
                                case 3:
                                    text.setProperty("Justification", "Above");
                                    break;
                                case 4:
                                    text.setProperty("Justification", "Below");
                                    break;
                                case 5:
                                    text.setProperty("Justification", "Auto");
                                    break;
                                case 6:
                                    text.setProperty("Justification", "Best");
                                    break;
                                default:
                            }
                            break;
                        case 2060:
                            // CaptionJustification uses the same signed-byte mapping as
                            // Justification. Unlisted values set nothing.
                            int cjust = (byte)joinToInt(prop, propLength); // signed: -1 is Right
                            switch (cjust) {
                                case -1:
                                    text.setProperty("CaptionJustification", "Right");
                                    break;
                                case 0:
                                    text.setProperty("CaptionJustification", "Left");
                                    break;
                                case 1:
                                    text.setProperty("CaptionJustification", "Center");
                                    break;
                                case 2:
                                    text.setProperty("CaptionJustification", "Full");
                                    break;
                                case 3:
                                    text.setProperty("CaptionJustification", "Above");
                                    break;
                                case 4:
                                    text.setProperty("CaptionJustification", "Below");
                                    break;
                                case 5:
                                    text.setProperty("CaptionJustification", "Auto");
                                    break;
                                case 6:
                                    text.setProperty("CaptionJustification", "Best");
                                    break;
                                default:
                            }
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Decodes a styled string: a two-byte run count, then ten bytes per style run (start
     * character, font ID, face, size and color, two bytes each), then the text bytes. Each run
     * becomes a type-258 child of obj, and its slice of the text is decoded with the charset of
     * its font. The text is stored under propName and the run count under propName_styleRunCount.
     */
    private void readCDXString(CDXObject obj, byte[] buf, String propName) {
        // Capping at (buf.length - 2) / 10 keeps the run table inside the array; a 25-byte
        // property allows at most 2 runs whatever count it claims.
        int styleRunCount = Math.max(0, Math.min(joinToInt(buf, 2), (buf.length - 2) / 10));
        CDXObject [] styles = new CDXObject[styleRunCount];
        int [] startChars = new int[styleRunCount];
        obj.setProperty(propName + "_styleRunCount", Integer.toString(styleRunCount));
        for (int i = 0; i < styleRunCount; i++) {
            int charStart = joinToInt(buf, (10*i)+2, (10*i)+4);
            int fontId = joinToInt(buf, (10*i)+4, (10*i)+6);
            int fontType = joinToInt(buf, (10*i)+6, (10*i)+8);
            int fontSize = joinToInt(buf, (10*i)+8, (10*i)+10);
            int fontColor = joinToInt(buf, (10*i)+10, (10*i)+12);
            startChars[i] = charStart;
            styles[i] = new CDXObject(258);
            styles[i].setParent(obj);
            if (i != 0) {
                styles[i].setPrev(styles[i-1]);
                styles[i-1].setNext(styles[i]);
            } else {
                // obj's first child becomes the first run, and later runs are linked to it through
                // Prev and Next.
                obj.setFirstChild(styles[i]);
            }
            styles[i].setProperty("charstart", Integer.toString(charStart));
            styles[i].setProperty("font", Integer.toString(fontId));
            styles[i].setProperty("face", Integer.toString(fontType));
            styles[i].setProperty("size", Integer.toString(fontSize));
            styles[i].setProperty("color", Integer.toString(fontColor));
            // The font table is looked up on root for every run. root must already hold a
            // fonttable property, which processCDX sets from root property 256, so the font table
            // has to come earlier in the stream than any styled string.
            CDXObject fontTable = (CDXObject) root.getProperty("fonttable");
            CDXObject font = (CDXObject) fontTable.getProperty(Integer.toString(fontId)); 
            // A font ID that is missing from the table leaves the run without a charset, so its
            // text is decoded with the platform default.
            if (font != null) {
                String enc = (String) font.getProperty("charset");
                styles[i].setProperty("charset", enc);
            }
        }
        StringBuffer sb;
        sb = new StringBuffer();
        if (styleRunCount > 0) {
            // The text starts right after the run table, at byte styleRunCount * 10 + 2; with 2
            // runs that is byte 22.
            byte [] text = new byte[buf.length - ((styleRunCount * 10)+2)];
            int j = 0;
            for (int i = (styleRunCount * 10)+2; i < buf.length; i++) {
                text[j] = buf[i];
                j++;
            }
            byte [] part = null;
            int partLength = 0;
            for (int i = 0; i < styleRunCount; i++) {
                partLength = 0;
                // Start offsets are clamped into the text, and each run ends where the next
                // begins. With 10 text bytes and runs starting at 0 and 4, the slices are bytes 0
                // to 3 and 4 to 9. A run whose start lies beyond the next run's start gets an
                // empty slice.
                int start = Math.max(0, Math.min(startChars[i], text.length));
                if (i < (styleRunCount - 1)) {
                    partLength = Math.max(0, Math.min(startChars[i + 1], text.length) - start);
                } else {
                    partLength = text.length - start;
                }
                part = new byte[partLength];
                String enc = (String) styles[i].getProperty("charset");
                j = 0;
                String str = null;
                for (int k = start; k < start + partLength; k++) {
                    part[j] = text[k];
                    j++;
                }
                // Decoding each run separately lets runs in different fonts use different
                // charsets. An unknown charset name falls back to the platform default instead of
                // failing the import.
                try {
                    if (enc == null) {
                        str = new String(part);
                    } else {
                        str = new String(part, enc);
                    }
                    sb.append(str);
                } catch (UnsupportedEncodingException e) {
                    str = new String(part);
                    sb.append(str);
                }
            }
        } else {
            // With a zero run count the text starts at byte 2. Bytes that are zero or negative as
            // signed Java bytes, that is 0x00 and 0x80 to 0xFF, are dropped, so only characters in
            // the ASCII range are kept.
            for (int i = (styleRunCount * 10)+2; i < buf.length; i++) {
                if (buf[i] > 0) {
                    sb.append((char)buf[i]);
                }
            }
        }
        obj.setProperty(propName, sb.toString());
    }

    /**
     * Parses a bracketed group. Nested bracketed groups recurse here, bracket attachments go to
     * processBracketAttachment, and other children are skipped. The properties describe the
     * bracket's usage, the polymer repeat pattern and flip type, the bracketed object IDs, the
     * repeat count, the component order and the SRU label.
     */
    private void processBracketedGroup(CDXObject bgr) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        bgr.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(bgr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!bgr.hasChild()) {
                    bgr.setFirstChild(curr);
                }
                switch (code) {
                    case 32791:
                        processBracketedGroup(curr);
                        curr = obj;
                        break;
                    case 32792:
                        processBracketAttachment(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 2596:
                            int bru = joinToInt(prop, propLength);
                            // Values that are not listed, 1 and 2 among them, set no BracketUsage
                            // property.
                            switch (bru) {
                                case 3:
                                    bgr.setProperty("BracketUsage", "SRU");
                                    break;
                                case 4:
                                    bgr.setProperty("BracketUsage", "Monomer");
                                    break;
                                case 5:
                                    bgr.setProperty("BracketUsage", "Mer");
                                    break;
                                case 6:
                                    bgr.setProperty("BracketUsage", "Copolymer");
                                    break;
                                case 7:
                                    bgr.setProperty("BracketUsage", "CopolymerAlternating");
                                    break;
                                case 8:
                                    bgr.setProperty("BracketUsage", "CopolymerRandom");
                                    break;
                                case 9:
                                    bgr.setProperty("BracketUsage", "CopolymerBlock");
                                    break;
                                case 10:
                                    bgr.setProperty("BracketUsage", "Crosslink");
                                    break;
                                case 11:
                                    bgr.setProperty("BracketUsage", "Graft");
                                    break;
                                case 12:
                                    bgr.setProperty("BracketUsage", "Modification");
                                    break;
                                case 13:
                                    bgr.setProperty("BracketUsage", "Component");
                                    break;
                                case 14:
                                    bgr.setProperty("BracketUsage", "MixtureUnordered");
                                    break;
                                case 15:
                                    bgr.setProperty("BracketUsage", "MixtureOrdered");
                                    break;
                                case 16:
                                    bgr.setProperty("BracketUsage", "MultipleGroup");
                                    break;
                                case 17:
                                    bgr.setProperty("BracketUsage", "Generic");
                                    break;
                                case 18:
                                    bgr.setProperty("BracketUsage", "Anypolymer");
                                    break;
                                default:
                            }
                            break;
                        case 2597:
                            int ht = joinToInt(prop, propLength);
                            switch (ht) {
                                case 1:
                                    bgr.setProperty("PolymerRepeatPattern", "HeadToHead");
                                    break;
                                case 2:
                                    bgr.setProperty("PolymerRepeatPattern", "EitherUnknown");
                                    break;
                                default:
                                    // Any value other than 1 and 2, including 0, gives HeadToTail.
                                    bgr.setProperty("PolymerRepeatPattern", "HeadToTail");
                            }
                            break;
                        case 2598:
                            int flip = joinToInt(prop, propLength);
                            switch (flip) {
                                case 1:
                                    bgr.setProperty("PolymerFlipType", "NoFlip");
                                    break;
                                case 2:
                                    bgr.setProperty("PolymerFlipType", "Flip");
                                    break;
                                default:
                                    bgr.setProperty("PolymerFlipType", "Unspecified");
                            }
                            break;
                        case 2599:
                            String ids = readObjIdArr(prop);
                            bgr.setProperty("BracketedObjectIDs", ids);
                            break;
                        case 2600:
                            // RepeatCount is an eight-byte little-endian double read by arr2double
                            // and written with Double.toString, so a count of 2 is stored as 2.0.
                            double repeatCount = arr2double(prop, 0);
                            bgr.setProperty("RepeatCount", Double.toString(repeatCount));
                            break;
                        case 2601:
                            int co = joinToInt(prop, propLength);
                            bgr.setProperty("ComponentOrder", Integer.toString(co));
                            break;
                        case 2602:
                            // Zero bytes are dropped and every other byte becomes one char, so the
                            // label is read as single-byte text.
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < prop.length; i++) {
                                if (prop[i] != 0) {
                                    sb.append((char)prop[i]);
                                }
                            }
                            bgr.setProperty("SRULabel", sb.toString());
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a bracket attachment. Crossing bond children go to processCrossingBond and other
     * children are skipped. Its only property is the ID of a graphic, kept as a decimal string.
     */
    private void processBracketAttachment(CDXObject bra) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        bra.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(bra);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!bra.hasChild()) {
                    bra.setFirstChild(curr);
                }
                switch (code) {
                    case 32793:
                        processCrossingBond(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 2603:
                            int gid = joinToInt(prop, propLength);
                            bra.setProperty("GraphicID", Integer.toString(gid));
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a crossing bond. All children are skipped. The BondID and InnerAtomID properties are
     * kept as decimal strings.
     */
    private void processCrossingBond(CDXObject cb) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        cb.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(cb);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!cb.hasChild()) {
                    cb.setFirstChild(curr);
                }
                skipObject(curr);
                curr = obj;
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 2604:
                            int bondID = joinToInt(prop, propLength);
                            cb.setProperty("BondID", Integer.toString(bondID));
                            break;
                        case 2605:
                            int innerAtomID = joinToInt(prop, propLength);
                            cb.setProperty("InnerAtomID", Integer.toString(innerAtomID));
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a graphic. Object tag children are parsed and others are skipped. Its many properties
     * cover shape kind, line, arrow, rectangle, oval, bracket and symbol styles, angles, 3-D axis
     * ends and colors. Flag-style rectangle and oval values are expanded bit by bit into words.
     */
    private void processGraphic(CDXObject gr) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        gr.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(gr);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!gr.hasChild()) {
                    gr.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 14:
                            // The represented property is a four-byte object ID followed by a
                            // two-byte attribute code. It is kept as its own type-14 CDXObject
                            // under represent rather than as text, and a second such property
                            // replaces the first.
                            int object = joinToInt(prop, 0, 4);
                            int attribute = joinToInt(prop, 4, 6);
                            CDXObject representsProperty = new CDXObject(14);
                            representsProperty.setProperty("object", Integer.toString(object));
                            representsProperty.setProperty("attribute", Integer.toString(attribute));
                            representsProperty.setParent(gr);
                            gr.setProperty("represent", representsProperty);
                            break;
                        case 18:
                            int supersededby = joinToInt(prop, propLength);
                            gr.setProperty("SupersededBy", Integer.toString(supersededby));
                            break;
                        case 516:
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            gr.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        case 2560:
                            int grapType = joinToInt(prop, propLength);
                            // Graphic type codes 1 to 7 map to shapes. Any other value becomes
                            // Undefined.
                            switch (grapType) {
                                case 1:
                                    gr.setProperty("GraphicType","Line");
                                    break;
                                case 2:
                                    gr.setProperty("GraphicType","Arc");
                                    break;
                                case 3:
                                    gr.setProperty("GraphicType","Rectangle");
                                    break;
                                case 4:
                                    gr.setProperty("GraphicType","Oval");
                                    break;
                                case 5:
                                    gr.setProperty("GraphicType","Orbital");
                                    break;
                                case 6:
                                    gr.setProperty("GraphicType","Bracket");
                                    break;
                                case 7:
                                    gr.setProperty("GraphicType","Symbol");
                                    break;
                                default:
                                    gr.setProperty("GraphicType", "Undefined");
                            }
                            break;
                        case 2561:
                            int lineType = joinToInt(prop, propLength);
                            // Codes other than 1, 2 and 4, including 3, fall back to Solid.
                            switch (lineType) {
                                case 0:
                                    gr.setProperty("LineType", "Solid");
                                    break;
                                case 1:
                                    gr.setProperty("LineType", "Dashed");
                                    break;
                                case 2:
                                    gr.setProperty("LineType", "Bold");
                                    break;
                                case 4:
                                    gr.setProperty("LineType", "Wavy");
                                    break;
                                default:
                                    gr.setProperty("LineType", "Solid");
                            }
                            break;
                        case 2562:
                            int arrowType = joinToInt(prop, propLength);
                            // Arrow codes are single bit values. Any other value, including
                            // combinations such as 3, becomes NoHead.
                            switch (arrowType) {
                                case 1:
                                    gr.setProperty("ArrowType", "HalfHead");
                                    break;
                                case 2:
                                    gr.setProperty("ArrowType", "FullHead");
                                    break;
                                case 4:
                                    gr.setProperty("ArrowType", "Resonance");
                                    break;
                                case 8:
                                    gr.setProperty("ArrowType", "Equilibrium");
                                    break;
                                case 16:
                                    gr.setProperty("ArrowType", "Hollow");
                                    break;
                                case 32:
                                    gr.setProperty("ArrowType", "RetroSynthetic");
                                    break;
                                default:
                                    gr.setProperty("ArrowType", "NoHead");
                            }
                            break;
                        case 2563:
                            int rectType = joinToInt(prop, propLength);
                            // Zero means Plain. Otherwise each set bit adds a word followed by a
                            // space, so 9 (bits 1 and 8) gives RoundEdge Filled. Bits above 0x20
                            // add nothing, so 64 stores an empty string.
                            if (rectType == 0) {
                                gr.setProperty("RectangleType", "Plain");
                                break;
                            } else {
                                StringBuffer rb = new StringBuffer();
                                if ((rectType & 0x0001) != 0) {  // CDX_RECTANGLETYPE_ROUNDEDGE
                                    rb.append("RoundEdge ");
                                }
                                if ((rectType & 0x0002) != 0) { // CDX_RECTANGLETYPE_SHADOW
                                    rb.append("Shadow ");
                                }
                                if ((rectType & 0x0004) != 0) { // CDX_RECTANGLETYPE_SHADED
                                    rb.append("Shaded ");
                                }
                                if ((rectType & 0x0008) != 0) { // CDX_RECTANGLETYPE_FILLED
                                    rb.append("Filled ");
                                }
                                if ((rectType & 0x0010) != 0) { // CDX_RECTANGLETYPE_DASHED
                                    rb.append("Dashed ");
                                }
                                if ((rectType & 0x0020) != 0) { // CDX_RECTANGLETYPE_BOLD
                                    rb.append("Bold ");
                                }
                                gr.setProperty("RectangleType", rb.toString());
                            }
                            break;
                        case 2564:
                            int ovalType = joinToInt(prop, propLength);
                            // Unlike RectangleType there is no Plain case: a value of 0 stores an
                            // empty string, and 3 gives Circle Shaded.
                            StringBuffer ot = new StringBuffer();
                            if ((ovalType & 0x0001) != 0) {    // CDX_OVALTYPE_CIRCLE
                                ot.append("Circle ");
                            }
                            if ((ovalType& 0x0002) != 0) { // CDX_OVALTYPE_SHADED
                                ot.append("Shaded ");
                            }
                            if ((ovalType& 0x0004) != 0) { // CDX_OVALTYPE_FILLED
                                ot.append("Filled ");
                            }
                            if ((ovalType& 0x0008) != 0) { // CDX_OVALTYPE_DASHED
                                ot.append("Dashed ");
                            }
                            if ((ovalType& 0x0010) != 0) { // CDX_OVALTYPE_BOLD
                                ot.append("Bold ");
                            }
                            if ((ovalType& 0x0020) != 0) { // CDX_OVALTYPE_SHADOWED
                                ot.append("Shadowed ");
                            }
                            gr.setProperty("OvalType", ot.toString());
                            break;
                        case 2566:
                            int bracketType = joinToInt(prop, propLength);
                            switch (bracketType) {
                                case 1:
                                    gr.setProperty("BracketType", "SquarePair");
                                    break;
                                case 2:
                                    gr.setProperty("BracketType", "CurlyPair");
                                    break;
                                case 3:
                                    gr.setProperty("BracketType", "Square");
                                    break;
                                case 4:
                                    gr.setProperty("BracketType", "Curly");
                                    break;
                                case 5:
                                    gr.setProperty("BracketType", "Round");
                                    break;
                                default:
                                    // Value 0 and any unlisted code give RoundPair.
                                    gr.setProperty("BracketType", "RoundPair");
                            }
                            break;
                        case 2567:
                            int symbType = joinToInt(prop, propLength);
                            switch (symbType) {
                                case 1:
                                    gr.setProperty("SymbolType", "Electron");
                                    break;
                                case 2:
                                    gr.setProperty("SymbolType", "RadicalCaltion");
                                    break;
                                case 3:
                                    gr.setProperty("SymbolType", "RadicalAnion");
                                    break;
                                case 4:
                                    gr.setProperty("SymbolType", "CirclePlus");
                                    break;
                                case 5:
                                    gr.setProperty("SymbolType", "CircleMinus");
                                    break;
                                case 6:
                                    gr.setProperty("SymbolType", "Dagger");
                                    break;
                                case 7:
                                    gr.setProperty("SymbolType", "DoubleDagger");
                                    break;
                                case 8:
                                    gr.setProperty("SymbolType", "Plus");
                                    break;
                                case 9:
                                    gr.setProperty("SymbolType", "Minus");
                                    break;
                                case 10:
                                    gr.setProperty("SymbolType", "Racemic");
                                    break;
                                case 11:
                                    gr.setProperty("SymbolType", "Absolute");
                                    break;
                                case 12:
                                    gr.setProperty("SymbolType", "Relative");
                                    break;
                                default:
                                    // Value 0 and any unlisted code give LonePair.
                                    gr.setProperty("SymbolType", "LonePair");
                            }
                            break;
                        case 2593:
                            int angSize = joinToInt(prop, propLength);
                            // unsigned 16-bit value holding a negative angle
                            if (angSize > 32767) {
                                angSize -= 65536;
                            }
                            // Example: 65236 is above 32767, so it becomes 65236 - 65536 = -300,
                            // and dividing by ten gives -30. Integer division truncates toward
                            // zero, so -305 also gives -30.
                            gr.setProperty("AngularSize", Integer.toString(angSize / 10));
                            break;
                        case 2596:
                            // The same usage codes as in processBracketedGroup apply, and unlisted
                            // values again set nothing.
                            int bru = joinToInt(prop, propLength);
                            switch (bru) {
                                case 3:
                                    gr.setProperty("BracketUsage", "SRU");
                                    break;
                                case 4:
                                    gr.setProperty("BracketUsage", "Monomer");
                                    break;
                                case 5:
                                    gr.setProperty("BracketUsage", "Mer");
                                    break;
                                case 6:
                                    gr.setProperty("BracketUsage", "Copolymer");
                                    break;
                                case 7:
                                    gr.setProperty("BracketUsage", "CopolymerAlternating");
                                    break;
                                case 8:
                                    gr.setProperty("BracketUsage", "CopolymerRandom");
                                    break;
                                case 9:
                                    gr.setProperty("BracketUsage", "CopolymerBlock");
                                    break;
                                case 10:
                                    gr.setProperty("BracketUsage", "Crosslink");
                                    break;
                                case 11:
                                    gr.setProperty("BracketUsage", "Graft");
                                    break;
                                case 12:
                                    gr.setProperty("BracketUsage", "Modification");
                                    break;
                                case 13:
                                    gr.setProperty("BracketUsage", "Component");
                                    break;
                                case 14:
                                    gr.setProperty("BracketUsage", "MixtureUnordered");
                                    break;
                                case 15:
                                    gr.setProperty("BracketUsage", "MixtureOrdered");
                                    break;
                                case 16:
                                    gr.setProperty("BracketUsage", "MultipleGroup");
                                    break;
                                case 17:
                                    gr.setProperty("BracketUsage", "Generic");
                                    break;
                                case 18:
                                    gr.setProperty("BracketUsage", "Anypolymer");
                                    break;
                                default:
                            }
                            break;
                        case 2599:
                            String ids = readObjIdArr(prop);
                            gr.setProperty("BracketedObjectIDs", ids);
                            break;
                        case 526:
                            // MajorAxisEnd3D and MinorAxisEnd3D keep the file order X Y Z, unlike
                            // the two-dimensional points, which are read y first.
                            int X = joinToInt(prop, 0, 4);
                            int Y = joinToInt(prop, 4, 8);
                            int Z = joinToInt(prop, 8, 12);
                            gr.setProperty("MajorAxisEnd3D", X + " " + Y + " " + Z);
                            break;
                        case 527:
                            int X2 = joinToInt(prop, 0, 4);
                            int Y2 = joinToInt(prop, 4, 8);
                            int Z2 = joinToInt(prop, 8, 12);
                            gr.setProperty("MinorAxisEnd3D", X2 + " " + Y2 + " " + Z2);
                            break;
                        case 769:
                            // color and bgcolor keep the stored number as a decimal string; it is
                            // not resolved against the root color table here.
                            int color1 = joinToInt(prop, propLength);
                            gr.setProperty("color", Integer.toString(color1));
                            break;
                        case 770:
                            int bgcolor = joinToInt(prop, propLength);
                            gr.setProperty("bgcolor", Integer.toString(bgcolor));
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses an object tag. Text children go to processText and others are skipped. The tag type
     * is stored as a decimal string and the name as raw characters.
     */
    private void processObjectTag(CDXObject ot) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        ot.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(ot);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!ot.hasChild()) {
                    ot.setFirstChild(curr);
                }
                switch (code) {
                    case 32774:
                        processText(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 3328:
                            int type = joinToInt(prop, propLength);
                            ot.setProperty("TagType", Integer.toString(type));
                            break;
                        case 8:
                            StringBuffer sbx = new StringBuffer();
                            // Every byte becomes a char, zero bytes included, so a zero terminator
                            // in the data stays in the Name string; root-level names drop zero
                            // bytes instead.
                            for (int i = 0; i < prop.length; i++) {
                                sbx.append((char) prop[i]);
                            }
                            ot.setProperty("Name", sbx.toString());
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Consumes an object that this class does not interpret. It reads the object's ID, recurses
     * into every nested object, and reads and drops each property, stopping at the zero tag. An
     * object has no total length field, so walking to its own terminator is how the stream reaches
     * the next sibling. Nested objects are still typed, given IDs and linked under xobj, so the
     * tree keeps their structure but not their properties.
     */
    private void skipObject(CDXObject xobj) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        xobj.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(xobj);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!xobj.hasChild()) {
                    xobj.setFirstChild(curr);
                }
                // Recursion is needed because a nested object's own terminator must be consumed
                // before this loop can look for xobj's terminator.
                skipObject(curr);
                curr = obj;
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    readProperty(propLength);
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a whole document from the current stream position into a new root. It checks the
     * header, then reads root-level properties and page objects until a zero tag. Root properties
     * include creation strings, print margins, drawing settings, the font table and the color
     * table. Any top-level object other than a page is first skipped and then rejected with
     * MolFormatException, so one stray object stops the import.
     */
    private void processCDX() throws IOException {
        try {
            if (!checkHeader()) {
                throw new MolFormatException("Not CDX file! Header error.");
            }
            int code = -1;
            int propLength = 0;
            // A new root is made on every call, so a second document read through the same
            // instance starts from an empty tree.
            root = new CDXObject(32768);
            root.setProperty("FromCDX", "True");
            CDXObject curr = new CDXObject();
            byte [] buf = new byte[4];
            while (!(code == 0)) {
                int read = mis.read(buf, 0, 2);
                code = joinToInt(buf, read);
                // At root level, tags below 32768 are document properties and a zero tag ends the
                // document.
                if (code < 32768) { // ********** CDXPROPERTIES
                    if (code == (0x0000)) {
                        break;                    //----------- ha EOC, tehat vege a dokumentumnak
                    } else {
                        read = mis.read(buf, 0, 2);
                        propLength = joinToInt(buf, read);
                        if (propLength == 0xFFFF) {
                            read = mis.read(buf, 0, 4);
                            propLength = joinToInt(buf, read);
                        }
                        byte[] prop = readProperty(propLength);
                        StringBuffer s;
                        switch (code) {
                            case 1:
                                // Root text properties drop zero bytes and map every other byte to
                                // one char, so a zero-terminated string loses its terminator.
                                s = new StringBuffer();
                                for (int i = 0; i < propLength; i++) {
                                    if (prop[i] != 0) {
                                        s.append((char) prop[i]);
                                    }
                                }
                                root.setProperty("CreationUserName", s.toString());
                                break;
                            case 3:
                                s = new StringBuffer();
                                for (int i = 0; i < propLength; i++) {
                                    if (prop[i] != 0) {
                                        s.append((char) prop[i]);
                                    }
                                }
                                root.setProperty("CreationProgram", s.toString());
                                break;
                            case 2:
                                s = new StringBuffer();
                                for (int i = 0; i < propLength; i++) {
                                    if (prop[i] != 0) {
                                        s.append((char) prop[i]);
                                    }
                                }
                                root.setProperty("CreationDate", s.toString());
                                break;
                            case 4:
                                s = new StringBuffer();
                                for (int i = 0; i < propLength; i++) {
                                    if (prop[i] != 0) {
                                        s.append((char) prop[i]);
                                    }
                                }
                                root.setProperty("ModificationUserName", s.toString());
                                break;
                            case 8:
                                s = new StringBuffer();
                                for (int i = 0; i < propLength; i++) {
                                    if (prop[i] != 0) {
                                        s.append((char) prop[i]);
                                    }
                                }
                                root.setProperty("Name", s.toString());
                                break;
                            case 9:
                                s = new StringBuffer();
                                for (int i = 0; i < propLength; i++) {
                                    if (prop[i] != 0) {
                                        s.append((char) prop[i]);
                                    }
                                }
                                root.setProperty("Comment", s.toString());
                                break;
                            case 2050:
                                int top = joinToInt(prop, 0, 4);
                                int left = joinToInt(prop, 4, 8);
                                int bottom = joinToInt(prop, 8, 12);
                                int right = joinToInt(prop, 12, 16);
                                // Print margins are read as top, left, bottom, right and stored as
                                // left top right bottom, matching the BoundingBox strings.
                                root.setProperty("PrintMargins", left + " " + top + " " + right + " " + bottom);
                                break;
                            case 2053:
                                // BondLength always combines four bytes, whatever length the
                                // property declares.
                                int bl = joinToInt(prop,4);
                                root.setProperty("BondLength", Integer.toString(bl)); 
                                break;
                            case 2054:
                                int bw = joinToInt(prop,propLength);
                                root.setProperty("BoldWidth", Integer.toString(bw));
                                break;
                            case 2055:
                                int lw = joinToInt(prop,propLength);
                                root.setProperty("LineWidth", Integer.toString(lw));
                                break;
                            case 2062:
                                int magn = joinToInt(prop,propLength);
                                root.setProperty("Magnification", Integer.toString(magn));
                                break;
                            case 1082:
                                int saq = joinToInt(prop,propLength);
                                // ShowAtomQuery and the other Show flags below are false only for
                                // a non-empty zero value. An empty property reads as true.
                                if (saq==0 && propLength!=0) {
                                    root.setProperty("ShowAtomQuery","false");
                                } else {
                                    root.setProperty("ShowAtomQuery","true");
                                }
                                break;
                            case 1083:
                                int sas = joinToInt(prop,propLength);
                                if (sas==0 && propLength!=0) {
                                    root.setProperty("ShowAtomStereo","false");
                                } else {
                                    root.setProperty("ShowAtomStereo","true");
                                }
                                break;
                            case 1084:
                                int san = joinToInt(prop,propLength);
                                if (san==0 && propLength!=0) {
                                    root.setProperty("ShowAtomNumber","false");
                                } else {
                                    root.setProperty("ShowAtomNumber","true");
                                }
                                break;
                            case 1548:
                                int sbq = joinToInt(prop,propLength);
                                if (sbq==0 && propLength!=0) {
                                    root.setProperty("ShowBondQuery","false");
                                } else {
                                    root.setProperty("ShowBondQuery","true");
                                }
                                break;
                            case 1549:
                                int sbs = joinToInt(prop,propLength);
                                if (sbs==0 && propLength!=0) {
                                    root.setProperty("ShowBondStereo","false");
                                } else {
                                    root.setProperty("ShowBondStereo","true");
                                }
                                break;
                            case 1551:
                                int sbr = joinToInt(prop,propLength);
                                if (sbr==0 && propLength!=0) {
                                    root.setProperty("ShowBondRxn","false");
                                } else {
                                    root.setProperty("ShowBondRxn","true");
                                }
                                break;
                            case 256:
                                // The font table begins with a two-byte environment code, and font
                                // entries start at byte 4; readFont parses one entry.
                                int env = joinToInt(prop, 2);
                                joinToInt(prop, 2, 4);
                                CDXObject fontTable = new CDXObject(256);
                                fontTable.setProperty("env", Integer.toString(env));
                                fontTable.setParent(root);
                                root.setProperty("fonttable", fontTable);
                                CDXObject font=new CDXObject(257);
                                fontTable.setFirstChild(font);
                                font.setParent(fontTable);
                                int in = 4;
                                // Each pass fills the current font, indexes it in fontTable under
                                // its ID for readCDXString, and links a new empty type-257 font to
                                // fill next, so the chain ends with one unfilled font. The loop
                                // stops once the index that readFont returns reaches the end of
                                // the property.
                                while (in < prop.length) {
                                    in = readFont(font, in, prop);
                                    CDXObject next=new CDXObject(257);
                                    fontTable.setProperty(font.ID(), font);
                                    font.setNext(next);
                                    next.setPrev(font);
                                    next.setParent(fontTable);
                                    font = next;
                                } 
                                break;
                            case 768:
                                // The color count is capped at the number of six-byte entries
                                // present after the two-byte count, and floored at zero. A 14-byte
                                // property allows at most 2 colors.
                                int colorNum=Math.max(0, Math.min(joinToInt(prop, 2), (prop.length - 2) / 6));
                                // the first two entries are always black and white
                                Color[] colors=new Color[colorNum+2];
                                colors[0]=Color.BLACK;
                                colors[1]=Color.WHITE;
                                byte[] col=new byte[2];
                                for (int i=0; i< colorNum; i++) {
                                    // Entry i starts at byte 2 + 6i and holds red, green and blue
                                    // as two bytes each, copied into col so each channel is
                                    // combined on its own.
                                    col[0]=prop[2+(i*6)];
                                    col[1]=prop[3+(i*6)];
                                    int redInt = joinToInt(col,2);
                                    col[0]=prop[4+(i*6)];
                                    col[1]=prop[5+(i*6)];
                                    int greenInt = joinToInt(col,2);
                                    col[0]=prop[6+(i*6)];
                                    col[1]=prop[7+(i*6)];
                                    int blueInt = joinToInt(col,2);
                                    // Each channel is a 16-bit value scaled into 0..1 by dividing
                                    // by 65535; 65535 gives 1.0 and 32768 gives about 0.5.
                                    float red=(float)redInt/65535;
                                    float green=(float)greenInt/65535;
                                    float blue=(float)blueInt/65535;
                                    // File entry i lands at colors[i + 2] because slots 0 and 1
                                    // are already taken.
                                    colors[i+2]=new Color(red,green,blue);   
                                } //end of for
                                root.setProperty("colors",colors);
                                break;
                            default:
                        }
                    }
                } // end of CDXPROPERTIES
                else { //--------------------- CDX_Objects    
                    // A top-level object is linked under root like any child, so it is in the tree
                    // even when it is rejected below.
                    curr.setType(code);
                    curr.setParent(root);
                    CDXObject obj = new CDXObject();
                    obj.setPrev(curr);
                    curr.setNext(obj);
                    if (!root.hasChild()) {
                        root.setFirstChild(curr);
                    }
                    switch (code) {
                        case 32769:
                            processPage(curr);
                            curr = obj;
                            break;
                        default: {
                            skipObject(curr);
                            curr = obj;
                            // The rejected object is consumed by skipObject before the exception
                            // is thrown, so the stream sits after it when the caller sees the
                            // error.
                            throw new MolFormatException("illegal subobject: " + code);
                        }
                    } // end of switch
                } // end of else
            } // end while();
        } catch (FileNotFoundException ex) { 
            // A missing file is logged at SEVERE and rethrown unchanged.
            Logger.getLogger(CDXImport.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } catch (IOException ex) {
            if (ex instanceof MolFormatException) {
                // A MolFormatException from the parse, such as the header or illegal-subobject
                // error, is wrapped in a new MolFormatException, and other IOExceptions pass
                // through unchanged. The instanceof test is needed because MolFormatException
                // arrives here through the IOException catch.
                throw new MolFormatException(ex);
            }
            throw ex;
        }
    } // processCDX()

    /**
     * Reads one font entry starting at index and returns the index of the next entry. An entry is
     * a two-byte ID, a two-byte charset code, a two-byte name length, and then the name bytes, one
     * char each. For an entry at 4 with a 5-byte name, the fields sit at 4, 6 and 8, the name at
     * 10 to 14, and 15 is returned.
     */
    private int readFont(CDXObject font, int index, byte[] buf) {
        int i=index;
        int id = joinToInt(buf, i, i+2);
        font.ID(id);
        i+=2;
        int fontC = joinToInt(buf, i, i+2);
        i+=2;
        String charsetName=null;
        int j;
        // charsetCodes and charsetNames from CDXConstants are read as parallel arrays. The first
        // matching code picks the name at the same index, and no match leaves charset null, so
        // readCDXString falls back to the platform default.
        for (j = 0; j < CDXConstants.charsetCodes.length; j++) {
            if (charsetCodes[j]==fontC) {
                charsetName = charsetNames[j];
                break;
            }
        }
        font.setProperty("charset", charsetName);
        // Only the single byte at i is combined for the length. The result is capped at the bytes
        // left after the two-byte length field, so the name copy stays inside buf.
        int fontNameLength = Math.min(joinToInt(buf, i, i+1), buf.length - (i + 2));
        i+=2;
        StringBuffer sb=new StringBuffer();
        for (j = i; j < i + fontNameLength; j++) {
            sb.append((char)buf[j]);
        }
        font.setProperty("name", sb.toString());
        return i+fontNameLength;
    }


    /**
     * Sets every byte of bytes to zero, whatever its length.
     */
    private void zero(byte[] bytes) {
        for (int i=0; i<bytes.length; i++) {
            bytes[i]=(byte)0;
        }
    }

    /**
     * Sets only the first length bytes to zero; a length above bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    private void zero(byte[] bytes, int length) {
        for (int i=0; i<length; i++) {
            bytes[i]=(byte)0;
        }
    }

    /**
     * Reads exactly length bytes of property data, failing with MolFormatException on a negative
     * length or when the stream ends early. A zero length skips the loop and returns an empty
     * array.
     */
    private byte[] readProperty(int length) throws IOException {
        if (length < 0) {
            throw new MolFormatException("Invalid CDX property length: " + length);
        }
        // Capping the initial buffer and the chunk at 8192 bytes stops a huge declared length from
        // allocating its full size up front; memory grows only as bytes arrive. For 20000 bytes,
        // the loop reads up to 8192, 8192 and 3616 bytes.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        while (data.size() < length) {
            int n = mis.read(chunk, 0, Math.min(length - data.size(), chunk.length));
            // A read that returns 0 or -1 before length bytes have arrived stops the parse with
            // MolFormatException, so a truncated stream cannot keep this loop spinning.
            if (n <= 0) {
                throw new MolFormatException("Unexpected end of CDX data.");
            }
            data.write(chunk, 0, n);
        }
        return data.toByteArray();
    }

    /**
     * Parses the next CDX document and converts it into mol through CDXObjectReader. The stream
     * positions before and after the parse are recorded on mol, bracketing the bytes this document
     * used. It returns whatever CDXObjectReader.readMol reports for the tree.
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        mol.clearForImport("cdx");
        mol.setStartPosition(mis.getFilePointer());
        processCDX();
        CDXObjectReader r = new CDXObjectReader();
        boolean notEmpty = r.readMol(root, mol);
        mol.setEndPosition(mis.getFilePointer());
        if (notEmpty) {
            return true;

        } else {
            return false;

        }
    }

    /**
     * Parses the next CDX document and lets CDXObjectReader fill md from the tree, returning the
     * document that the reader gives back.
     */
    public MDocument readDocument(MDocument md) throws IOException {
        processCDX();
        CDXObjectReader r = new CDXObjectReader();
        return r.readDocument(root, md);
    }

    /**
     * Reports that this importer supports readDocument as well as readMol.
     */
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * The record's mol string is decoded with Base64.decode into an in-memory byte array. That
     * array is wrapped in a MolInputStream that carries the record's format, encoding and file
     * name, and the stream is installed through the other overload.
     */
    public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
        String molstr = record.getMolString();
        String enc = record.getEncoding();

        byte[] molData = Base64.decode(molstr);
        InputStream bais = new ByteArrayInputStream(molData);

        mis = new MolInputStream(bais, record.getFormat(), enc, fname);
        initMolImport(mis);
    }

    /**
     * Only stores the stream; no bytes are read until processCDX runs.
     */
    public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
        mis = is;
    }

    /**
     * New molecules for this importer are created as RgMolecule instances.
     */
    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }
    
    /**
     * Parses a chemical property object. All children are skipped. Its name is decoded as a styled
     * string, its type and basis objects as ID lists, and its positioning as a mode, an angle and
     * an offset.
     */
    private void processChemicalProperty(CDXObject chemProp) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        chemProp.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(chemProp);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!chemProp.hasChild()) {
                    chemProp.setFirstChild(curr);
                }
                skipObject(curr);
                curr = obj;
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 8:
                            // Both of the first two bytes must be nonzero for the value to be
                            // treated as bare text. If either is zero, the bytes are taken as
                            // already starting with a style run count.
                            if (prop[0] != 0 && prop[1] != 0) {
                                // no style run header: prepend a zero style run count
                                byte[] newprop;
                                // For a plain name Ab, the bytes become 0 0 A b, so readCDXString
                                // sees a zero run count and keeps the text as it is.
                                newprop = new byte[propLength + 2];
                                newprop[0] = 0;
                                newprop[1] = 0;
                                for (int i = 0; i < prop.length; i++) {
                                    newprop[i + 2] = prop[i];
                                }
                                prop = newprop;
                            }
                            readCDXString(chemProp, prop, "Name");
                            break;
                        case 2992:
                            // The property type is stored as an ID list, in the space-separated
                            // form from readObjIdArr.
                            String cptype=readObjIdArr(prop);
                            chemProp.setProperty("ChemicalPropertyType",cptype);
                            break;
                        case 2993:
                            int cpID=joinToInt(prop,propLength);
                            // The display ID is passed as an int value rather than a decimal
                            // string.
                            chemProp.setProperty("ChemicalPropertyDisplayID",cpID);
                            break;
                        case 2994:
                            chemProp.setProperty("ChemicalPropertyActive","True");
                            break;
                        case 3334:
                            // Only the first byte decides the positioning mode. Values other than
                            // 1 to 3 give auto.
                            int pos=prop[0];
                            String posS;
                            switch (pos) {
                                case 1:posS="angle";
                                    break;
                                case 2:posS="offset";
                                    break;
                                case 3:posS="absolute";
                                    break;
                                default :posS="auto";
                            }
                            chemProp.setProperty("PositionintType", posS);
                            break;
                        case 3335:
                            int pangle=joinToInt(prop,propLength);
                            chemProp.setProperty("PositionintAngle", Integer.toString(pangle));
                            break;
                        case 3336:
                            // The offset is read y first and stored as x y, like the other
                            // two-dimensional points.
                            int py=joinToInt(prop,0,4);
                            int px=joinToInt(prop,4,8);
                            chemProp.setProperty("PositionintOffset", px+" "+py);
                            break;
                        case 2946:
                            String boIDs=readObjIdArr(prop);
                            chemProp.setProperty("BasisObjects",boIDs);
                            break;
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses an R-logic object. R-logic item children go to processRLogicItem and other children
     * are skipped. Its properties cover z-order, position, bounding box, justification and color.
     */
    private void processRLogic(CDXObject rLogic) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        rLogic.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(rLogic);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!rLogic.hasChild()) {
                    rLogic.setFirstChild(curr);
                }
                switch (code) {
                    case 32810:
                        processRLogicItem(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 10:
                            int zorder = joinToInt(prop, propLength);
                            rLogic.setProperty("Z", Integer.toString(zorder));
                            break;
                        case 512:
                            int y = joinToInt(prop, 0, 4);
                            int x = joinToInt(prop, 4, 8);
                            rLogic.setProperty("p", x + " " + y);
                            break;
                        case 516:
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            rLogic.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        case 1793:
                            // As in processText, the byte cast makes 255 read as -1. Values that
                            // are not listed leave Justification unset.
                            int just = (byte)joinToInt(prop, propLength); // signed: -1 is Right
                            switch (just) {
                                case -1:
                                    rLogic.setProperty("Justification", "Right");
                                    break;
                                case 0:
                                    rLogic.setProperty("Justification", "Left");
                                    break;
                                case 1:
                                    rLogic.setProperty("Justification", "Center");
                                    break;
                                case 2:
                                    rLogic.setProperty("Justification", "Full");
                                    break;
                                case 3:
                                    rLogic.setProperty("Justification", "Above");
                                    break;
                                case 4:
                                    rLogic.setProperty("Justification", "Below");
                                    break;
                                case 5:
                                    rLogic.setProperty("Justification", "Auto");
                                    break;
                                case 6:
                                    rLogic.setProperty("Justification", "Best");
                                    break;
                            }
                            break;
                        case 769:
                            int color1 = joinToInt(prop, propLength);
                            rLogic.setProperty("color", Integer.toString(color1));
                            break;
                    }
                }
            }
        }
    }

    /**
     * Parses an R-logic item. Items can nest, and nested items recurse here; other children are
     * skipped. Its group, if-then and occurrence texts are kept byte for byte.
     */
    private void processRLogicItem(CDXObject rLogicItem) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        rLogicItem.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(rLogicItem);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!rLogicItem.hasChild()) {
                    rLogicItem.setFirstChild(curr);
                }
                switch (code) {
                    case 32810:
                        processRLogicItem(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    StringBuilder sb;
                    switch (code) {
                        case 5120:
                            sb=new StringBuilder();
                            // Each byte becomes one char with zero bytes kept, so the stored text
                            // is the raw byte string.
                            for (int i = 0; i < propLength; i++) {
                                sb.append((char)prop[i]);
                            }
                            rLogicItem.setProperty("RLogicGroup", sb.toString());
                            break;
                        case 5123:
                            sb = new StringBuilder();
                            for (int i = 0; i < propLength; i++) {
                                sb.append((char)prop[i]);
                            }
                            rLogicItem.setProperty("RLogicIfThenGroup", sb.toString());
                            break;
                        case 5121:
                            sb = new StringBuilder();
                            for (int i = 0; i < propLength; i++) {
                                sb.append((char)prop[i]);
                            }
                            rLogicItem.setProperty("RLogicOccurrence", sb.toString());
                            break;
                        case 5122:
                            // RLogicRestH is a presence flag; its bytes are not examined.
                            rLogicItem.setProperty("RLogicRestH", "true");
                            break;
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a TLC plate. Object tags and lanes are parsed, and other children are skipped. Its
     * properties cover the four corner points, the bounding box, colors, size, origin and solvent
     * front fractions, and three show flags.
     */
    private void processTLCPlate(CDXObject plate) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        plate.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(plate);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!plate.hasChild()) {
                    plate.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    case 32798:
                        processTLCLane(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    String propname = "";
                    boolean propNameSet = false;
                    switch (code) {
                        // plate corners: the first matching case names the point
                        case 521:
                            propname="TopLeft";
                            propNameSet=true;
                        case 522:
                            if (!propNameSet){
                                propname="TopRight";
                                propNameSet=true;
                            }
                        case 523:
                            if (!propNameSet){
                                propname="BottomRight";
                                propNameSet=true;
                            }
                        case 524:
                            if (!propNameSet){
                                propname="BottomLeft";
                                propNameSet=true;
                            }
                            // Example: tag 523 enters at case 523 and names the point BottomRight,
                            // falls through 524 without renaming it, then reads the point y first
                            // and stores it as x y.
                            int y = joinToInt(prop, 0, 4);
                            int x = joinToInt(prop, 4, 8);
                            plate.setProperty(propname, x+" "+y);
                            propNameSet=false;
                            break;
                        case 516:
                            int top = joinToInt(prop, 0, 4);
                            int left = joinToInt(prop, 4, 8);
                            int bottom = joinToInt(prop, 8, 12);
                            int right = joinToInt(prop, 12, 16);
                            plate.setProperty("BoundingBox", left + " " + top + " " + right + " " + bottom);
                            break;
                        case 769:
                            int color1 = joinToInt(prop, propLength);
                            plate.setProperty("color", Integer.toString(color1));
                            break;
                        case 770:
                            int bgcolor = joinToInt(prop, propLength);
                            plate.setProperty("bgcolor", Integer.toString(bgcolor));
                            break;
                        case 2066:
                            int width = joinToInt(prop, propLength);
                            // Plate Width and Height are passed as int values, as on pages.
                            plate.setProperty("Width", width);
                            break;
                        case 2067:
                            int height = joinToInt(prop, propLength);
                            plate.setProperty("Height", height);
                            break;
                        case 2720:
                            // OriginFraction and SolventFrontFraction are eight-byte little-endian
                            // doubles read by arr2double.
                            double origin = arr2double(prop, 0);
                            plate.setProperty("OriginFraction", Double.toString(origin));
                            break;
                        case 2721:
                            double solvent = arr2double(prop, 0);
                            plate.setProperty("SolventFrontFraction", Double.toString(solvent));
                            break;
                        case 2722:
                            int sor = joinToInt(prop, propLength);
                            // Each plate Show flag is False only for a non-empty zero value; an
                            // empty property gives True.
                            if (sor == 0 && propLength != 0) {
                                plate.setProperty("ShowOrigin", "False");
                            } else {
                                plate.setProperty("ShowOrigin", "True");
                            }
                            break;
                        case 2723:
                            int ssf = joinToInt(prop, propLength);
                            if (ssf == 0 && propLength != 0) {
                                plate.setProperty("ShowSolventFront", "False");
                            } else {
                                plate.setProperty("ShowSolventFront", "True");
                            }
                            break;
                        case 2724:
                            int sbb = joinToInt(prop, propLength);
                            if (sbb == 0 && propLength != 0) {
                                plate.setProperty("ShowBorders", "False");
                            } else {
                                plate.setProperty("ShowBorders", "True");
                            }
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a TLC lane. Object tags and spots are parsed, and other children are skipped. Its
     * only property is Visible, which is False only for a non-empty zero value.
     */
    private void processTLCLane(CDXObject lane) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        lane.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(lane);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!lane.hasChild()) {
                    lane.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    case 32799:
                        processTLCSpot(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 17:
                            int vis = joinToInt(prop, propLength);
                            if (vis == 0 && propLength != 0) {
                                lane.setProperty("Visible", "False");
                            } else {
                                lane.setProperty("Visible", "True");
                            }
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

    /**
     * Parses a TLC spot. Object tag children are parsed and others are skipped. Rf is an
     * eight-byte double, and the other values are stored as decimal strings or True/False flags.
     */
    private void processTLCSpot(CDXObject spot) throws IOException {
        byte[] buf = new byte[4];
        int read = mis.read(buf, 0, 4);
        int objId = joinToInt(buf, 4);
        spot.setID(objId);
        int code = -1;
        int propLength = 0;
        CDXObject curr = new CDXObject();				// to pass the parent object to the subobjects
        while (!(code == 0)) {
            read = mis.read(buf, 0, 2);
            code = joinToInt(buf, read);
            if (code >= 32768) {
                curr.setType(code);
                curr.setParent(spot);
                CDXObject obj = new CDXObject();
                obj.setPrev(curr);
                curr.setNext(obj);
                if (!spot.hasChild()) {
                    spot.setFirstChild(curr);
                }
                switch (code) {
                    case 32785:
                        processObjectTag(curr);
                        curr = obj;
                        break;
                    default: {
                        skipObject(curr);
                        curr = obj;
                    }
                }
            } else {
                if (code == (0x0000)) {
                    break;                    //----------- ha EOC, tehat vege az objektumkonstrukcionak
                } else {
                    read = mis.read(buf, 0, 2);
                    propLength = joinToInt(buf, read);
                    if (propLength == 0xFFFF) {
                        read = mis.read(buf, 0, 4);
                        propLength = joinToInt(buf, read);
                    }
                    byte[] prop = readProperty(propLength);
                    switch (code) {
                        case 2736:
                            double rf = arr2double(prop, 0);
                            spot.setProperty("Rf", Double.toString(rf));
                            break;
                        case 2737:
                            int tail = joinToInt(prop, propLength);
                            spot.setProperty("Tail", Integer.toString(tail));
                            break;
                        case 2738:
                            int srf = joinToInt(prop, propLength);
                            if (srf == 0 && propLength != 0) {
                                spot.setProperty("ShowRf", "False");
                            } else {
                                spot.setProperty("ShowRf", "True");
                            }
                            break;
                        case 2568:
                            int ct = joinToInt(prop, propLength);
                            spot.setProperty("CurveType", Integer.toString(ct));
                            break;
                        case 2067:
                            int h = joinToInt(prop, propLength);
                            // Spot Height and Width are decimal strings here, unlike the int
                            // values that a plate stores for the same tags.
                            spot.setProperty("Height", Integer.toString(h));
                            break;
                        case 2066:
                            int w = joinToInt(prop, propLength);
                            spot.setProperty("Width", Integer.toString(w));
                            break;
                        case 769:
                            int color = joinToInt(prop, propLength);
                            spot.setProperty("color", Integer.toString(color));
                            break;
                        case 770:
                            int bgcolor = joinToInt(prop, propLength);
                            spot.setProperty("bgcolor", Integer.toString(bgcolor));
                            break;
                        case 17:
                            int vis = joinToInt(prop, propLength);
                            if (vis == 0 && propLength != 0) {
                                spot.setProperty("Visible", "False");
                            } else {
                                spot.setProperty("Visible", "True");
                            }
                            break;
                        default:
                    }
                } // end of else
            } // end of else
        } // end of while
    }

}
