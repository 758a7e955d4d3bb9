package blanco.plugin.soap.actions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Generates concrete SAX handler source code from typical XML files (具象化SAXテンプレートファイル).
 */
public class BlancoSAXGenerateAction {
	/**
	 * The source folder in the project that the generated source code goes into.
	 */
	static final String SOURCE_DIRECTORY = "blanco/main";

	/**
	 * Generate a concrete SAX handler for each XML file of the meta directory. The handler,
	 * named after the file, dispatches each element of the typical XML file to its own methods.
	 * 
	 * @param file A file of the project (blancosoap.blancofw).
	 * @param shell The parent shell (not used).
	 * @param monitor The progress monitor (not used).
	 * @param metaDir The meta directory in the project.
	 * @param packageName The package of the generated classes.
	 * @throws IOException Thrown when a file can not be read or written.
	 * @throws SAXException Thrown when a meta file is not well-formed XML.
	 * @throws ParserConfigurationException Thrown when no XML parser is available.
	 */
	public static void process(final IFile file, final Shell shell,
			final IProgressMonitor monitor, final String metaDir, final String packageName)
			throws IOException, SAXException, ParserConfigurationException {
		final File projectDir = file.getProject().getLocation().toFile();
		final File[] metaFiles = new File(projectDir, metaDir)
				.listFiles((dir, name) -> name.endsWith(".xml"));
		Arrays.sort(metaFiles);
		final File outDir = new File(projectDir, SOURCE_DIRECTORY + "/"
				+ packageName.replace('.', '/'));
		for (File metaFile : metaFiles) {
			final NodeList elements = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(metaFile).getElementsByTagName("*");
			final Set<String> names = new LinkedHashSet<String>();
			for (int index = 0; index < elements.getLength(); index++) {
				names.add(elements.item(index).getNodeName());
			}
			final String className = toIdentifier(metaFile.getName().replaceFirst(
					"\\.xml$", ""));
			outDir.mkdirs();
			Files.write(new File(outDir, className + ".java").toPath(), generate(packageName,
					className, metaFile.getName(), names).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Generate the source code of one handler.
	 */
	private static String generate(final String packageName, final String className,
			final String metaFileName, final Set<String> names) {
		final StringBuilder start = new StringBuilder();
		final StringBuilder end = new StringBuilder();
		final StringBuilder methods = new StringBuilder();
		for (String name : names) {
			final String method = toIdentifier(name);
			start.append("\t\tif (qName.equals(\"" + name + "\")) {\n\t\t\tstart" + method
					+ "(attributes);\n\t\t}\n");
			end.append("\t\tif (qName.equals(\"" + name + "\")) {\n\t\t\tend" + method
					+ "(value);\n\t\t}\n");
			methods.append("\n\t/**\n\t * Start of the element " + name
					+ ".\n\t */\n\tprotected void start" + method
					+ "(final Attributes attributes) throws SAXException {\n\t}\n");
			methods.append("\n\t/**\n\t * End of the element " + name
					+ ", with its text.\n\t */\n\tprotected void end" + method
					+ "(final String text) throws SAXException {\n\t}\n");
		}
		return "package " + packageName + ";\n\n"
				+ "import org.xml.sax.Attributes;\n"
				+ "import org.xml.sax.SAXException;\n"
				+ "import org.xml.sax.helpers.DefaultHandler;\n\n"
				+ "/**\n * Concrete SAX handler generated from " + metaFileName + ".\n */\n"
				+ "public class " + className + " extends DefaultHandler {\n"
				+ "\t/**\n\t * Text of the current element.\n\t */\n"
				+ "\tprivate final StringBuilder text = new StringBuilder();\n\n"
				+ "\tpublic void startElement(final String uri, final String localName,"
				+ " final String qName, final Attributes attributes) throws SAXException {\n"
				+ "\t\ttext.setLength(0);\n" + start + "\t}\n\n"
				+ "\tpublic void endElement(final String uri, final String localName,"
				+ " final String qName) throws SAXException {\n"
				+ "\t\tfinal String value = text.toString();\n"
				+ "\t\ttext.setLength(0);\n" + end + "\t}\n\n"
				+ "\tpublic void characters(final char[] ch, final int start, final int length) {\n"
				+ "\t\ttext.append(ch, start, length);\n\t}\n" + methods + "}\n";
	}

	/**
	 * Turn a name such as "order-item" into a Java identifier such as "OrderItem".
	 */
	private static String toIdentifier(final String name) {
		final StringBuilder result = new StringBuilder();
		for (String part : name.split("[^\\p{javaJavaIdentifierPart}]+")) {
			if (part.length() > 0) {
				result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		if (result.length() == 0 || !Character.isJavaIdentifierStart(result.charAt(0))) {
			result.insert(0, '_');
		}
		return result.toString();
	}
}
