package blanco.plugin.soap.actions;

import blanco.commons.util.BlancoXmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates WSDL and XML Schema files from the workbooks of telegram definitions and telegram
 * process definitions (電文定義書・電文処理定義書).
 * 
 * The sheet 電文処理定義書 holds the service name in B1, the target namespace in B2 and, from row
 * 4 on, one operation a row: its name, input telegram and output telegram. The sheet 電文定義書
 * holds, from row 2 on, one field a row: telegram name, field name and XML Schema type.
 */
public class BlancoSOAPGenerateAction {
	/**
	 * The directory in the project that the WSDL and XML Schema files go into.
	 */
	static final String OUTPUT_DIRECTORY = "tmp/soap/wsdl";

	/**
	 * Sheet of the telegram processes.
	 */
	static final String SHEET_PROCESS = "電文処理定義書";

	/**
	 * Sheet of the telegrams.
	 */
	static final String SHEET_TELEGRAM = "電文定義書";

	private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";

	private static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";

	private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	/**
	 * Generate a .wsdl and a .xsd file, named after the workbook, for each .xls workbook of the
	 * meta directory.
	 * 
	 * @param file A file of the project (blancosoap.blancofw).
	 * @param shell The parent shell (not used).
	 * @param monitor The progress monitor (not used).
	 * @param metaDir The meta directory in the project.
	 * @param generateXsdElementDeclaration true to declare an element for each telegram, which
	 *            the message parts then name instead of the type.
	 * @throws IOException Thrown when a file can not be read or written, or a sheet is missing.
	 */
	public static void processBlancoSOAP(final IFile file, final Shell shell,
			final IProgressMonitor monitor, final String metaDir,
			final boolean generateXsdElementDeclaration) throws IOException {
		final File projectDir = file.getProject().getLocation().toFile();
		final File[] metaFiles = new File(projectDir, metaDir)
				.listFiles((dir, name) -> name.endsWith(".xls"));
		Arrays.sort(metaFiles);
		final File outDir = new File(projectDir, OUTPUT_DIRECTORY);
		for (File metaFile : metaFiles) {
			final Sheet processSheet;
			final Sheet telegramSheet;
			try (InputStream inStream = new FileInputStream(metaFile);
					HSSFWorkbook workbook = new HSSFWorkbook(inStream)) {
				processSheet = getSheet(workbook, SHEET_PROCESS, metaFile);
				telegramSheet = getSheet(workbook, SHEET_TELEGRAM, metaFile);
			}
			final String serviceName = readCell(processSheet, 0, 1);
			final String namespace = readCell(processSheet, 1, 1);
			final List<String[]> operations = readRows(processSheet, 3);
			final Map<String, List<String[]>> telegrams = new LinkedHashMap<String, List<String[]>>();
			for (String[] operation : operations) {
				telegrams.putIfAbsent(operation[1], new ArrayList<String[]>());
				telegrams.putIfAbsent(operation[2], new ArrayList<String[]>());
			}
			for (String[] field : readRows(telegramSheet, 1)) {
				telegrams.computeIfAbsent(field[0], key -> new ArrayList<String[]>()).add(field);
			}

			final String baseName = metaFile.getName().replaceFirst("\\.xls$", "");
			final Document xsd = BlancoXmlUtil.newDocument();
			final Element schema = add(xsd, XSD, "xsd:schema", "targetNamespace", namespace,
					"elementFormDefault", "qualified");
			declare(schema, "xsd", XSD, "tns", namespace);
			for (Map.Entry<String, List<String[]>> telegram : telegrams.entrySet()) {
				final Element sequence = add(add(schema, XSD, "xsd:complexType", "name",
						telegram.getKey()), XSD, "xsd:sequence");
				for (String[] field : telegram.getValue()) {
					add(sequence, XSD, "xsd:element", "name", field[1], "type",
							field[2].contains(":") ? field[2] : "xsd:" + field[2]);
				}
				if (generateXsdElementDeclaration) {
					add(schema, XSD, "xsd:element", "name", telegram.getKey(), "type", "tns:"
							+ telegram.getKey());
				}
			}

			final Document wsdl = BlancoXmlUtil.newDocument();
			final Element definitions = add(wsdl, WSDL, "wsdl:definitions", "name",
					serviceName, "targetNamespace", namespace);
			declare(definitions, "wsdl", WSDL, "soap", SOAP, "xsd", XSD, "tns", namespace);
			add(add(add(definitions, WSDL, "wsdl:types"), XSD, "xsd:schema"), XSD,
					"xsd:import", "namespace", namespace, "schemaLocation", baseName + ".xsd");
			for (String telegram : telegrams.keySet()) {
				add(add(definitions, WSDL, "wsdl:message", "name", telegram), WSDL,
						"wsdl:part", "name", "body",
						generateXsdElementDeclaration ? "element" : "type", "tns:" + telegram);
			}
			final Element portType = add(definitions, WSDL, "wsdl:portType", "name",
					serviceName + "PortType");
			final Element binding = add(definitions, WSDL, "wsdl:binding", "name", serviceName
					+ "Binding", "type", "tns:" + serviceName + "PortType");
			add(binding, SOAP, "soap:binding", "style", generateXsdElementDeclaration
					? "document" : "rpc", "transport", "http://schemas.xmlsoap.org/soap/http");
			for (String[] operation : operations) {
				final Element abstractOperation = add(portType, WSDL, "wsdl:operation", "name",
						operation[0]);
				add(abstractOperation, WSDL, "wsdl:input", "message", "tns:" + operation[1]);
				add(abstractOperation, WSDL, "wsdl:output", "message", "tns:" + operation[2]);
				final Element boundOperation = add(binding, WSDL, "wsdl:operation", "name",
						operation[0]);
				add(boundOperation, SOAP, "soap:operation", "soapAction", namespace + "/"
						+ operation[0]);
				for (String direction : new String[] { "wsdl:input", "wsdl:output" }) {
					final Element body = add(add(boundOperation, WSDL, direction), SOAP,
							"soap:body", "use", "literal");
					if (!generateXsdElementDeclaration) {
						body.setAttribute("namespace", namespace);
					}
				}
			}
			add(add(add(definitions, WSDL, "wsdl:service", "name", serviceName), WSDL,
					"wsdl:port", "name", serviceName + "Port", "binding", "tns:" + serviceName
							+ "Binding"), SOAP, "soap:address", "location",
					"http://localhost:8080/" + serviceName);

			outDir.mkdirs();
			write(xsd, new File(outDir, baseName + ".xsd"));
			write(wsdl, new File(outDir, baseName + ".wsdl"));
		}
	}

