package app.training;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rows of a table as ContentValues, and their backup file: &lt;Table&gt; with a Version element,
 * optional header elements and one &lt;Row id="n"&gt; element per row holding one element per
 * non-null column.
 */
final class XmlRows {
    static final String VERSION = "1";

    private XmlRows() {
    }

    /** The rows the query selects, every column but _id, in _id order. */
    static ArrayList<ContentValues> query(SQLiteDatabase db, String table, String where, String[] args) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        Cursor c = db.query(table, null, where, args, null, null, "_id ASC");
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, v);
            rows.add(v);
        }
        c.close();
        return rows;
    }

    /** Writes table.xml into dir and returns the one file in a list. */
    static ArrayList<File> write(File dir, String table, Map<String, String> header, ArrayList<ContentValues> rows) {
        ArrayList<File> files = new ArrayList<>();
        File file = new File(dir, table + ".xml");
        try (OutputStream out = new FileOutputStream(file)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(table);
            doc.appendChild(root);
            append(doc, root, "Version", VERSION);
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) append(doc, root, e.getKey(), e.getValue());
            }
            for (ContentValues row : rows) {
                Element r = doc.createElement("Row");
                r.setAttribute("id", String.valueOf(row.getAsLong("_id")));
                for (String key : row.keySet()) {
                    Object value = row.get(key);
                    if (value != null && !"_id".equals(key)) append(doc, r, key, value.toString());
                }
                root.appendChild(r);
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            files.add(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    private static void append(Document doc, Element parent, String name, String text) {
        Element e = doc.createElement(name);
        e.appendChild(doc.createTextNode(text));
        parent.appendChild(e);
    }

    /**
     * Reads a file written by write: the header elements go into header (when given), and the rows
     * come back with their exported id under "_id". Null for a file of another table or version.
     */
    static ArrayList<ContentValues> read(File file, String table, Map<String, String> header) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
            if (!table.equals(root.getTagName())) return null;
            ArrayList<ContentValues> rows = new ArrayList<>();
            Map<String, String> head = new LinkedHashMap<>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                if (!"Row".equals(e.getTagName())) {
                    head.put(e.getTagName(), e.getTextContent());
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("_id", Long.parseLong(e.getAttribute("id")));
                NodeList cols = e.getChildNodes();
                for (int j = 0; j < cols.getLength(); j++) {
                    if (cols.item(j) instanceof Element) v.put(((Element) cols.item(j)).getTagName(), cols.item(j).getTextContent());
                }
                rows.add(v);
            }
            if (!VERSION.equals(head.get("Version"))) return null;
            if (header != null) header.putAll(head);
            return rows;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Whether the file is the backup file of that table. */
    static boolean isFileOf(File file, String table) {
        return file.getName().equalsIgnoreCase(table + ".xml");
    }

    /** "?,?,?" for n values. */
    static String marks(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i == 0 ? "?" : ",?");
        return b.toString();
    }

    static String[] args(Iterable<Long> ids) {
        ArrayList<String> a = new ArrayList<>();
        for (Long id : ids) a.add(String.valueOf(id));
        return a.toArray(new String[0]);
    }
}
