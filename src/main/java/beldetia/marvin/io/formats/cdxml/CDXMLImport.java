/*
 * Reads CDXML by parsing the whole stream into a DOM and copying it into a tree of CDXObject
 * nodes, which CDXObjectReader then turns into a molecule or a document. initMolImport stores the
 * stream, processFile parses it and rebuilds the tree in CDXMLRoot, and readMol and readDocument
 * each call processFile before handing that root on. buildStruct does the copying recursively,
 * mapping element names to numeric type codes and attributes to properties.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXConstants;
import beldetia.marvin.io.formats.cdx.CDXObject;
import beldetia.marvin.io.formats.cdx.CDXObjectReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CDXMLImport extends MolImportModule implements CDXConstants {

	/**
	 * Stream stored by initMolImport; it must be set before processFile parses it.
	 */
	MolInputStream mis;
	/**
	 * Root of the object tree, replaced on each processFile call and read by CDXObjectReader.
	 */
	CDXObject CDXMLRoot;
	private DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

	/**
	 * Copies the element's attributes onto o and appends one CDXObject per recognised child
	 * element to o's child list, recursing into each child.
	 */
	private void buildStruct(Node element, CDXObject o)
	{
		//get attributes
		NamedNodeMap attr = element.getAttributes();
		// Attribute names are lowercased by setProperty, and the values yes and no, in any case,
		// are stored as the strings true and false.
		for (int attri = 0; attri < attr.getLength(); attri++) {
			Node a = attr.item(attri);
			if (a.getNodeValue().equalsIgnoreCase("yes")) {
				o.setProperty(a.getNodeName(), "true");
			} else if (a.getNodeValue().equalsIgnoreCase("no")) {
				o.setProperty(a.getNodeName(), "false");
			} else {
				o.setProperty(a.getNodeName(), a.getNodeValue());
			}
			// An id attribute also sets the numeric ID; Integer.parseInt throws
			// NumberFormatException if its value is not a decimal integer.
			if (a.getNodeName().toLowerCase().equals("id")) {
				o.ID(Integer.parseInt(a.getNodeValue()));
			}
		}

		//get children
		NodeList nodes = element.getChildNodes();
		// curr is the slot the next recognised child fills; each pass links a fresh object after
		// it, so the last filled object is followed by an empty, untyped one.
		CDXObject curr = new CDXObject();
		for (int nodei = 0; nodei < nodes.getLength(); nodei++) {
			Node e = nodes.item(nodei);
			String name = e.getNodeName();
			curr.setParent(o);
			CDXObject obj = new CDXObject();
			curr.setNext(obj);
			obj.setPrev(curr);
			// Only the first child node sets this; because unrecognised nodes do not advance curr,
			// that slot is the one the first recognised element fills, and o still gets an empty
			// first child if no child node is recognised.
			if (!o.hasChild()) {
				o.setFirstChild(curr);
			}

			// Each recognised element name sets a fixed numeric type, recurses into the element's
			// own attributes and children, then moves curr to the fresh object; a name matching no
			// branch, such as the #text of a whitespace node, leaves curr in place so the next
			// element reuses and relinks that slot.
			if (name.equalsIgnoreCase("b")) {
				curr.setType(32773);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("altgroup")) {
				curr.setType(32778);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("border")) {
				curr.setType(32800);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("bracketedgroup")) {
				curr.setType(32791);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("bracketattachment")) {
				curr.setType(32792);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("chemicalproperty")) {
				curr.setType(32806);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("constraint")) {
				curr.setType(32802);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("color")) {
				curr.setType(769); // 0x0301
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("colortable")) {
				curr.setType(768); // 0x0300
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("curve")) {
				curr.setType(32776);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("crossreference")) {
				curr.setType(32788);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("fragment")) {
				curr.setType(32771);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("fonttable")) {
				curr.setType(256); // 0x0100
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("font")) {
				curr.setType(257); // 0x0101
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("geometry")) {
				curr.setType(32801);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("graphic")) {
				curr.setType(32775);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("group")) {
				curr.setType(32770);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("n")) {
				curr.setType(32772);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("objecttag")) {
				curr.setType(32785);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("page")) {
				curr.setType(32769);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("s")) {
				// getTextContent joins the text of the element and all its descendants; s replaces
				// any Text value, while t below appends to it.
				curr.setType(258); // 0x0102
				curr.setProperty("Text", e.getTextContent());
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("scheme")) {
				curr.setType(32781);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("sequence")) {
				curr.setType(32787);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("spectrum")) {
				curr.setType(32784);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("splitter")) {
				curr.setType(32789);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("step")) {
				curr.setType(32782);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("t")) {
				curr.setType(32774);
				curr.appendProperty("Text", e.getTextContent());
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("table")) {
				curr.setType(32790);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("tlcplate")) {
				curr.setType(32797);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("tlclane")) {
				curr.setType(32798);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("tlcspot")) {
				curr.setType(32799);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("templategrid")) {
				curr.setType(32779);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("rlogic")) {
				curr.setType(32809);
				buildStruct(e, curr);
				curr = obj;
			} else if (name.equalsIgnoreCase("rlogicitem")) {
				curr.setType(32810);
				buildStruct(e, curr);
				curr = obj;
			}
		}
	}

	/**
	 * Parses the whole stream as one XML document and rebuilds CDXMLRoot from its root element;
	 * parser configuration and XML syntax errors are rethrown as MolFormatException, while read
	 * errors pass through as IOException.
	 */
	public void processFile() throws MolFormatException, IOException
	{
		Document document;
		try {
			// do not resolve external entities or fetch external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			document = builder.parse(mis);
		} catch (ParserConfigurationException ex) {
			throw new MolFormatException(ex);
		} catch (SAXException ex) {
			throw new MolFormatException(ex);
		}
		Element root = document.getDocumentElement();

		// The root gets type 32768 whatever the document element is named, and takes that
		// element's attributes and children.
		CDXMLRoot = new CDXObject(32768);
		buildStruct(root, CDXMLRoot);

	} //end processFile()

	public void initMolImport(MolInputStream is) throws MolFormatException, IOException
	{
		mis = is;
	}

	/**
	 * The options string is ignored; both overloads only store the stream.
	 */
	public void initMolImport(MolInputStream is, String opts)
	{
		mis = is;
	}

	/**
	 * Records the stream offsets before and after parsing as the molecule's span and returns
	 * CDXObjectReader's result for the freshly built tree.
	 */
	public boolean readMol(Molecule mol) throws MolFormatException, IOException
	{
		mol.clearForImport("cdx");
		mol.setStartPosition(mis.getFilePointer());
		processFile();
		CDXObjectReader r = new CDXObjectReader();
		boolean notEmpty = r.readMol(CDXMLRoot, mol);
		mol.setEndPosition(mis.getFilePointer());
		return notEmpty;
	}

	public Molecule createMol()
	{
		return new RgMolecule();
	}

	public boolean isDocumentReader()
	{
		return true;
	}

	/**
	 * Parses the stream again and lets CDXObjectReader fill md from the new tree.
	 */
	public MDocument readDocument(MDocument md) throws IOException
	{
		processFile();
		CDXObjectReader reader = new CDXObjectReader();
		return reader.readDocument(CDXMLRoot, md);
	}

}