	/**
	 * Get a sheet of the workbook, which must be there.
	 */
	private static Sheet getSheet(final HSSFWorkbook workbook, final String sheetName,
			final File metaFile) throws IOException {
		final Sheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			throw new IOException("メタファイル [" + metaFile.getName() + "] にシート ["
					+ sheetName + "] が見つかりません。");
		}
		return sheet;
	}

	/**
	 * Read the first three cells of each row from the given row (0-based) on, skipping rows whose
	 * first cell is empty.
	 */
	private static List<String[]> readRows(final Sheet sheet, final int firstRow) {
		final List<String[]> rows = new ArrayList<String[]>();
		for (int index = firstRow; index <= sheet.getLastRowNum(); index++) {
			final String[] cells = new String[] { readCell(sheet, index, 0),
					readCell(sheet, index, 1), readCell(sheet, index, 2) };
			if (cells[0].length() > 0) {
				rows.add(cells);
			}
		}
		return rows;
	}

	/**
	 * Read the text of a cell (0-based row and column), empty when there is none.
	 */
	private static String readCell(final Sheet sheet, final int rowIndex, final int column) {
		final Row row = sheet.getRow(rowIndex);
		return row == null ? "" : new DataFormatter().formatCellValue(row.getCell(column)).trim();
	}

	/**
	 * Add a child element with the given attribute names and values.
	 */
	private static Element add(final Node parent, final String namespace,
			final String qualifiedName, final String... attributes) {
		final Document document = parent instanceof Document ? (Document) parent : parent
				.getOwnerDocument();
		final Element element = document.createElementNS(namespace, qualifiedName);
		for (int index = 0; index < attributes.length; index += 2) {
			element.setAttribute(attributes[index], attributes[index + 1]);
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * Declare namespace prefixes, given as prefix and namespace pairs.
	 */
	private static void declare(final Element element, final String... prefixes) {
		for (int index = 0; index < prefixes.length; index += 2) {
			element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:"
					+ prefixes[index], prefixes[index + 1]);
		}
	}

	/**
	 * Write a document into a file.
	 */
	private static void write(final Document document, final File outFile) throws IOException {
		try (OutputStream outStream = new FileOutputStream(outFile)) {
			BlancoXmlUtil.transformDom2Stream(document, outStream);
		}
	}
}
